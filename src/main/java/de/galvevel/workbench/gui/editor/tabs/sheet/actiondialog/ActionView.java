/*
 * Loads "action.fxml" with controllers from ActionDialogFactory, then initialises the controller
 * with the action.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog;

import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.frame.FXMLView;

public class ActionView extends FXMLView<ActionCTL> {

	public ActionView(final Action action, final ActionCTL actionCTL) {
		super("action.fxml", actionCTL, ActionDialogFactory.controllerFactory(actionCTL));
		actionCTL.init(action);
	}
}
