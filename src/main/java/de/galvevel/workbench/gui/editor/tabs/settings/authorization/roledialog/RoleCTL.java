/*
 * Backs a dialog for viewing, adding or editing a role. init takes a Role and creates an empty one
 * if it is null. It shows the role's id and binds the name and description fields two-way to the
 * role. It maps the role's type code to one of two combo box labels. It snapshots the starting
 * values so that a cancel or close can put them back.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.roledialog;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Role;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RoleCTL extends BaseCTL {
	
	/**
	 * The combo labels stand for type codes: "C" is Config DB and every other code is Trans DBs.
	 */
	private static final String COMBO_BOX_ITEM_TRANS_DB = "Trans DBs";
	private static final String COMBO_BOX_ITEM_CONFIG_DB_ADMIN = "Config DB";

	private Role role;
	
	@FXML
	TextField idTextField;
	@FXML
	TextField roleNameTextField;
	@FXML
	ComboBox<String> typeComboBox;
	@FXML
	TextArea descTextArea;

	public void init(Role role, boolean addMode, BooleanProperty editMode, BooleanProperty isCreateAuthorized) {
		editableProperty().bind(editMode);
		authProperty().bind(isCreateAuthorized);
		
		if (role == null) {
			role = new Role();
		}
		
		this.role = role;
		long roleId = role.getMappedPK().getId();
		// Long.MIN_VALUE is the marker for a role without an id yet, so it is shown as an empty
		// field; an id of 42 is shown as "42".
		idTextField.setText(roleId == Long.MIN_VALUE ? "" : Long.toString(roleId));
		
		// These values are read before binding because edits then go straight into the role, so
		// this snapshot is the only copy the cancel handler can restore.
		String initialRoleName = role.getName();
		String initialDescription = role.getDescription();
		String initialType = role.getType();
		
		roleNameTextField.textProperty().bindBidirectional(role.nameProperty());
		descTextArea.textProperty().bindBidirectional(role.descriptionProperty());
	
		typeComboBox.getItems().add(COMBO_BOX_ITEM_CONFIG_DB_ADMIN);
		typeComboBox.getItems().add(COMBO_BOX_ITEM_TRANS_DB);
		typeComboBox.getSelectionModel().select(role.getType().equals("C")?COMBO_BOX_ITEM_CONFIG_DB_ADMIN:COMBO_BOX_ITEM_TRANS_DB);
		
		typeComboBox.getSelectionModel().selectedItemProperty()
		.addListener((observable, oldValue, newValue) -> {
			// Every selection change writes "C" or "T" back to the role, so an unknown stored code
			// becomes "T" once the user changes the selection.
			this.role.setType(typeComboBox.getSelectionModel().getSelectedItem().equals(COMBO_BOX_ITEM_CONFIG_DB_ADMIN)?"C":"T");
		});

		// The type can only be chosen while adding, so the combo box is registered as an input
		// only in add mode.
		typeComboBox.disableProperty().set(!addMode);
		
		registerInput(roleNameTextField);
		registerInput(descTextArea);
		if (addMode) {
			registerInput(typeComboBox);
		}

		// Setting the text flows back into the role through the two-way bindings. Re-selecting the
		// type updates the role through the listener, but only if the selection actually changes.
		setOnCancelOrClose(() -> {
			roleNameTextField.setText(initialRoleName);
			descTextArea.setText(initialDescription);
			typeComboBox.getSelectionModel().select(initialType.equals("C") ? COMBO_BOX_ITEM_CONFIG_DB_ADMIN : COMBO_BOX_ITEM_TRANS_DB);
		});
		
	}
	
}
