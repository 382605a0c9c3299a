package de.galvevel.workbench.gui.controls.dialog.editor;

import javafx.scene.control.MenuItem;

/**
 * An action in the context menu of a {@link CodeEditor}. The actions are listed after the editing commands, sorted
 * by their order key.
 */
public abstract class EditorAction {

    private final CodeEditor codeEditor;
    private final String label;
    private final String order;

    /**
     * @param codeEditor the editor the action works on
     * @param label      the menu text
     * @param order      the key by which the actions are sorted in the context menu
     */
    protected EditorAction(CodeEditor codeEditor, String label, String order) {
        this.codeEditor = codeEditor;
        this.label = label;
        this.order = order == null ? "" : order;
    }

    /**
     * Runs the action on the editor.
     */
    public abstract void run();

    /**
     * @return the menu text
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the key by which the actions are sorted in the context menu
     */
    public String getOrder() {
        return order;
    }

    protected CodeEditor getCodeEditor() {
        return codeEditor;
    }

    /**
     * @return a new context menu item that runs the action
     */
    protected MenuItem createMenuItem() {
        MenuItem item = new MenuItem(label);
        item.setOnAction(event -> run());
        return item;
    }
}
