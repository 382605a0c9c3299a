/*
 * Builds the authorization tab's toolbar with edit, save and cancel/reload buttons that call back
 * into AuthTabCTL. Their enabled state follows the connection's edit-state properties. Edit is
 * usable only with the admin authorization update right. Save is usable only while the
 * authorization is being edited. The cancel button's icon changes with save's state.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.toolbar;

import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.spacer.HGrowSpace;
import de.galvevel.workbench.gui.editor.model.entity.ConfigDbConnectionEditState;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.AuthTabCTL;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.keyboard.HotKey;

import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;

public class AuthorizationToolbar extends ToolBar {

	public AuthorizationToolbar(AuthTabCTL ctl, Authorization authorization,
			ConfigDbConnectionEditState configDbConnectionEditState) {

		
		ToolbarIconButton btnEdit = new ToolbarIconButton(event -> ctl.onEditAction(), Icon.EDIT,
				HotKey.EDIT.getLabel());

		ToolbarIconButton btnSave = new ToolbarIconButton(event -> ctl.onSaveAction(), Icon.EDITORCOMMIT,
				HotKey.SAVE.getLabel());

		ToolbarIconButton btnCancelReload = new ToolbarIconButton(event -> ctl.onCancelReload(), Icon.EDITORRELOAD,
				HotKey.CANCEL_RELOAD.getLabel());

		ConfigDbConnectionEditState configDbEditState = configDbConnectionEditState;
		if(authorization.isAuthorized(authorization.dummyForAdminRights, Right.ADMIN_AUTHORIZATION_UPDATE)) {
			// With the right present, edit is disabled while editInConfigDbConnection is true.
			btnEdit.disableProperty().bind(configDbEditState.editInConfigDbConnectionProperty());	
		} else {
			// Editing is not allowed without the authorization update right
			btnEdit.setDisable(true);
		}

		// Save stays disabled unless editAuthorization is true.
		btnSave.disableProperty().bind(configDbEditState.editAuthorizationProperty().not());

		// The listener fires only when save's disabled state changes. While save is enabled the
		// third button rolls back edits; otherwise it shows the reload icon.
		btnSave.disableProperty().addListener(e -> {
			if (btnSave.disableProperty().get())
				btnCancelReload.setIcon(Icon.EDITORRELOAD);
			else
				btnCancelReload.setIcon(Icon.EDITORROLLBACK);
		});

		// From left to right: edit, separator, save, cancel/reload, separator, and a spacer that
		// takes the remaining width.
		getItems().addAll(
            btnEdit ,
            new Separator ( Orientation.VERTICAL ) ,
            btnSave ,
            btnCancelReload ,
            new Separator ( Orientation.VERTICAL ) ,
            new HGrowSpace ()
        );

	}

}
