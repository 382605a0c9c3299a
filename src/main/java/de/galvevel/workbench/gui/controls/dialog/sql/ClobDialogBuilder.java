package de.galvevel.workbench.gui.controls.dialog.sql;

import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.controls.dialog.basedialog.OkDialog;
import de.galvevel.workbench.gui.controls.dialog.markdown.MarkdownCTL;
import de.galvevel.workbench.gui.controls.dialog.markdown.MarkdownEditView;
import de.galvevel.workbench.gui.controls.dialog.markdown.MarkdownImageUploadButton;
import de.galvevel.workbench.gui.controls.dialog.markdown.MarkdownWebviewCTL;
import de.galvevel.workbench.gui.controls.dialog.markdown.MarkdownWebviewView;
import de.galvevel.workbench.gui.controls.dialog.yaml.YamlView;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.frame.FXMLView;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.util.SqlFormatterConfig;

import java.util.Optional;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.util.Callback;

/**
 * This class builds different types of dialogs to show SQL/Text in CodeEditors.
 */
public class ClobDialogBuilder {

    /**
     * SQL and PLAIN_TEXT open in a fixed editor. TOGGLE_SQL_PLAIN opens in plain text and shows
     * the toggle button.
     */
    protected enum SyntaxMode {
        SQL, PLAIN_TEXT, TOGGLE_SQL_PLAIN
    }

    /**
     * Shows a modal dialog with SQL/Text containing the passed parameters and a sqlToggleButton
     * @param attrLabel: The label of the to be edited property
     * @param sqlText: The SQL/Text to be edited. Will be updated if changes are saved.
     * @param readOnly: Determines if the dialog is read-ony or not (irrespective of the authorization)
     */
    public static void toggleSqlPlainText(
            String attrLabel,
            StringProperty sqlText,
            BooleanExpression readOnly,
            SqlFormatterConfig sqlFormatterConfig) {

        // The dialog is modal, so this call blocks until it closes and restores sqlText unless
        // APPLY was chosen.
        clobDialog(
                attrLabel,
                sqlText,
                readOnly,
                SyntaxMode.TOGGLE_SQL_PLAIN,
                sqlFormatterConfig);
    }

    /**
     * Creates a non-modal dialog with a codeEditor that has a sqlToggleButton to switch between SQL and Plain Text
     * mode. The dialog is not dismissed after Save.
     *
     * @param attrLabel: The label of the to be edited property
     * @param sqlText: The SQL/Text to be edited. Will be updated if changes are saved.
     * @param readOnly: Determines if the dialog is read-ony or not (irrespective of the authorization)
     * @param authorized: Determines if the attribute being edited can be updated by the current user.
     * @return creates a non-modal dialog with a codeEditor
     */
    public static EditSaveCancelToolbarDialog toggleSqlPlainTextEditSaveCancelToolbar(
            String attrLabel,
            StringProperty sqlText,
            BooleanExpression readOnly,
            BooleanExpression editButtonDisableProperty,
            BooleanExpression authorized,
            Callback<Void, Void> editCallback,
            SqlFormatterConfig sqlFormatterConfig) {

        return clobDialogEditSaveCancelToolbar(
                attrLabel,
                sqlText,
                readOnly,
                editButtonDisableProperty,
                authorized,
                SyntaxMode.TOGGLE_SQL_PLAIN,
                editCallback,
                sqlFormatterConfig
        );
    }

    /**
     * Creates a non-modal dialog with a codeEditor in SQL syntax mode. The dialog is not dismissed after Save.
     *
     * @param attrLabel: The label of the to be edited property
     * @param sqlText: The SQL/Text to be edited. Will be updated if changes are saved.
     * @param readOnly: Determines if the dialog is read-ony or not (irrespective of the authorization)
     * @param authorized: Determines if the attribute being edited can be updated by the current user.
     * @return creates a non-modal dialog with a codeEditor
     */
    public static EditSaveCancelToolbarDialog sqlEditSaveCancelToolbar(
            String attrLabel,
            StringProperty sqlText,
            BooleanExpression readOnly,
            BooleanExpression editButtonDisableProperty,
            BooleanExpression authorized,
            Callback<Void, Void> editCallback,
            SqlFormatterConfig sqlFormatterConfig) {

        return clobDialogEditSaveCancelToolbar(
                attrLabel,
                sqlText,
                readOnly,
                editButtonDisableProperty,
                authorized,
                SyntaxMode.SQL,
                editCallback,
                sqlFormatterConfig
        );
    }

    /**
     * Creates a non-modal dialog with plain text codeEditor. The dialog is not dismissed after Save.
     *
     * @param view: The view to be put in the dialog
     * @param readOnly: Determines if the dialog is read-ony or not (irrespective of the authorization)
     * @param authorized: Determines if the attribute being edited can be updated by the current user.
     * @return creates a non-modal dialog with a codeEditor
     */
    public static EditSaveCancelToolbarDialog textEditSaveCancelToolbar(
            FXMLView<? extends BaseCTL> view,
            BooleanExpression readOnly,
            BooleanExpression editButtonDisableProperty,
            BooleanExpression authorized,
            Callback<Void,Void> editCallback,
            String title) {

        // editCallback may be null here. In that case pressing Edit does nothing.
        EventHandler<ActionEvent> onEdit = event -> {
            if(editCallback != null) {
                editCallback.call(null);
            }
        };

        EditSaveCancelToolbarDialog dialog = new EditSaveCancelToolbarDialog(
                title,
                view,
                readOnly,
                editButtonDisableProperty,
                authorized,
                onEdit);
        // This fixed initial height is the same value the other toolbar dialogs in this class use.
        dialog.setHeight(579);

        return dialog;
    }

    /**
     * Creates a non-modal dialog with a codeEditor in YAML syntax mode. The dialog is not dismissed after Save.
     *
     * @param attrLabel: The label of the to be edited property
     * @param valueProperty: The YAML content to be edited. Will be updated if changes are saved.
     * @param readOnly: Determines if the dialog is read-ony or not (irrespective of the authorization)
     * @param authorized: Determines if the attribute being edited can be updated by the current user.
     * @return creates a non-modal dialog with a codeEditor
     */
    public static EditSaveCancelToolbarDialog yamlEditSaveCancelToolbar(
            String attrLabel,
            StringProperty valueProperty,
            BooleanExpression readOnly,
            BooleanExpression editButtonDisableProperty,
            BooleanExpression authorized,
            Callback<Void,Void> editCallback) {

        YamlView yamlView = new YamlView(valueProperty, readOnly);

        // editCallback is called without a null check, so callers must supply one or Edit will
        // throw.
        EventHandler<ActionEvent> onEdit = event -> editCallback.call(null);

        EditSaveCancelToolbarDialog dialog = new EditSaveCancelToolbarDialog(
                "Edit " + attrLabel,
                yamlView,
                readOnly,
                editButtonDisableProperty,
                authorized,
                onEdit);
        // This runs after the dialog exists, because the view needs the finished dialog.
        yamlView.setParentDialog(dialog);

        return dialog;
    }

    /**
     * Creates a non-modal dialog with a Markdown editor and its rendered view side by side.
     *
     * @param attrLabel: The label of the to be edited property
     * @param valueProperty: The Markdown-content to be edited. Will be updated if changes are saved.
     * @param readOnly: Determines if the dialog is read-ony or not (irrespective of the authorization)
     * @param authorized: Determines if the attribute being edited can be updated by the current user.
     * @return creates a non-modal dialog with a Markdown editor and its rendered view side by side.
     */
    public static EditSaveCancelToolbarDialog markdownEditSaveCancelToolbar(
            String attrLabel,
            StringProperty valueProperty,
            BooleanExpression readOnly,
            BooleanExpression editButtonDisableProperty,
            BooleanExpression authorized,
            DocDialog doc,
            Callback<Void, Void> editCallback,
            DomainInstance domainInstance) {

        MarkdownEditView markdownEditView = new MarkdownEditView(
                doc,
                valueProperty,
                readOnly);
        // The presenter is assumed to be a MarkdownCTL, and a ClassCastException is thrown
        // otherwise.
        MarkdownCTL markdownCTL = (MarkdownCTL) markdownEditView.getPresenter();

        MarkdownWebviewView markdownRenderedWebviewView = new MarkdownWebviewView();
        MarkdownWebviewCTL markdownWebviewCTL = (MarkdownWebviewCTL) markdownRenderedWebviewView.getPresenter();
        if (domainInstance != null) {
            markdownWebviewCTL.setDomainInstance(domainInstance);
        }

        // Kick off the binding
        markdownWebviewCTL.setDocumentationProperty(markdownCTL.markdownTextProperty());
        // Set the content of the rendered Markdown -editor to the initially loaded markdownCTL content
        markdownWebviewCTL.update(markdownCTL.markdownTextProperty().getValue());
        // Highlighting only happens when a doc with a non-empty search query is given.
        if (doc != null && doc.getCurrentSearchQuery() != null && !doc.getCurrentSearchQuery().isEmpty()) {
            markdownWebviewCTL.highlightSearchText(doc.getCurrentSearchQuery());
        }

        EventHandler<ActionEvent> onEdit = event -> editCallback.call(null);

        MarkdownImageUploadButton imageUpload = new MarkdownImageUploadButton(markdownCTL);
        // Uploading images is only possible while the Markdown editor is editable.
        imageUpload.disableProperty().bind(markdownCTL.editableProperty().not());

        EditSaveCancelToolbarDialog dialog = new EditSaveCancelToolbarDialog(
                "Edit " + attrLabel,
                markdownEditView,
                markdownRenderedWebviewView,
                readOnly,
                editButtonDisableProperty,
                authorized,
                onEdit,
                imageUpload);
        dialog.setResizable(true);
        markdownCTL.setParentDialog(dialog);

        // If the dialog has no result yet, perform a safe close of the dialog,
        // otherwise only clean up the rendered Markdown view.
        Callback<Void, Void> closeCallback = aVoid -> {
            // A null result means the dialog was closed without a button, so the controller is
            // closed through the dialog.
            if (dialog.getResult() == null) {
                dialog.safeClose(null, markdownCTL);
            } else {
                markdownWebviewCTL.cleanUp();
            }
            return null;
        };
        dialog.setCloseCallback(closeCallback);
        // The same callback is set on the dialog and the editor, so closing through either one
        // takes the same path.
        markdownCTL.setCloseCallback(closeCallback);
        dialog.setHeight(579);
        // Both panes follow the dialog height, so resizing the dialog resizes the editor and the
        // preview together.
        markdownCTL.getAnchorPane().prefHeightProperty().bind(dialog.heightProperty());
        markdownWebviewCTL.getAnchorPane().prefHeightProperty().bind(dialog.heightProperty());

        return dialog;
    }

    /**
     * Creates a non-modal dialog with a codeEditor that has a sqlToggleButton to switch between SQL and Plain Text
     * mode. The dialog is not dismissed after Save.
     *
     * @param attrLabel: The label of the to be edited property
     * @param sqlText: The SQL/Text to be edited. Will be updated if changes are saved.
     * @param readOnly: Determines if the dialog is read-ony or not (irrespective of the authorization)
     * @param authorized: Determines if the attribute being edited can be updated by the current user.
     * @param syntaxMode: Used to determine whether text is SQL syntax, Plain Text or both with a toggle button
     * @return creates a non-modal dialog with a codeEditor
     */
    private static EditSaveCancelToolbarDialog clobDialogEditSaveCancelToolbar(
            String attrLabel,
            StringProperty sqlText,
            BooleanExpression readOnly,
            BooleanExpression editButtonDisableProperty,
            BooleanExpression authorized,
            SyntaxMode syntaxMode,
            Callback<Void, Void> editCallback,
            SqlFormatterConfig sqlFormatterConfig) {

        // Constructing the view already runs ClobCTL.init(), so the toggle button exists below.
        ClobView view = new ClobView(sqlText, readOnly, syntaxMode, sqlFormatterConfig);
        ClobCTL clobCTL = (ClobCTL) view.getPresenter();
        Button sqlToggleButton = clobCTL.getSqlToggleButton();

        // replacing text on button with icon
        ToolbarIconButton.styleButton(sqlToggleButton, Icon.EDITOREXPORTSQL,
                sqlToggleButton.getText());
        sqlToggleButton.setText("");

        EventHandler<ActionEvent> onEdit = event -> {
            if(editCallback != null) {
                editCallback.call(null);
            }
        };


        // The toggle button is always passed to the toolbar. It stays invisible unless the mode is
        // TOGGLE_SQL_PLAIN.
        EditSaveCancelToolbarDialog dialog = new EditSaveCancelToolbarDialog(
                "Edit " + attrLabel,
                view,
                readOnly,
                editButtonDisableProperty,
                authorized,
                onEdit,
                sqlToggleButton);

        dialog.setHeight(579);
        // The editor pane follows the dialog height. This must happen before cleanUp() sets
        // anchorPane to null.
        clobCTL.getAnchorPane().prefHeightProperty().bind(dialog.heightProperty());
        // This comes last, because the close callbacks capture the finished dialog.
        view.setParentDialog(dialog);

        return dialog;
    }

    /**
     * Shows a modal dialog with SQL/Text containing the passed parameters
     * @param attrLabel: The label of the to be edited property
     * @param sqlText: The SQL/Text to be edited. Will be updated if changes are saved.
     * @param readOnly: Determines if the dialog is read-ony or not (irrespective of the authorization)
     * @param syntaxMode: Used to determine whether text is SQL syntax, Plain Text or both with a toggle button
     * @param sqlFormatterConfig: Provides the SQL formatter added to the SQL code editor
     */
    private static void clobDialog(String attrLabel,
                                   StringProperty sqlText,
                                   BooleanExpression readOnly,
                                   SyntaxMode syntaxMode,
                                   SqlFormatterConfig sqlFormatterConfig) {

        // The value is captured before the view is built, so any non-APPLY result can restore it.
        final String oldSQLText = sqlText.get();
        final ClobView view = new ClobView(sqlText, readOnly, syntaxMode, sqlFormatterConfig);
        final OkDialog dialog = new OkDialog("Edit " + attrLabel, view);
        // The toggle button is always placed on the left, but it only shows in TOGGLE_SQL_PLAIN.
        dialog.setLeftButton(((ClobCTL)view.getPresenter()).getSqlToggleButton());
        view.setParentDialog(dialog);

        final Optional<ButtonType> result = dialog.showAndWait();
        // Only APPLY keeps the edited value. Every other button, including closing the window,
        // restores the old text.
        if (result.get().getButtonData().equals(ButtonBar.ButtonData.APPLY)) {
            // OK: Do nothing!
        } else {
            // everything else means "restore the old state"
            sqlText.unbind();
            sqlText.set(oldSQLText);
        }
    }
}
