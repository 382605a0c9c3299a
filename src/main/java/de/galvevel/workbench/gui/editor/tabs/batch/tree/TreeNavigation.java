package de.galvevel.workbench.gui.editor.tabs.batch.tree;

import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.BatchTreeItem;
import de.galvevel.workbench.log.LogUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class TreeNavigation {
    private static final Logger LOGGER = Logger.getLogger(TreeNavigation.class.getName());
    private final TreeView<BatchTreeItem> treeView;
    
    
    public TreeNavigation(TreeView<BatchTreeItem> treeView) {
        this.treeView = treeView;
    }
    
    /**
     * Search an item in tree. Open all nodes required.
     * @param searchedItem tree item to find
     */
    public void selectTreeItem(BatchTreeItem searchedItem) throws Exception {
        // The search starts at the first child of the hidden root. With no top-level node, get(0)
        // throws IndexOutOfBoundsException.
        TreeItem<BatchTreeItem> root = treeView.getRoot().getChildren().get(0);
        List<BatchTreeItem> pathItems = findPathItems(searchedItem);
        load(root, pathItems);
        selectItem(root, searchedItem);
    }
    
    /**
     * Loads this node, then recurses into children whose label equals any path label. Matching is
     * by label only, so siblings with equal labels are all loaded. A failure is reported and ends
     * loading of that branch.
     */
    private void load(TreeItem<BatchTreeItem> root, List<BatchTreeItem> pathItems) {
        try {
            root.getValue().load();
            for (BatchTreeItem p : pathItems) {
                root.getChildren().stream().filter(c -> c.getValue().getLabel().equals(p.getLabel())).forEach(c -> load(c, pathItems));
            }
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load batch tree path", e);
        }
    }
    
    /**
     * Collect all parent items of the given item, ordered from top to bottom.
     * @param item tree item whose parents are collected
     * @return parent items of the item
     */
    private List<BatchTreeItem> findPathItems(final BatchTreeItem item) throws Exception {
        // Example: item C under B under A gives [A, B]. The item itself is never included.
        List<BatchTreeItem> pathItems = new ArrayList<>();
        BatchTreeItem currentItem = item;
        while (currentItem != null) {
            currentItem = currentItem.getParentItem();
            if (currentItem != null) {
                pathItems.add(currentItem);
            }
        }
        Collections.reverse(pathItems);
        return pathItems;
    }
    
    /**
     * Search recursively for item to set selected.
     * @param item current tree node
     * @param value search item value
     * @return item found
     */
    private boolean selectItem(TreeItem<BatchTreeItem> item, BatchTreeItem value) {
        // Matching is by label only; the first match in depth-first order is selected.
        String title = value.getLabel();
        BatchTreeItem itemValue = item.getValue();
        if (itemValue == null) {
            return false;
        }
        String itemTitle = itemValue.getLabel();
        if (itemTitle.equals(title)) {
            // item found
            Platform.runLater(() -> {
                item.getParent().setExpanded(true);
                treeView.getSelectionModel().select(item);
                
                int selectedIndex = treeView.getSelectionModel().getSelectedIndex();
                // Keeps up to three rows of context above the selection. Example: index 10 scrolls
                // to row 7. Small indices and -1 (nothing selected) clamp to 0.
                selectedIndex = Math.max(selectedIndex - 3, 0);
                treeView.scrollTo(selectedIndex);
            });
            return true;
        }
        ObservableList<TreeItem<BatchTreeItem>> children = item.getChildren();
        for (TreeItem<BatchTreeItem> child : children) {
            if (selectItem(child, value)) {
                return true;
            }
        }
        return false;
    }
}
