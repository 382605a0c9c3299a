package de.galvevel.workbench.gui.controls.dialog.markdown;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.controls.dialog.editor.CodeEditor;
import de.galvevel.workbench.gui.controls.dialog.editor.WordWrapAction;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Dialog;
import javafx.scene.layout.AnchorPane;
import javafx.util.Callback;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The CTL for the markdown dialog.
 */
@Component
@Scope("prototype")
public class MarkdownCTL extends BaseCTL {

    /**
     * Injected by FXML; filled only after the view has loaded, so init and every getter depend on
     * the view being constructed first.
     */
    @FXML
    private AnchorPane anchorPane;

    @FXML
    private CodeEditor codeEditor;

    private StringProperty markdownText;
    private Dialog parentDialog;
    private Callback<Void, Void> closeCallback;

    /**
     * Initialize the controller.
     * 
     * @param docDialog      the dialog containing the markdown input
     * @param markdownText   the markdown text property
     * @param readOnly       the boolean property, whether to render the editor read only
     */
    public void init(DocDialog docDialog, StringProperty markdownText, BooleanExpression readOnly) {
        // A null text is treated as an empty document.
        String initialText = markdownText.getValue() != null ? markdownText.getValue() : "";
        // Editing happens on a private copy, so the caller's property is never changed by typing.
        // Saving goes through the dialog's saveDoc instead.
        this.markdownText = new SimpleStringProperty(initialText);
        codeEditor.setCurrentLanguage("markdown");
        codeEditor.setText(initialText);

        // The two-way binding keeps the local property equal to the editor text until unbindEditor
        // runs.
        codeEditor.textProperty().bindBidirectional((Property) this.markdownText);
        codeEditor.addContextMenuAction(new WordWrapAction(codeEditor, "4"));
        codeEditor.disableWordBasedSuggestions();

        // The controller is editable exactly when readOnly is false, and the editor follows the
        // controller.
        editableProperty().bind((ObservableValue) readOnly.not());
        codeEditor.editableProperty().bind((ObservableValue) editableProperty());
        authProperty().bind((ObservableValue) new SimpleBooleanProperty(true));
        registerInput(codeEditor, false);

        SearchQuery searchQuery = docDialog != null ? docDialog.getCurrentSearchQuery() : null;
        if (searchQuery != null && !searchQuery.isEmpty()) {
            codeEditor.highlightSearchText(searchQuery);
        }

        // Runs once per editor. After the first save the editor field is null, so repeated save or
        // OK calls do nothing.
        this.setOnSaveOrOK(() -> {
            if (codeEditor == null) {
                return;
            }
            docDialog.saveDoc(codeEditor.getText());
            // The dirty flag is cleared before unbinding so the saved text does not count as an
            // unsaved change.
            this.setDirty(false);
            unbindEditor();
            // The SAVE result is set only when no result was chosen yet, so an existing result is
            // kept.
            if (parentDialog != null && parentDialog.getResult() == null) {
                parentDialog.setResult(EditSaveCancelToolbarDialog.SAVE);
            }
            // The editor is unbound before this point because unbindEditor does nothing once the
            // field is null.
            codeEditor = null;
            if (closeCallback != null) {
                closeCallback.call(null);
            }
        });
        this.setOnCancelOrClose(() -> {
            // The binding is removed before the editor is closed.
            unbindEditor();
            if (codeEditor != null) {
                codeEditor.close();
                codeEditor = null;
            }
            closeCallback.call(null);
        });
    }

    private void unbindEditor() {
        if (codeEditor != null && markdownText != null) {
            codeEditor.textProperty().unbindBidirectional((Property) this.markdownText);
        }
    }

    public StringProperty getMarkdownText() {
        return markdownText;
    }

    public StringProperty markdownTextProperty() {
        return markdownText;
    }

    /**
     * Save the changes.
     */
    public void save() {
        // Because of the two-way binding this value normally already equals the editor text.
        markdownText.setValue(codeEditor.getText());
    }

    /**
     * Set the parent dialog.
     * 
     * @param parentDialog the parent dialog
     */
    public void setParentDialog(Dialog parentDialog) {
        this.parentDialog = parentDialog;
    }

    /**
     * Set the close callback.
     * 
     * @param closeCallback the callback to use on close
     */
    public void setCloseCallback(Callback<Void, Void> closeCallback) {
        this.closeCallback = closeCallback;
        // This needs the editor, so call it after init and before the dialog is saved or closed.
        this.codeEditor.setCloseCallback(closeCallback);
    }

    /**
     * Get the parent dialog.
     * 
     * @return the parent dialog
     */
    public Dialog getParentDialog() {
        return parentDialog;
    }

    /**
     * Get the code editor.
     * 
     * @return the code editor
     */
    public CodeEditor getCodeEditor() {
        return codeEditor;
    }

    /**
     * Get the anchor pane.
     * 
     * @return the anchor pane
     */
    public AnchorPane getAnchorPane() {
        return anchorPane;
    }

    /**
     * Get the scroll position property of the code editor.
     *
     * @return the scroll position property
     */
    public IntegerProperty getScrollPositionProperty() {
        return getCodeEditor().scrollPositionProperty();
    }
}
