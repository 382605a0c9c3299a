/*
 * Loads the transdbdialogcontent.fxml view and immediately initializes its controller with the
 * connection to edit, the owning table controller and the edit mode flag, so the form is filled as
 * soon as the view exists.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.frame.FXMLView;

import javafx.beans.property.BooleanProperty;

public class TransDbDialogContentView extends FXMLView<TransDbDialogContentCTL> {

 	public TransDbDialogContentView(final TransDbConnection transDb, final TransDbTableCTL tdbTableCTL, final BooleanProperty inEditMode) {
		super("transdbdialogcontent.fxml");
		final TransDbDialogContentCTL transDbDialogCTL = getPresenter();
		transDbDialogCTL.init(transDb, tdbTableCTL, inEditMode);
 	}
 	
}
