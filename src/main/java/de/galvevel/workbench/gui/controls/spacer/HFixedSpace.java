/*
 * Fixed-width horizontal gap: minimum and maximum width follow the preferred width, so layouts can
 * neither shrink nor stretch it.
 */
package de.galvevel.workbench.gui.controls.spacer;

import javafx.scene.layout.Region;

public class HFixedSpace extends Region
{
	public HFixedSpace( double width )
	{
		setPrefWidth( width );
		setMinWidth( Region.USE_PREF_SIZE );
		setMaxWidth( Region.USE_PREF_SIZE );
	}
}
