/*
 * Loads edituser.fxml and passes the user and the edit and authorization properties to its
 * EditUserCTL presenter once the FXML fields are injected.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.userdialog;

import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.frame.FXMLView;

import javafx.beans.property.BooleanProperty;

public class EditUserView extends FXMLView<EditUserCTL> {

	public EditUserView(User user, BooleanProperty editMode, BooleanProperty isCreateAuthorized) {
		super("edituser.fxml");
		EditUserCTL presenter = getPresenter();
		presenter.init(user, editMode, isCreateAuthorized);
	}

}
