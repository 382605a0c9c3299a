/*
 * Connects a sheet, its tab and its content view to the documentation dialog contract. The sheet's
 * documentation property feeds the dialog, the connection decides editability and the sheet
 * toolbar provides the edit button and lock action. The tab is the owner, so the dialog is
 * tab-scoped, and the remembered dialog field makes a second open request focus the existing
 * window.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.docdialog;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetContentBuilder;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetContentView;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetTab;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;

/**
 * Shows and edits the documentation of a SHEET.
 * <p>
 * Implements {@link DocDialog} for a sheet shown in a {@link SheetTab}.
 */
public final class SheetDocDialog implements DocDialog {


    // STATIC DATA

    /**
     * The logger used for log output within this class
     */
    private final static Logger LOGGER
            = Logger.getLogger(SheetDocDialog.class.getName());


    // INSTANCE DATA

    private final Sheet sheet;
    /**
     * Owner tab; its selection state decides whether `saveDoc` refreshes the corner documentation.
     */
    private final SheetTab sheetTab;
    private final SheetContentView sheetContentView;
    /**
     * The single open documentation dialog for this sheet, or {@code null}.
     */
    private EditSaveCancelToolbarDialog openDocDialog;

    // CONSTRUCTORS

    public SheetDocDialog(final Sheet sheet, final SheetTab sheetTab,
            final SheetContentView sheetContentView) {
        this.sheet = sheet;
        this.sheetTab = sheetTab;
        this.sheetContentView = sheetContentView;
    }


    // PUBLIC METHODS

    @Override
    public void saveDoc(final String markdown) {
        // Unbinds first, because a bound JavaFX property rejects direct sets.
        sheet.documentationProperty().unbind();
        sheet.setDocumentationWithoutDirtyTracking(markdown);
        // The corner documentation is refreshed only while this sheet's tab is selected.
        if (sheetTab.isSelected()) {
            BeanProvider.getBean(SheetContentBuilder.class).refreshCornerDocumentation(this, markdown);
        }
        // A failed save is logged and shown, but the new text stays on the sheet.
        try {
            BeanProvider.getBean(TransDbModel.class).saveSheet(sheet, sheet.getDbConnection());
        } catch (final Exception ex) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save sheet documentation", sheet.getTitle(), ex);
        }
        // The sheet is marked dirty whether or not the save above succeeded.
        sheet.setDirty(true);
    }

    /**
     * The documented sheet.
     *
     * @return The sheet.
     */
    public Sheet getSheet() {
        return sheet;
    }

    @Override
    public BooleanExpression getEditableProperty() {
        // The dialog's read-only state is the negation of this per-sheet edit property.
        TransDbConnection db = sheet.getDbConnection();
        return db.editThisSheetProperty(sheet);
    }

    @Override
    public BooleanExpression getAuthProperty() {
        // Always authorised, so only editability limits editing.
        return new SimpleBooleanProperty(true);
    }

    @Override
    public Button getEditButton() {
        // The dialog also binds to this button's disable property.
        return sheetContentView.getSheetToolbar().getEditButton();
    }

    @Override
    public void enterEditMode() {
        // Replaces the default button fire with the toolbar's lock action, run from the dialog's
        // edit callback.
        sheetContentView.getSheetToolbar().onLockAction();
    }

    @Override
    public String getDocDialogTitle() {
        return "Sheet Documentation";
    }

    @Override
    public DomainInstance documentationDomainInstance() {
        // Returns null for a sheet without a connection, and also when the tree has no item for
        // it.
        if (sheet.getDbConnection() == null) {
            return null;
        }
        var connectionItem = TreeNavigation.findConnectionItem(sheet.getDbConnection());
        return connectionItem != null ? connectionItem.getDomainInstance() : null;
    }

    @Override
    public EditorTab<?> ownerEditorTab() {
        // A non-null owner makes `openDocDialog` show the dialog tab-scoped and non-blocking.
        return sheetTab;
    }

    @Override
    public StringProperty getDocumentationValueProperty() {
        return sheet.documentationProperty();
    }

    @Override
    public EditSaveCancelToolbarDialog peekOpenDocDialog() {
        // Single-instance slot, cleared by the dialog's hidden handler only if it still holds that
        // dialog.
        return openDocDialog;
    }

    @Override
    public void rememberOpenDocDialog(final EditSaveCancelToolbarDialog dialog) {
        openDocDialog = dialog;
    }

}
