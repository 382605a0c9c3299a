/*
 * Loads role.fxml and passes the role, the add-mode flag and the edit and authorization properties
 * to its RoleCTL presenter.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.roledialog;

import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Role;
import de.galvevel.workbench.gui.frame.FXMLView;

import javafx.beans.property.BooleanProperty;

public class RoleView extends FXMLView<RoleCTL> {

	public RoleView(Role role, boolean addMode , BooleanProperty editMode, BooleanProperty isCreateAuthorized) {

		super("role.fxml");
		RoleCTL presenter = getPresenter();

		// The presenter's FXML fields are only filled once super has loaded role.fxml, so init
		// must run after it.
		presenter.init(role, addMode, editMode, isCreateAuthorized);
	}

}
