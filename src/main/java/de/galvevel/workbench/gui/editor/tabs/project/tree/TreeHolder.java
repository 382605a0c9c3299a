/*
 * Contract for a tree tied to a controller: buildTree fills the given view, and saveSelectedItems
 * writes the choices back.
 */
package de.galvevel.workbench.gui.editor.tabs.project.tree;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;

import javafx.scene.control.TreeView;

public interface TreeHolder {
    TreeView<ProjectTreeItem> buildTree(TreeView<ProjectTreeItem> treeView);
    void saveSelectedItems();

    BaseCTL getBaseCTL();
}
