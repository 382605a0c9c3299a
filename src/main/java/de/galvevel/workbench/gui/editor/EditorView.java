/*
 * Loads editor.fxml as a view whose controller type is EditorCTL.
 */
package de.galvevel.workbench.gui.editor;

import de.galvevel.workbench.gui.frame.FXMLView;

public class EditorView extends FXMLView<EditorCTL>
{
    public EditorView()
    {
        super("editor.fxml");
    }
}
