package de.galvevel.workbench.gui.editor.tabs.settings.localsettings;

import de.galvevel.workbench.gui.App;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;

import java.util.Optional;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import org.controlsfx.validation.ValidationSupport;
import org.springframework.stereotype.Component;

/**
 * The Class ConfigDialog.
 */
@Component
public class ConfigDialog {

	/**
	 * the main dialog.
	 */
	private Dialog<ButtonType> dialog;

	/**
	 * the view containing all configuration fields.
	 */
	private ConfigFieldsView configFieldsView;
	/**
	 * the validator for all required settings.
	 */
	private ValidationSupport validationSupport;

	/**
	 * Are the options in the according fields valid?.
	 *
	 * @return false if all required fields have a valid option
	 */
	public boolean areConfigFieldsInvalid() {

		// Each call builds a fresh view and replaces any set earlier. This method or
		// setConfigFieldsView must run before buildAndShowDialog, which reads these fields.
		this.configFieldsView = new ConfigFieldsView();
		this.validationSupport = this.configFieldsView.getPresenter().getValidationSupport();

		// Returns true when at least one required field is empty.
		return this.configFieldsView.getPresenter().areRequiredFieldsEmpty();
	}

	/**
	 * Show dialog and wait for user selections.
	 *
	 * @return true, if the dialog was not confirmed and a shutdown is requested
	 */
	public boolean buildAndShowDialog() {

		final ButtonType saveAndConnect = new ButtonType("Save and connect");

		// Save and connect is the only button, so any other way of closing counts as a shutdown
		// request.
		this.dialog = DialogDefault.emptyButtonDialog(App.getAppTitle() + ": Settings", saveAndConnect);
		this.dialog.setHeaderText("Please configure the settings for " + App.getAppTitle() + ".");
		this.dialog.getDialogPane().setContent(this.configFieldsView.getView());
		this.dialog.setResizable(true);
		// Made the default button so Enter confirms.
		final Button okButton = (Button) this.dialog.getDialogPane().lookupButton(saveAndConnect);
		okButton.setDefaultButton(true);
		this.bindButtonToValidation(this.dialog, saveAndConnect, this.validationSupport);

		// wait for user input
		final Optional<ButtonType> result = this.dialog.showAndWait();
		boolean shutdownRequest = false;
		// An identity check is enough, because the dialog returns the same ButtonType instance it
		// was given.
		if (result.isPresent() && (result.get() == saveAndConnect)) {

			// save connection options in prefs
			this.configFieldsView.getPresenter().saveToPrefs();
		} else {

			this.dialog.close();
			// Returning true tells the caller to shut down.
			shutdownRequest = true;
		}
		return shutdownRequest;
	}

	/**
	 * Binds the button to the validator. The Button will be disabled if a required
	 * option is missing.
	 *
	 * @param dialog            , dialog the buttons are added to
	 * @param control           the control
	 * @param validationSupport the validation support
	 */
	private void bindButtonToValidation(final Dialog<ButtonType> dialog, final ButtonType control,
			final ValidationSupport validationSupport) {

		// A live binding: the button re-enables as soon as all validations pass.
		dialog.getDialogPane().lookupButton(control).disableProperty().bind(validationSupport.invalidProperty());
	}

	public void setConfigFieldsView(ConfigFieldsView configFieldsView) {
		this.configFieldsView = configFieldsView;
		// Keeps validationSupport taken from the same presenter as the view, as
		// areConfigFieldsInvalid does.
		this.validationSupport = this.configFieldsView.getPresenter().getValidationSupport();
	}
}
