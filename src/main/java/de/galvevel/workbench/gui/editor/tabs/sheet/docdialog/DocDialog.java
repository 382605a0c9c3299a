package de.galvevel.workbench.gui.editor.tabs.sheet.docdialog;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.controls.dialog.sql.ClobDialogBuilder;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

/**
 * Interface to show and edit the documentation of an element.
 */
public interface DocDialog {


    /**
     * Triggered when the document should be saved. Each class implementing this interface is responsible for actually
     * saving the document in the model.
     *
     * @param markdown The documentation text in Markdown format to save
     */
    void saveDoc(String markdown);

    BooleanExpression getEditableProperty();

    BooleanExpression getAuthProperty();

    Button getEditButton();

    String getDocDialogTitle();

    StringProperty getDocumentationValueProperty();

    /**
     * Optional current search query.
     * <p>
     * Default: {@code null}.
     *
     * @return The active query, or {@code null}.
     */
    default SearchQuery getCurrentSearchQuery() {
        return null;
    }

    /**
     * Optional connection-scoped domain model for the documentation.
     * <p>
     * Default: {@code null}.
     *
     * @return Domain instance, or {@code null}.
     */
    default DomainInstance documentationDomainInstance() {
        return null;
    }

    /**
     * Optional tab that owns the dialog.
     * <p>
     * Default: {@code null}.
     *
     * @return The owner tab, or {@code null}.
     */
    default EditorTab<?> ownerEditorTab() {
        return null;
    }

    /**
     * Requests that the document be opened in edit mode.
     * <p>
     * Default implementation fires {@link #getEditButton()} when present.
     */
    default void enterEditMode() {
        Button b = getEditButton();
        if (b != null) {
            b.fire();
        }
    }

    /**
     * The currently tracked open doc dialog for this owner, if any.
     * <p>
     * Default: {@code null} (no tracking).
     *
     * @return The open dialog, or {@code null}.
     */
    default EditSaveCancelToolbarDialog peekOpenDocDialog() {
        return null;
    }

    /**
     * Remembers the open doc dialog for single-instance behavior.
     * <p>
     * Default: no-op.
     *
     * @param dialog The dialog to remember, or {@code null} to clear.
     */
    default void rememberOpenDocDialog(EditSaveCancelToolbarDialog dialog) {
        // default: no tracking
    }

    /**
     * Shows the documentation dialog, or focuses the existing dialog when one is already open.
     * <p>
     * Tab-owned dialogs are tracked via {@link EditorTab#trackDialog}.
     */
    default void openDocDialog() {
        // Keeps one dialog per owner. A remembered dialog that is still showing is brought to the
        // front instead of opening a second one.
        var existing = peekOpenDocDialog();
        if (existing != null && existing.isShowing()) {
            focusDocDialog(existing);
            return;
        }

        // When the builder calls this callback, the owner switches into edit mode through
        // enterEditMode, which implementations may override.
        Callback<Void, Void> callback = p -> {
            enterEditMode();
            return null;
        };

        // Unlike enterEditMode, this requires getEditButton() to return a non-null button.
        var docDialog = ClobDialogBuilder.markdownEditSaveCancelToolbar(
                getDocDialogTitle(),
                getDocumentationValueProperty(),
                getEditableProperty().not(),
                getEditButton().disableProperty(),
                getAuthProperty(),
                this, callback, documentationDomainInstance());

        // Remembered before it is shown, so a second openDocDialog call during showAndWait already
        // finds it.
        rememberOpenDocDialog(docDialog);
        docDialog.setOnHidden(e -> {
            // Clears tracking only if this dialog is still the remembered one, so an older dialog
            // closing cannot clear a newer one.
            if (peekOpenDocDialog() == docDialog) {
                rememberOpenDocDialog(null);
            }
        });

        EditorTab<?> ownerTab = ownerEditorTab();
        // A tab-owned dialog is scoped to its tab and shown without blocking. Without an owner
        // tab, showAndWait blocks until the dialog closes.
        if (ownerTab != null) {
            docDialog.configureDialogModality(DialogModality.TAB_SCOPED, ownerTab);
            ownerTab.trackDialog(docDialog);
            docDialog.show();
        } else {
            docDialog.showAndWait();
        }
    }

    /**
     * Acts only when the dialog window is a Stage. Full opacity is restored if it was lowered
     * before the window is raised and focused.
     */
    private static void focusDocDialog(EditSaveCancelToolbarDialog dialog) {
        Window window = dialog.getWindow();
        if (window instanceof Stage stage) {
            if (stage.getOpacity() < 1.0) {
                stage.setOpacity(1.0);
            }
            stage.toFront();
            stage.requestFocus();
        }
    }

}
