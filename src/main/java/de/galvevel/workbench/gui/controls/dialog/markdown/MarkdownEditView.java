/*
 * Loads the markdown editing view from markdownedit.fxml and at once passes the document dialog,
 * text property and read-only flag to its controller's init.
 */
package de.galvevel.workbench.gui.controls.dialog.markdown;

import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.frame.FXMLView;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.StringProperty;

public class MarkdownEditView extends FXMLView<MarkdownCTL> {

    public MarkdownEditView(DocDialog docDialog, StringProperty markdownText, BooleanExpression readOnly) {
        super("markdownedit.fxml");
        this.getPresenter().init(docDialog, markdownText, readOnly);
    }

}
