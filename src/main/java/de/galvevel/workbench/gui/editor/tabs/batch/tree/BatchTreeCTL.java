/*
 * Presenter for a selectable batch tree: init binds edit state to the given binding, has the
 * TreeHolder fill the injected TreeView, and routes save/OK to saveSelectedItems and cancel/close
 * to clearSelectedItems. search relies on the TreeNavigation built at the end of init, so init
 * must run first.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.tree;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.BatchTreeItem;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TreeView;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class BatchTreeCTL extends BaseCTL {
    @FXML
    TreeView<BatchTreeItem> tree;
    
    private TreeNavigation treeNavigation;
    
    public void init(TreeHolder treeHolder, BooleanBinding editMode) {
        authProperty().bind(new SimpleBooleanProperty(true));
        editableProperty().bind(editMode);
        treeHolder.buildTree(tree);
        setOnSaveOrOK(treeHolder::saveSelectedItems);
        setOnCancelOrClose(treeHolder::clearSelectedItems);
        // buildTree sets the root, so this relies on it having run just above.
        tree.getRoot().setExpanded(true);
        tree.setPrefHeight(600);
        treeNavigation = new TreeNavigation(tree);
    }
    
    public void setTree(TreeView<BatchTreeItem> treeView) {
        tree = treeView;
    }
    
    /**
     * Search an item in tree. Open all nodes required.
     * @param batchTreeItem tree item to find
     */
    public void search(BatchTreeItem batchTreeItem) throws Exception {
        treeNavigation.selectTreeItem(batchTreeItem);
    }
}
