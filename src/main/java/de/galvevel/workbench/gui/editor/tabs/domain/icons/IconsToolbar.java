/*
 * Builds the icon tab toolbar and binds each button's disabled state to the shared editing and
 * dirty properties, so the controller never toggles buttons itself. The update right is checked
 * once, here. Without it, Edit and Add stay disabled.
 */
package de.galvevel.workbench.gui.editor.tabs.domain.icons;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.spacer.HGrowSpace;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.keyboard.HotKey;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;

/**
 * Toolbar for the icon management tab: edit, save, cancel/reload and add icon.
 */
public class IconsToolbar extends ToolBar {

    public IconsToolbar(final TransDbConnection transDb,
                        final BooleanProperty editing,
                        final BooleanProperty dirty,
                        final EventHandler<ActionEvent> onEdit,
                        final EventHandler<ActionEvent> onSave,
                        final EventHandler<ActionEvent> onCancelReload,
                        final EventHandler<ActionEvent> onAdd) {
        final ToolbarIconButton btnEdit = new ToolbarIconButton(onEdit, Icon.EDIT, HotKey.EDIT.getLabel());
        final ToolbarIconButton btnSave = new ToolbarIconButton(onSave, Icon.EDITORCOMMIT, HotKey.SAVE.getLabel());
        final ToolbarIconButton btnCancel = new ToolbarIconButton(onCancelReload, Icon.EDITORRELOAD, HotKey.CANCEL_RELOAD.getLabel());
        final ToolbarIconButton btnAdd = new ToolbarIconButton(onAdd, Icon.ADD, "Add icon");

        this.getItems().addAll(
            btnEdit,
            new Separator(Orientation.VERTICAL),
            btnSave,
            btnCancel,
            new Separator(Orientation.VERTICAL),
            btnAdd,
            new Separator(Orientation.VERTICAL),
            new HGrowSpace());

        final Authorization auth = BeanProvider.getBean(Authorization.class);
        final boolean canUpdate = auth.isAuthorized(transDb, Right.EDITOR_SETTINGS_ICONS_UPDATE);

        if (canUpdate) {
            // Edit is disabled once editing starts, so the button cannot request the lock twice.
            btnEdit.disableProperty().bind(editing);
        } else {
            btnEdit.setDisable(true);
        }
        // Save is enabled only in edit mode with unsaved changes; for example, editing true with
        // dirty false leaves it disabled.
        btnSave.disableProperty().bind(Bindings.createBooleanBinding(() -> !editing.get() || !dirty.get(), editing, dirty));
        btnSave.disableProperty().addListener(e -> {
            // The listener fires only on changes, so the button starts with the reload icon.
            // Whenever Save becomes enabled it switches to rollback, because cancelling would then
            // discard edits.
            btnCancel.setIcon(btnSave.isDisable() ? Icon.EDITORRELOAD : Icon.EDITORROLLBACK);
        });

        if (canUpdate) {
            // Add follows edit mode, matching onAdd, which ignores calls outside editing.
            btnAdd.disableProperty().bind(editing.not());
        } else {
            btnAdd.setDisable(true);
        }
    }
}
