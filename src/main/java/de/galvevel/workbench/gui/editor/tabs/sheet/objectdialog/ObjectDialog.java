/*
 * Shows one sheet object in a toolbar dialog that is scoped to its sheet tab, with edit, save and
 * cancel buttons. Edit first reloads the sheet's edit info from the database and compares it with
 * the local timestamp. If another user saved later, the dialog informs the user, closes and
 * refreshes the sheet. Otherwise the controller opens the object in edit mode. Each button's
 * disabled state is bound to authorization, connection edit state and the controller's validation,
 * dirty and refresh properties, and every action is also reachable through a hot key registered on
 * this dialog.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog;

import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.sheet.toolbar.SheetToolbar;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;

import java.time.LocalDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Separator;

public class ObjectDialog extends ToolBarDialog<ObjectCTL> {

	private final static Logger LOGGER = Logger.getLogger(ObjectDialog.class.getName());
	private final DsObject dsObject;
	private final TransDbConnection transDb;
	private final SheetToolbar sheetToolbar;
	private final EditInfoLoader editInfoLoader;
	private final HotKeyManager hotKeyMngr;
	private final Authorization auth;

	public ObjectDialog(DsObject dsObject, ObjectView objectView, SheetToolbar sheetToolbar,
			EditInfoLoader editInfoLoader, HotKeyManager hotKeyManager, Authorization authorization) {
		// The title is a binding, so it follows later renames of the object's tab.
		super(Bindings.concat("Edit Object '", dsObject.tabNameProperty(), "'"), objectView);
		this.dsObject = dsObject;
		// Throws ClassCastException if the object's connection is not a TransDbConnection.
		transDb = (TransDbConnection) dsObject.getDbConnection();
		this.sheetToolbar = sheetToolbar;
		this.editInfoLoader = editInfoLoader;
		hotKeyMngr = hotKeyManager;
		this.auth = authorization;

		configureDialogModality(DialogModality.TAB_SCOPED, sheetToolbar.getSheetTab());
		getToolBar().getItems().addAll(//
				getEditButton(), //
				new Separator(Orientation.VERTICAL), //
				getSaveButton(), //
				getCancelButton());
		// The refresh hot key fires the controller's own refresh button instead of a toolbar
		// button.
		hotKeyMngr.registerOnDialog(this, HotKey.REFRESH_OBJECTS, getCtl().getRefreshButton()::fire);
	}

	private ToolbarIconButton getEditButton() {
		EventHandler<ActionEvent> onEdit = event -> {
			// The local stamp is read before the database call, so the comparison is against the
			// state the sheet was loaded with.
			LocalDateTime currentSheetEditTimestamp = dsObject.getSheet().getSheetEditInfo().getEditTimeStamp();
			try {
				EditInfo editInfo = editInfoLoader.loadEditInfo(transDb, dsObject.getSheet());
				LocalDateTime editTimeStamp = editInfo.getEditTimeStamp();
				// If either stamp is null, no conflict is detected and edit mode opens. Example: a
				// stored stamp one minute after the local one takes the conflict branch.
				if ((editTimeStamp != null && currentSheetEditTimestamp != null)
						&& editTimeStamp.isAfter(currentSheetEditTimestamp)) {
					DialogDefault.infoDialog(
							"Sheet has changed in between by " + editInfo.getEditUser() + " at "
									+ editInfo.getEditTimeStamp() + "!",
							"Sheet changed.", sheetToolbar.getSheetTab());
					// The dialog is closed before the sheet refresh, so it is not left showing the
					// outdated object.
					getCtl().closeObjectDialog(this);
					sheetToolbar.refreshSheet();
				} else {
					getCtl().loadObjectAndOpenInEditMode(dsObject, sheetToolbar);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "EditInfo could not be loaded.", ex);
			}
		};
		ToolbarIconButton button = new ToolbarIconButton(onEdit, Icon.EDIT, HotKey.EDIT.getLabel());
		// Edit is disabled without the edit right, while the connection is already in edit mode,
		// or during a controller refresh.
		button.disableProperty().bind(auth
				.isAuthorizedProperty(transDb, Right.EDITOR_TRANSFORMATIONS_SHEET_CONTENT_EDIT)
				.not().or(transDb.editInTransDbConnectionProperty()).or(getCtl().refreshProperty()));
		hotKeyMngr.registerOnDialog(this, HotKey.EDIT, button::fire);
		return button;

	}

	protected ToolbarIconButton getSaveButton() {
		EventHandler<ActionEvent> onSave = event -> onSave();
		ToolbarIconButton button = new ToolbarIconButton(onSave, Icon.SAVE, HotKey.SAVE.getLabel());
		// Save is enabled only when the user holds the edit right, validation passes, this sheet
		// is in edit mode, there are unsaved changes and no refresh is running.
		button.disableProperty()
				.bind(auth
						.isAuthorizedProperty(transDb, Right.EDITOR_TRANSFORMATIONS_SHEET_CONTENT_EDIT)
						.not().or(getCtl().getValidationSupport().invalidProperty())
						.or(transDb.notEditThisSheetProperty(dsObject.getSheet()))
						.or(getCtl().isDirty().not()).or(getCtl().refreshProperty()));
		hotKeyMngr.registerOnDialog(this, HotKey.SAVE, button::fire);
		return button;
	}

	@Override
	protected void onSave() {
		getCtl().getOnSaveOrOK().run();
		setResult(ButtonType.CLOSE);
		close();
	}

	private ToolbarIconButton getCancelButton() {
		// Cancel goes through the inherited safeClose rather than closing directly.
		EventHandler<ActionEvent> onCancel = event -> safeClose(event);
		ToolbarIconButton button = new ToolbarIconButton(onCancel, Icon.CANCEL, HotKey.CANCEL.getLabel(),
				IconSize.PIX32, 32, 32);
		hotKeyMngr.registerOnDialog(this, HotKey.CANCEL, button::fire);
		return button;

	}

}
