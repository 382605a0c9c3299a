/*
 * Backs the editable documentation text area in a dialog. `init` sets authorisation to a constant
 * true, binds editability to the caller's flag, loads the text, moves the caret to its end and
 * passes the edited text to `DocDialog.saveDoc` on save or OK.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.docdialog;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;

import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller to show an editable documentation text.
 */
@Component
@Scope("prototype")
public class DocCTL extends BaseCTL {

    // STATIC DATA

    /**
     * The logger used for log output within this class
     */
    private final static Logger LOGGER
            = Logger.getLogger(DocCTL.class.getName());

    // INSTANCE DATA

    @FXML
    private TextArea textArea;

    // CONSTRUCTORS

    public DocCTL() {
        LOGGER.config("Constructor called");
    }

    // PUBLIC METHODS

    public void init(final DocDialog docDialog, final BooleanProperty editableProperty, final String documentation) {
        authProperty().bind(new SimpleBooleanProperty(true));
        editableProperty().bind(editableProperty);

        registerInput(textArea, false);
        textArea.setText(documentation);
        // Clears the dirty flag after the initial text is set, so the loaded documentation alone
        // is not counted as a change.
        setDirty(false);
        // Focus and caret are deferred to a later pulse; the caret index equals the text length,
        // so for "abc" it lands at 3, after the last character.
        Platform.runLater(() -> {
            textArea.requestFocus();
            textArea.positionCaret(documentation.length());
        });

        // The text is read when save or OK fires, not at init, so it carries the user's edits.
        setOnSaveOrOK(() -> docDialog.saveDoc(textArea.getText()));
    }

}
