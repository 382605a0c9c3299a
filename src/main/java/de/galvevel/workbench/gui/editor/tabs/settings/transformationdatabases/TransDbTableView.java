/*
 * Loads the transformation database table view from transdbtable.fxml, with TransDbTableCTL as its
 * controller.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases;

import de.galvevel.workbench.gui.frame.FXMLView;

public class TransDbTableView extends FXMLView<TransDbTableCTL> {

	public TransDbTableView() {
		super("transdbtable.fxml");
	}
}
