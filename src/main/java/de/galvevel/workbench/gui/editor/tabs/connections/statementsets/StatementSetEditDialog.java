/*
 * Toolbar dialog for editing a statement set, whose content controller supplies the editable,
 * validity and dirty states. Its edit, save and cancel toolbar buttons each have a hotkey and bind
 * their disabled state to those controller properties, so the toolbar follows the form without
 * manual updates. Save runs the controller's save step, sets the result to APPLY and closes;
 * cancel goes through safeClose.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.statementsets;

import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.frame.FXMLView;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;

import javafx.beans.binding.StringExpression;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;

public class StatementSetEditDialog extends ToolBarDialog<StatementSetEditCTL>
{
    private final HotKeyManager hotKeyManager;

    public StatementSetEditDialog(StringExpression title, FXMLView<StatementSetEditCTL> contentView, HotKeyManager hotKeyManager)
    {
        super(title, contentView);
        // Assigned before the toolbar buttons are built, since each button builder registers its
        // hotkey through this manager.
        this.hotKeyManager = hotKeyManager;
        // add toolbar buttons
        getToolBar().getItems().addAll(getEditButton(), getSaveButton(), getCancelButton());
    }

    private ToolbarIconButton getEditButton()
    {
        ToolbarIconButton button = new ToolbarIconButton(e -> onEdit(), Icon.EDIT, HotKey.EDIT.getLabel());
        hotKeyManager.registerOnDialog(this, HotKey.EDIT, button::fire);
        // Edit stays disabled while the form is already editable, so it only switches from
        // read-only to edit mode.
        button.disableProperty().bind(getCtl().editableProperty());
        return button;
    }

    private ToolbarIconButton getSaveButton()
    {
        ToolbarIconButton button = new ToolbarIconButton(e -> onSave(), Icon.SAVE, HotKey.SAVE.getLabel());
        hotKeyManager.registerOnDialog(this, HotKey.SAVE, button::fire);
        // Save needs both an editable form and passing validation.
        button.disableProperty().bind(getCtl().getValidationSupport().invalidProperty().or(getCtl().editableProperty().not()));
        return button;
    }

    private ToolbarIconButton getCancelButton()
    {
        ToolbarIconButton button = new ToolbarIconButton(e -> onCancel(e), Icon.CANCEL, HotKey.CANCEL.getLabel(), IconSize.PIX32, 32, 32 );
        hotKeyManager.registerOnDialog(this, HotKey.CANCEL, button::fire);
        // Cancel is enabled only while there are unsaved changes.
        button.disableProperty().bind(getCtl().isDirty().not());
        return button;
    }

    @Override
    protected void onSave()
    {
        getCtl().runOnSaveOrOK();
        // The result is set before close so that whoever reads it after closing sees APPLY.
        setResult(ButtonType.APPLY);
        close();
    }

    protected void onCancel(ActionEvent e) { safeClose(e); }

    protected void onEdit()
    {
        getCtl().onEdit();
    }
}
