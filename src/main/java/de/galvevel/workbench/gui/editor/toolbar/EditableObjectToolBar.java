package de.galvevel.workbench.gui.editor.toolbar;

import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.editinfo.EditInfoCombobox;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;

import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;

/**
 * Common toolbar elements to allow actions (commit, rollback) on editable entities.
 */
public abstract class EditableObjectToolBar extends ToolBar
{
    protected final ToolbarIconButton btnLock;
    protected final ToolbarIconButton btnCommit;
    protected final ToolbarIconButton btnRollback;
    protected final EditInfoCombobox editInfoComboBox;
    protected final HotKeyManager hotKeyManager;

    protected EditableObjectToolBar()
    {
        // Must be set before registerHotKeys, which runs at the end of this constructor.
        this.hotKeyManager = BeanProvider.getBean(HotKeyManager.class);

        this.btnLock = new ToolbarIconButton(e -> onLockAction(), Icon.EDIT, HotKey.EDIT.getLabel());
        this.btnCommit = new ToolbarIconButton(e -> onCommitAction(), Icon.EDITORCOMMIT, HotKey.SAVE.getLabel());
        this.btnRollback = new ToolbarIconButton(e -> onRollbackAction(), Icon.EDITORRELOAD, HotKey.CANCEL_RELOAD.getLabel());
        this.editInfoComboBox = new EditInfoCombobox();

        // The method references run only on a key press, so subclass state need not be ready yet.
        // Registration is application-wide, which is why subclasses provide cleanUp.
        registerHotKeys();
    }

    private void registerHotKeys()
    {
        hotKeyManager.registerOnApp(HotKey.EDIT, this::onLockAction);
        hotKeyManager.registerOnApp(HotKey.CANCEL_RELOAD, this::onRollbackAction);
        hotKeyManager.registerOnApp(HotKey.SAVE, this::onCommitAction);
    }

    /**
     * Lock the entity to edit.
     */
    public abstract void onLockAction();

    /**
     * Commit the object.
     */
    public abstract void onCommitAction();

    /**
     * Rollback the object.
     */
    public abstract void onRollbackAction();

    /**
     * Delete all Hot keys for this entity.
     */
    public abstract void cleanUp();

    /**
     * @return Dirty state of the entity as property
     */
    public abstract BooleanProperty isDirty();

    /**
     * @return Editable state of the entity as property.
     */
    public abstract BooleanProperty editableProperty();

    /**
     * Refresh the edit infos (the owners of all edit locks) as shown in the toolbar.
     */
    public void refreshEditInfos()
    {
        editInfoComboBox.refreshEditInfos(getEditInfoList());
    }

    /**
     * @return All edit infos for the current entity.
     */
    protected abstract List<EditInfo> getEditInfoList();

    /**
     * @return {@link #btnLock}
     */
    public Button getEditButton()
    {
        return btnLock;
    }

    /**
     * Boolean Binding for first item of ComboBox.
     */
    public BooleanBinding firstItemNotSelected()
    {
        // Also true when nothing is selected (index -1). Each call yields a new binding.
        return editInfoComboBox.getSelectionModel().selectedIndexProperty().isNotEqualTo(0);
    }

    /**
     * Common init for all editable objects.
     */
    protected void refreshCommonListener()
    {
        // Lock is disabled while the entity is already editable or a non-first edit info is
        // selected. Calling this method again replaces the previous bindings.
        btnLock.disableProperty().bind(editableProperty().or(firstItemNotSelected()));
        // Commit needs unsaved changes and the first edit info selected.
        btnCommit.disableProperty().bind(isDirty().not().or(firstItemNotSelected()));
        // The edit info selection cannot change while there are unsaved changes.
        editInfoComboBox.disableProperty().bind(isDirty());
    }
}
