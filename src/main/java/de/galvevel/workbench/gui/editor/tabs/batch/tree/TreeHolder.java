package de.galvevel.workbench.gui.editor.tabs.batch.tree;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.BatchTreeItem;

import javafx.scene.control.TreeView;

/**
 * buildTree must run before the other methods, because they walk the tree given there. save and
 * clear are wired to save/OK and cancel/close.
 */
public interface TreeHolder {
    /**
     * Fill tree with content.
     * @param treeView parent {@link TreeView treeView}
     * @return the filled instance of {@link TreeView}
     */
    TreeView<BatchTreeItem> buildTree(TreeView<BatchTreeItem> treeView);
    
    /**
     * The content of the tree can be selected. This callback stores the actual selection.
     */
    void saveSelectedItems();
    
    /**
     * Reset tree to initial selected items and delete all changes.
     */
    void clearSelectedItems();
    
    BaseCTL getBaseCTL();
}
