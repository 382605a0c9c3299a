/*
 * Loads the markdown preview from markdownwebview.fxml with MarkdownWebviewCTL as its controller.
 */
package de.galvevel.workbench.gui.controls.dialog.markdown;

import de.galvevel.workbench.gui.frame.FXMLView;

public class MarkdownWebviewView extends FXMLView<MarkdownWebviewCTL> {

    public MarkdownWebviewView() {
        super("markdownwebview.fxml");
    }

}
