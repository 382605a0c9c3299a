/*
 * Empty region that, inside an HBox, always takes the extra horizontal space, pushing later
 * siblings to the far side.
 */
package de.galvevel.workbench.gui.controls.spacer;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class HGrowSpace extends Region
{
	public HGrowSpace()
	{
		HBox.setHgrow( this, Priority.ALWAYS );
	}
}
