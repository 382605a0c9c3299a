package de.galvevel.workbench.gui.editor.tabs.settings.authorization.userdialog.userlogindialog;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.UserLogin;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.UserLoginPK;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.os.OSInfo;

import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;

import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.Validator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The Class EditUserLoginCTL.
 */
@Component
@Scope("prototype")
public class EditUserLoginCTL extends BaseCTL {

	/** Logger for this class. */
	private static final Logger LOGGER = Logger.getLogger(EditUserLoginCTL.class.getName());

	/** The user text field. */
	@FXML
	TextField userTextField;

	/** The system text field. */
	@FXML
	TextField systemTextField;

	/**
	 * Inits all components.
	 *
	 * @param user               the user, the user login should be linked to
	 * @param userLogin          the user login to be configured
	 * @param editMode           if set to true, the configuration of the user login
	 *                           shall be enabled
	 * @param isCreateAuthorized the flag for enabling the SAVE or OK button
	 */
	public void init(final User user, final UserLogin userLogin, final BooleanProperty editMode,
			final BooleanProperty isCreateAuthorized) {

		// The binding is two-way, so typing changes the login's user name at once, not only on OK.
		this.userTextField.textProperty().bindBidirectional((Property<String>) userLogin.userNameProperty());
		this.initSystemTextField(user, userLogin);
		this.editableProperty().bind(editMode);
		this.authProperty().bind(isCreateAuthorized);

		// One validator instance serves both fields and reads both texts itself, so a clash is
		// reported on whichever field was edited.
		final UserSystemValidator userSystemValidator = new UserSystemValidator(user);
		// When either field is empty the shared validator yields no result, and only the empty
		// validator reports.
		this.registerInput(this.userTextField, Validator.combine(userSystemValidator,
				Validator.createEmptyValidator("User cannot be empty!")));

		this.registerInput(this.systemTextField, Validator.combine(userSystemValidator,
				Validator.createEmptyValidator("Domain/Hostname cannot be empty!")));

		this.setOnSaveOrOK(() -> {

			userLogin.setUserName(this.userTextField.getText());
			userLogin.getMappedPK().setSystem(this.systemTextField.getText());
		});
	}

	/**
	 * Initializes the system text field.
	 *
	 * @param user      the user to with the user login to be created/edited is
	 *                  linked to
	 * @param userLogin the user login to be created/edited
	 */
	private void initSystemTextField(final User user, final UserLogin userLogin) {

		// A login that already has a system keeps it; only a blank one gets a detected default.
		final String userSystem = userLogin.getMappedPK().getSystem();

		if ((userSystem == null) || userSystem.isEmpty()) {

			try {

				// The detected name is filled in only if none of this user's logins already uses
				// it; otherwise the field stays empty, because that system would clash.
				final String system = OSInfo.getSystem();

				user.getUserLogins().stream().map(ul -> ((UserLoginPK) ul.getMappedPK()).getSystem())
						.filter(system::equals).findFirst()
						.ifPresentOrElse((final String s) -> {
						}, () -> {

							this.systemTextField.setText(system);
						});
			} catch (final Exception e) {

				// On failure the field stays empty, and the binding below is still set up.
				LogUtilities.logSevereExceptionAndShowDialog(EditUserLoginCTL.LOGGER, "Detect system name", e);
			}
		} else {

			this.systemTextField.setText(userSystem);
		}
		// Bound after the text is set, so from here on the key's system follows the field text.
		userLogin.getMappedPK().systemProperty().bind(this.systemTextField.textProperty());
	}

	/**
	 * The Class UserSystemValidator.
	 */
	class UserSystemValidator implements Validator<String> {

		/** The user. */
		private User user;

		/**
		 * Instantiates a new user system validator.
		 *
		 * @param user the user
		 */
		public UserSystemValidator(final User user) {

			this.user = user;
		}

		@Override
		public ValidationResult apply(final Control t, final String u) {

			// The validator can run before both fields are injected; it then gives no result.
			if ((EditUserLoginCTL.this.userTextField == null) || (EditUserLoginCTL.this.systemTextField == null)) {

				return null;
			}
			final boolean userFieldEmpty = (EditUserLoginCTL.this.userTextField.getText() == null)
					|| EditUserLoginCTL.this.userTextField.getText().isEmpty();
			final boolean systemFieldEmpty = (EditUserLoginCTL.this.systemTextField.getText() == null)
					|| EditUserLoginCTL.this.systemTextField.getText().isEmpty();
			if (userFieldEmpty || systemFieldEmpty) {

				return null;
			}
			// The first login with the same system decides. If the user name also matches, the
			// error names the duplicate combination; otherwise it names the user already holding
			// that system.
			for (final UserLogin ul : this.user.getUserLogins()) {

				final boolean userAlreadyExists = EditUserLoginCTL.this.systemTextField.getText()
						.equals(ul.getMappedPK().getSystem());
				final boolean identicalWithCurrentUser = EditUserLoginCTL.this.userTextField.getText()
						.equals(ul.getUserName());
				if (identicalWithCurrentUser && userAlreadyExists) {

					return ValidationResult.fromError(t, "The combination of User and Domain/Hostname already exists!");

				} else if (userAlreadyExists) {

					final String message = String.format(
							"For the Domain/Hostname \"%s\" already exists the User \"%s\".",
							ul.getMappedPK().getSystem(), ul.getUserName());

					return ValidationResult.fromError(t, message);
				}
			}
			return null;
		}
	}
}
