package de.galvevel.workbench.gui.controls.dialog.editor;

import de.galvevel.workbench.gui.controls.sqlarea.SqlArea;
import de.galvevel.workbench.gui.util.Formatter;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.scene.control.MenuItem;

/**
 * Formats the selected text of a {@link CodeEditor}, or all of its text if nothing is selected, with a formatter
 * (e.g. the SQL formatter of the domain). Only available while the editor is editable.
 */
public class FormatEditorAction extends EditorAction {

    private static final Logger LOGGER = Logger.getLogger(FormatEditorAction.class.getName());
    private static final String ORDER = "1";

    private final Formatter formatter;

    /**
     * @param codeEditor the editor
     * @param formatter  the formatter; its label is the menu text
     */
    public FormatEditorAction(CodeEditor codeEditor, Formatter formatter) {
        super(codeEditor, formatter.getLabel(), ORDER);
        this.formatter = formatter;
    }

    @Override
    public void run() {
        SqlArea area = getCodeEditor().area();
        if (!area.isEditable()) {
            return;
        }
        try {
            if (area.getSelection().getLength() > 0) {
                area.replaceSelection(formatter.format(area.getSelectedText()));
            } else {
                int caret = area.getCaretPosition();
                area.replaceText(formatter.format(area.getText()));
                area.moveTo(Math.min(caret, area.getLength()));
            }
        } catch (RuntimeException e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Format code", formatter.getLabel(), e);
        }
    }

    @Override
    protected MenuItem createMenuItem() {
        MenuItem item = super.createMenuItem();
        item.disableProperty().bind(getCodeEditor().area().editableProperty().not());
        return item;
    }
}
