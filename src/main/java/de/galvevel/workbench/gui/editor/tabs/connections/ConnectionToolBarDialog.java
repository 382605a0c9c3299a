/*
 * Toolbar dialog for the connections settings with edit, save and cancel buttons, each also
 * reachable through a hot key registered on the dialog. The controller's editable flag follows the
 * connection's editSettingsConnections property, and the save button depends on that flag, the
 * validation state and the dirty flag. Edit checks edit mode and authorization before running the
 * caller-supplied lock action; save lets the controller store its changes and closes the dialog
 * with APPLY.
 */
package de.galvevel.workbench.gui.editor.tabs.connections;

import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.frame.FXMLView;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.beans.binding.StringExpression;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;

/**
 * Dialog used for editing Connections-Settings.
 *
 */

public class ConnectionToolBarDialog<CTL extends BaseCTL> extends ToolBarDialog<CTL>
{
	private static final Logger LOGGER = Logger.getLogger(ConnectionToolBarDialog.class.getName());

	// ausgewählter TransDbConnection
	private final TransDbConnection transDbConnection;
	private final Authorization authorization;
	private final HotKeyManager hotKeyManager;
	/**
	 * Supplied by the caller and run by onEdit to lock the connection for editing; any exception
	 * it throws is caught and shown there.
	 */
	private final Runnable acquireEditLock;

	public ConnectionToolBarDialog(StringExpression title, FXMLView<CTL> contentView, final TransDbConnection transDbConnection,
								   final Runnable acquireEditLock, Authorization authorization, HotKeyManager hotKeyManager)
	{
		super(title, contentView);
		this.transDbConnection = transDbConnection;
		this.authorization = authorization;
		this.hotKeyManager = hotKeyManager;
		this.acquireEditLock = acquireEditLock;

		// The buttons are added in this order, which is their order on the toolbar.
		this.getToolBar().getItems().addAll(this.getEditButton(), this.getSaveButton(), this.getCancelButton());
		this.getCtl().editableProperty().bind(transDbConnection.editSettingsConnectionsProperty());
	}

	/**
	 * Edit button. Tries to lock the parent {@link TransDbConnection} for editing.
	 */
	private ToolbarIconButton getEditButton()
	{
		final ToolbarIconButton button = new ToolbarIconButton(event -> this.onEdit(), Icon.EDIT, HotKey.EDIT.getLabel());

		this.hotKeyManager.registerOnDialog(this, HotKey.EDIT, button::fire);

		// Disabled when the user lacks the connections update right on this connection or when
		// editInTransDbConnection is true.
		button.disableProperty().bind(
				authorization.isAuthorizedProperty(this.transDbConnection, Right.EDITOR_SETTINGS_CONNECTIONS_UPDATE)
						.not()
						.or(transDbConnection.editInTransDbConnectionProperty()));

		return button;
	}

	/**
	 * Save Button. Disabled if lock for trans db was not acquired, if the input is invalid or if there are no changes made.
	 */
	private ToolbarIconButton getSaveButton()
	{
		final ToolbarIconButton button = new ToolbarIconButton(event -> this.onSave(), Icon.SAVE, HotKey.SAVE.getLabel());

		this.hotKeyManager.registerOnDialog(this, HotKey.SAVE, button::fire);

		// Saving needs valid input, an editable controller and unsaved changes all at once; e.g. a
		// valid, editable form without changes still has save disabled.
		button.disableProperty().bind(getCtl().getValidationSupport().invalidProperty().or(getCtl().editableProperty().not())
				.or(getCtl().isDirty().not()));

		return button;
	}

	/**
	 * CANCEL Button.
	 */
	private ToolbarIconButton getCancelButton()
	{
		final ToolbarIconButton button = new ToolbarIconButton(event -> this.onCancel(event), Icon.CANCEL, HotKey.CANCEL.getLabel(), IconSize.PIX32, 32, 32);

		this.hotKeyManager.registerOnDialog(this, HotKey.CANCEL, button::fire);

		return button;
	}

	@Override
	protected void onSave()
	{
		getCtl().runOnSaveOrOK();
		// APPLY is set before closing so that the caller reading the result sees that the changes
		// were saved.
		this.setResult(ButtonType.APPLY);
		this.close();
	}

	protected void onCancel(ActionEvent e)
	{
		safeClose(e);
	}

	protected void onEdit()
	{
		// Does nothing while the trans DB is already in edit mode, and repeats the authorization
		// check so the lock is only taken with the update right, however onEdit is reached.
		if (this.transDbConnection.isTransDBInEditMode())
		{
			return;
		}

		if (this.authorization.isAuthorized(this.transDbConnection, Right.EDITOR_SETTINGS_CONNECTIONS_UPDATE))
		{
			try
			{
				this.acquireEditLock.run();
			}
			catch (final Exception e)
			{
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Lock connections table", e);
			}
		}
	}
}
