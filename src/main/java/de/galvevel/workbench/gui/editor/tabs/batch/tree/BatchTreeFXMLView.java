/*
 * Loads tree.fxml, then immediately initialises its BatchTreeCTL presenter with the given holder
 * and edit-mode binding.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.tree;

import de.galvevel.workbench.gui.frame.FXMLView;

import javafx.beans.binding.BooleanBinding;

public class BatchTreeFXMLView extends FXMLView<BatchTreeCTL> {
    public BatchTreeFXMLView(TreeHolder treeHolder, BooleanBinding editMode) {
        super("tree.fxml");
        getPresenter().init(treeHolder, editMode);
    }
}
