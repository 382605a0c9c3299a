/*
 * Builds the toolbar of the local settings tab with edit, save, cancel/reload and export buttons,
 * each also reachable through an application-wide hot key. Button enablement and the cancel
 * button's icon follow two observable flags: the tab's edit mode and the dirty flag of
 * ConfigFieldsCTL. Edit loads the tab and enters edit mode, save persists through ConfigFieldsCTL
 * and leaves edit mode, cancel/reload either reloads or asks whether to save or discard, and
 * export writes the JSON produced by ConfigFieldsCTL to a chosen file. The hot keys are registered
 * in the constructor, and unregisterHotKeys removes them again.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.localsettings.toolbar;

import de.galvevel.workbench.gui.controls.PersistentFileChooser;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.SaveDiscardCancelButtonType;
import de.galvevel.workbench.gui.controls.spacer.HGrowSpace;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.ConfigFieldsCTL;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.LocalSettingsTab;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.log.LogUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanBinding;
import javafx.geometry.Orientation;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.stage.FileChooser;

public class LocalSettingsToolbar extends ToolBar {

	private static final Logger LOGGER = Logger.getLogger(LocalSettingsToolbar.class.getName());
	private final LocalSettingsTab tab;

	/**
	 * Negation of the tab's edit mode flag, kept live as a binding and shared by the save button's
	 * disable rule and the guards in the action handlers.
	 */
	private final BooleanBinding not_inEditMode;

	private final HotKeyManager hotKeyManager;
	private final ConfigFieldsCTL configFieldsCTL;

	/**
	 * Construct a new local settings toolbar for the given owner tab.
	 * 
	 * @param tab
	 * @param hotKeyManager
	 */
	public LocalSettingsToolbar(final LocalSettingsTab tab, final HotKeyManager hotKeyManager) {
		super();

		this.tab = tab;
		this.configFieldsCTL = tab.getConfigFieldsCTL();

		not_inEditMode = tab.inEditModeProperty().not();

		this.hotKeyManager = hotKeyManager;
		registerHotKeys();

		final ToolbarIconButton btnEdit = new ToolbarIconButton(e -> onEditAction(), Icon.EDIT, HotKey.EDIT.getLabel());
		final ToolbarIconButton btnSave = new ToolbarIconButton(e -> onSaveAction(), Icon.EDITORCOMMIT, HotKey.SAVE.getLabel());
		final ToolbarIconButton btnCancelReload = new ToolbarIconButton(e -> onCancelReload(), Icon.EDITORRELOAD, HotKey.CANCEL_RELOAD.getLabel());
		final ToolbarIconButton btnExport = new ToolbarIconButton(e -> onExport(), Icon.EDITOREXPORTDOWNLOAD, HotKey.EXPORT_LOCALSETTINGS.getLabel());

		btnEdit.disableProperty().bind(tab.inEditModeProperty());
		// Save is enabled only while in edit mode and with unsaved edits; for example, edit mode
		// on but nothing changed keeps it disabled.
		btnSave.disableProperty().bind(not_inEditMode.or(configFieldsCTL.documentDirtyProperty().not()));

		// Shows the rollback icon only when there are edits to discard (edit mode and dirty);
		// otherwise the button reloads, as in the first two branches of onCancelReload.
		final Runnable updateCancelIcon = () -> {
			final boolean showRollback = tab.inEditModeProperty().get() && configFieldsCTL.documentDirtyProperty().get();
			btnCancelReload.setIcon(showRollback ? Icon.EDITORROLLBACK : Icon.EDITORRELOAD);
		};

		btnSave.disableProperty().addListener((InvalidationListener) e -> updateCancelIcon.run());
		tab.inEditModeProperty().addListener((InvalidationListener) e -> updateCancelIcon.run());
		configFieldsCTL.documentDirtyProperty().addListener((InvalidationListener) e -> updateCancelIcon.run());
		// Sets the icon once for the initial state, since the listeners fire only on later
		// changes.
		updateCancelIcon.run();

		getItems().addAll(btnEdit, new Separator(Orientation.VERTICAL), btnSave, btnCancelReload, new Separator(Orientation.VERTICAL), btnExport, new Separator(Orientation.VERTICAL), new HGrowSpace());
	}

	/*
	 * ACTION EDIT
	 */
	private void onEditAction() {
		tab.load();
		tab.inEditModeProperty().set(true);
	}


	/*
	 * Triggers a save
	 */
	private void onSaveAction() {
		// These are the same conditions as the save button's disable binding; they are needed
		// because the SAVE hot key calls this method even while the button is disabled.
		if (not_inEditMode == null) return;
		if (not_inEditMode.get()) return;
		if (!configFieldsCTL.documentDirtyProperty().get()) return;
		try {
			configFieldsCTL.saveToPrefs();
			// Edit mode is left only after saveToPrefs succeeds; on an exception the tab stays in
			// edit mode.
			tab.inEditModeProperty().set(false);
		} catch (final Exception e1) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save local settings", e1);
		}
	}

	/*
	 * Triggers a reload of data (discarding edits) OR asking the user what to do (save or discard) if edits are present
	 */
	private void onCancelReload() {

		// not in edit mode: reload
		if (not_inEditMode != null && not_inEditMode.get()) {
			tab.load(true);
			tab.inEditModeProperty().set(false);
		}

		// in edit mode, but no changes in document: cancel edit mode immediately
		else if (!configFieldsCTL.documentDirtyProperty().get()) {
			tab.load(true);
			tab.inEditModeProperty().set(false);
		}

		// in edit mode and with edits: ask the user for save or discard
		else {
			final Optional<ButtonType> buttonTypeResult = DialogDefault.yesNoCancelDialog("Local settings changed", tab);
			// SAVE goes through onSaveAction, whose guards pass because edit mode and the dirty
			// flag were just checked; any other result, such as cancel, leaves the tab in edit
			// mode and changes nothing.
			if (buttonTypeResult.get() == SaveDiscardCancelButtonType.SAVE) {
				onSaveAction();
			} else if (buttonTypeResult.get() == SaveDiscardCancelButtonType.DISCARD) {
				tab.load(true);
				tab.inEditModeProperty().set(false);
			}
		}
	}

	private void onExport() {

		final PersistentFileChooser persistentFileChooser = new PersistentFileChooser("Save As", LocalSettingsToolbar.class);
		final FileChooser fileChooser = persistentFileChooser.getFileChooser();
		fileChooser.setInitialFileName("datasqill-local-settings.json");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON (*.json)", "*.json"));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files (*.*)", "*.*"));
		final File file = persistentFileChooser.showSaveDialog();

		if (file != null) {
			try {
				final String json = configFieldsCTL.generateLocalSettingsExport();
				// The false flag overwrites an existing file instead of appending to it.
				final FileWriter fileWriter = new FileWriter(file, false);
				final BufferedWriter output = new BufferedWriter(fileWriter);
				output.write(json);
				output.close();

				DialogDefault.infoDialog("Local Settings saved successfully to\n" + file.getAbsolutePath());

			} catch (final Exception e) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Export local settings", file.getAbsolutePath(), e);
			}

		} else {
			final String msg = "No file has been selected!";
			DialogDefault.infoDialog(msg);
		}

	}

	private void registerHotKeys() {
		// The hot keys call the same handlers as the buttons, so pressing a key runs its handler
		// whether or not the matching button is disabled.
		hotKeyManager.registerOnApp(HotKey.EDIT, this::onEditAction);
		hotKeyManager.registerOnApp(HotKey.CANCEL_RELOAD, this::onCancelReload);
		hotKeyManager.registerOnApp(HotKey.SAVE, this::onSaveAction);
		hotKeyManager.registerOnApp(HotKey.EXPORT_LOCALSETTINGS, this::onExport);
	}

	/**
	 * Removes the same four hot keys that registerHotKeys adds, so the two methods must be changed
	 * together when keys are added.
	 */
	public void unregisterHotKeys() {
		hotKeyManager.unregisterOnApp(HotKey.EDIT);
		hotKeyManager.unregisterOnApp(HotKey.CANCEL_RELOAD);
		hotKeyManager.unregisterOnApp(HotKey.SAVE);
		hotKeyManager.unregisterOnApp(HotKey.EXPORT_LOCALSETTINGS);
	}

}
