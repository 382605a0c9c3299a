package de.galvevel.workbench.gui.controls.dialog.editor;

import de.galvevel.workbench.gui.controls.sqlarea.SqlArea;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;

/**
 * Switches the word wrap of a {@link CodeEditor} on and off (a check item in the context menu).
 */
public class WordWrapAction extends EditorAction {

    private static final String LABEL = "Word Wrap";

    /**
     * @param codeEditor the editor
     * @param order      the key by which the action is sorted in the context menu
     */
    public WordWrapAction(CodeEditor codeEditor, String order) {
        super(codeEditor, LABEL, order);
    }

    @Override
    public void run() {
        SqlArea area = getCodeEditor().area();
        area.setWrapText(!area.isWrapText());
    }

    @Override
    protected MenuItem createMenuItem() {
        CheckMenuItem item = new CheckMenuItem(getLabel());
        item.selectedProperty().bindBidirectional(getCodeEditor().area().wrapTextProperty());
        return item;
    }
}
