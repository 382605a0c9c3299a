package de.galvevel.workbench.gui.controls.dialog.sql;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.basedialog.SafeCloseable;
import de.galvevel.workbench.gui.controls.dialog.editor.CodeEditor;
import de.galvevel.workbench.gui.util.SqlFormatterConfig;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A controller class that shows SQL/Text in a codeEditor
 */
@Component
@Scope("prototype")
public class ClobCTL extends BaseCTL {

    @FXML
    private AnchorPane anchorPane;
    @FXML
    private BorderPane borderPane;
    @FXML
    private CodeEditor textCodeEditor;
    @FXML
    private CodeEditor sqlCodeEditor;
    private CodeEditor codeEditor;
    private StringProperty clobText;
    private Button sqlToggleButton;
    /**
     * Keeps track of current editor syntax mode,
     * important in mode TOGGLE_SQL_PLAIN
     */
    private ClobDialogBuilder.SyntaxMode syntaxModeToggle;

    /**
     * Initializes the controller
     * @param clobText: The variable containing the SQL/Text to be shown
     * @param readOnly: Determines if the editor is read-ony or not
     * @param syntaxMode: Used to determine whether text is SQL syntax, Plain Text or both with a toggle button
     */
    public void init(StringProperty clobText, BooleanExpression readOnly,
                     ClobDialogBuilder.SyntaxMode syntaxMode, SqlFormatterConfig sqlFormatterConfig) {
        // clobText is only read here to seed both editors and only written in save(), so changes
        // made to it while the dialog is open are not shown in the editors.
        this.clobText = clobText;
        // Make the dialog either read-only or read-write + authorized
        this.editableProperty().bind(readOnly.not());
        // Authorization is always granted for this dialog, so only readOnly decides whether the
        // editors accept input.
        this.authProperty().bind(new SimpleBooleanProperty(true));
        this.syntaxModeToggle = syntaxMode;

        // plain text code editor
        textCodeEditor.editableProperty().bind(this.editableProperty());
        // The hidden editor also gives up its layout space, because managed follows visible.
        textCodeEditor.managedProperty().bind(textCodeEditor.visibleProperty());
        textCodeEditor.setCurrentLanguage("");
        textCodeEditor.setText(clobText.getValue());

        // sql code editor
        sqlCodeEditor.editableProperty().bind(this.editableProperty());
        // As with the plain text editor, a hidden SQL editor takes no layout space.
        sqlCodeEditor.managedProperty().bind(sqlCodeEditor.visibleProperty());
        sqlCodeEditor.setCurrentLanguage("sql");
        sqlCodeEditor.setText(clobText.getValue());

        // add formatter from formatter config
        if (sqlFormatterConfig != null && sqlFormatterConfig.getFormatter() != null) {
            // Only the SQL editor gets the formatter action. With no config or no formatter, the
            // SQL editor has none.
            sqlCodeEditor.addSqlFormatterAction(sqlFormatterConfig.getFormatter());
        }

        // show/hide codeEditors depending on syntax mode
        if (this.syntaxModeToggle == ClobDialogBuilder.SyntaxMode.SQL) {
            // start with sql codeEditor showing first
            this.codeEditor = sqlCodeEditor;
            this.sqlCodeEditor.setVisible(true);
            this.textCodeEditor.setVisible(false);

            borderPane.setCenter(sqlCodeEditor);
        } else {
            // start with plain text codeEditor showing first
            this.codeEditor = textCodeEditor;
            // This branch covers both PLAIN_TEXT and TOGGLE_SQL_PLAIN, so the toggle mode opens in
            // plain text.
            this.sqlCodeEditor.setVisible(false);
            this.textCodeEditor.setVisible(true);

            borderPane.setCenter(textCodeEditor);
        }

        // Register the codeEditors to the Okay/Apply/Cancel button at the bottom of the dialog.
        registerInput(this.codeEditor, false);
        // Both editors are registered, so the dialog buttons follow input in whichever one is
        // shown after a switch.
        registerInput(this.sqlCodeEditor, false);
        registerInput(this.textCodeEditor, false);

        // set sql toggle button
        sqlToggleButton = new Button("SQL Syntax");
        // The button is created in every mode, so getSqlToggleButton() never returns null after
        // init. It is only visible in TOGGLE_SQL_PLAIN.
        sqlToggleButton.setVisible(syntaxMode == ClobDialogBuilder.SyntaxMode.TOGGLE_SQL_PLAIN);

        // switch editor action on button press
        sqlToggleButton.setOnAction(event -> switchEditor());

        // Set what will happen if a confirmation button is pressed.
        this.setOnSaveOrOK(this::save);

        // When the dialog is to be closed, call the cleanUp() method.
        this.setOnCancelOrClose(this::cleanUp);
    }

    /**
     * Switches between the SQL and the plain text code editor, carrying over the current text.
     */
    private void switchEditor() {
        // Any mode other than SQL counts as plain text. Because TOGGLE_SQL_PLAIN starts here, the
        // first press always switches to SQL.
        boolean sqlMode = this.syntaxModeToggle == ClobDialogBuilder.SyntaxMode.SQL;

        if (!sqlMode) {
            // switch to SQL
            this.syntaxModeToggle = ClobDialogBuilder.SyntaxMode.SQL;
            this.codeEditor = sqlCodeEditor;

            // The shown editor's text is copied into the target editor and overwrites it, so edits
            // survive each switch.
            this.sqlCodeEditor.setText(this.textCodeEditor.getText());

            this.sqlCodeEditor.setVisible(true);
            this.textCodeEditor.setVisible(false);

            // setCenter to sqlCodeEditor
            borderPane.setCenter(sqlCodeEditor);
        } else {
            // switch to PLAIN_TEXT
            this.syntaxModeToggle = ClobDialogBuilder.SyntaxMode.PLAIN_TEXT;
            this.codeEditor = textCodeEditor;

            this.textCodeEditor.setText(this.sqlCodeEditor.getText());

            this.sqlCodeEditor.setVisible(false);
            this.textCodeEditor.setVisible(true);

            // setCenter to textCodeEditor
            borderPane.setCenter(textCodeEditor);
        }
    }

    /**
     * Returns the SQL toggle button for a {@link ClobDialogBuilder.SyntaxMode#TOGGLE_SQL_PLAIN}
     * @return the SQL toggle button
     */
    public Button getSqlToggleButton() {
        // This is null before init(). Callers in other modes receive an invisible button.
        return this.sqlToggleButton;
    }

    /**
     * Copies the current SQL/Text to the variable passed to it.
     */
    public void save() {
        // The text is taken from whichever editor is showing at save time. This is the only place
        // clobText is written.
        this.clobText.setValue(this.codeEditor.getText());
        // After saving, the editors and panes are released, so the controller cannot be used
        // again.
        this.cleanUp();
    }

    /**
     * Cleans up the dialog.
     * Needs to be called in cancel and finished to unbind bindings.
     */
    @Override
    public void cleanUp() {
        // The null checks and the nulling below let cleanUp() run several times, which happens
        // through save, cancel and the close callback.
        if (this.sqlCodeEditor != null) {
            this.sqlCodeEditor.cleanUp();
        }

        if (this.textCodeEditor != null) {
            this.textCodeEditor.cleanUp();
        }

        if (this.codeEditor != null) {
            this.codeEditor.cleanUp();
        }

        this.textCodeEditor = null;
        this.sqlCodeEditor = null;
        this.codeEditor = null;
        this.borderPane = null;
        this.anchorPane = null;
    }

    /**
     * Sets the parent dialog for this CTL and all codeEditors
     * @param dialog the parent dialog
     */
    public void setParentDialog(Dialog dialog) {
        // The shared callback closes the dialog only if it is SafeCloseable, but it always cleans
        // up the controller.
        Callback<Void, Void> closeCallback = aVoid -> {
            if(dialog instanceof SafeCloseable) {
                ((SafeCloseable) dialog).safeClose(null);
            }
            this.cleanUp();
            return null;
        };

        // set close callback on all codeEditors
        this.codeEditor.setCloseCallback(closeCallback);
        // Every editor gets the same callback, so closing from either editor runs the same close
        // path. This must run after init() and before cleanUp(), which nulls these fields.
        this.textCodeEditor.setCloseCallback(closeCallback);
        this.sqlCodeEditor.setCloseCallback(closeCallback);

    }

    /**
     * Returns the this.anchorPane of the view
     * @return this.anchorPane
     */
    public AnchorPane getAnchorPane() {
        // This returns null once cleanUp() has run.
        return anchorPane;
    }
}
