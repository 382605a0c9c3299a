package de.galvevel.workbench.gui.editor.tabs.settings.authorization.userdialog.userlogindialog;

import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.UserLogin;
import de.galvevel.workbench.gui.frame.FXMLView;

import javafx.beans.property.BooleanProperty;

/**
 * The Class EditUserLoginView.
 */
public class EditUserLoginView extends FXMLView {

	/**
	 * Instantiates a new edit user login view.
	 *
	 * @param user               the user, the user login should be linked to
	 * @param userLogin          the user login to be configured
	 * @param editMode           if set to true, the configuration of the user login
	 *                           shall be enabled
	 * @param isCreateAuthorized the flag for enabling the SAVE or OK button
	 */
	public EditUserLoginView(final User user, final UserLogin userLogin, final BooleanProperty editMode,
			final BooleanProperty isCreateAuthorized) {

		// The FXML is loaded here, so the presenter is only available after this call and must be
		// an EditUserLoginCTL.
		super("edituserlogin.fxml");

		((EditUserLoginCTL) this.getPresenter()).init(user, userLogin, editMode, isCreateAuthorized);
	}
}
