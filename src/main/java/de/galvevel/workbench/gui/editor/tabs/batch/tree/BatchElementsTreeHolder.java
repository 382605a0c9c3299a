package de.galvevel.workbench.gui.editor.tabs.batch.tree;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element.BatchElement;
import de.galvevel.workbench.gui.editor.tabs.batch.BatchContentCTL;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.BatchElementsRootItem;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.BatchItemCheckBox;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.BatchTreeItem;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.EntityToBatchElement;
import de.galvevel.workbench.log.LogUtilities;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

/**
 * Holder for a tree of {@link de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element.BatchElement batch elements}.
 */
public class BatchElementsTreeHolder implements TreeHolder {
    private static final Logger LOGGER = Logger.getLogger(BatchElementsTreeHolder.class.getName());
    private final TransDbModel transDbModel;
    private final TransDbConnection transDbConnection;
    
    private Batch batch;
    
    private TreeView<BatchTreeItem> treeView;
    
    private final BatchContentCTL batchContentCTL;
    
    /**
     * Working copy of the batch's elements, rebuilt as a new list on every refresh.
     */
    private List<BatchElement> selectedObjects;
    
    
    /**
     * The batch must not be null. setBatch does not touch batchContentCTL, so the order of
     * assignment is harmless.
     */
    public BatchElementsTreeHolder(Batch batch, BatchContentCTL batchContentCTL) {
        transDbConnection = batch.getDbConnection();
        transDbModel = BeanProvider.getBean(TransDbModel.class);
        setBatch(batch);
        this.batchContentCTL = batchContentCTL;
    }
    
    @Override
    public TreeView<BatchTreeItem> buildTree(TreeView<BatchTreeItem> treeView) {
        this.treeView = treeView;
        refreshSelectedObjectsFromBatch();
        TreeItem<BatchTreeItem> treeRoot = new BatchElementsRootItem(transDbConnection, this);
        // The root is not expanded here; BatchTreeCTL.init expands it after buildTree.
        treeView.setShowRoot(false);
        treeView.setRoot(treeRoot);
        // Every cell is bound to the view's editable property, so cells follow the edit mode.
        treeView.setCellFactory(getTreeNodeCellFactory(treeView.editableProperty()));
        return treeView;
    }
    
    /**@return current list of selected batch elements; can be empty */
    public List<BatchElement> getSelectedObjects() {
        return selectedObjects;
    }
    
    public Batch getBatch() {
        return batch;
    }
    
    private void setBatch(Batch batch) {
        this.batch = batch;
        refreshSelectedObjectsFromBatch();
    }
    
    private void refreshSelectedObjectsFromBatch() {
        selectedObjects = new LinkedList<>();
        if (batch.getBatchElements() != null) {
            selectedObjects.addAll(batch.getBatchElements());
        }
    }
    
    /**
     * Add explicitly if a batch element has been selected and not already added; remove deselected elements. Refresh the batch
     * elements view afterwards.
     */
    @Override
    public void saveSelectedItems() {
        // The view is refreshed once, after the whole walk, so it shows all inserts and removals
        // together.
        saveChangedElements(treeView.getRoot());
        batchContentCTL.refreshBatchElementsView();
    }
    
    /**
     * Saves a changed element and removes unselected elements.
     * @param treeItem current node
     */
    private void saveChangedElements(TreeItem<BatchTreeItem> treeItem) {
        // Nodes with no value or no entity are skipped, but their children are still visited.
        BatchTreeItem itemValue = treeItem.getValue();
        if (itemValue != null && itemValue.getEntity() != null) {
            final BatchItemCheckBox checkBox = itemValue.getCheckBox();
            // Only dirty boxes are handled. Selected and enabled means insert; deselected means
            // remove, even when disabled. A selected but disabled box does nothing.
            if (checkBox != null && checkBox.isDirty()) {
                if (checkBox.isSelected() && !checkBox.isDisabled()) {
                    try {
                        // get() throws NoSuchElementException if no element corresponds; the catch
                        // below reports it.
                        BatchElement batchElement = searchBatchElement(selectedObjects, treeItem);
                        transDbModel.insertBatchElement(batchElement);
                        // The insert already ran. This check only keeps the batch's in-memory list
                        // free of duplicate entries.
                        boolean alreadyInTable = batch.getBatchElements().stream()
                            .anyMatch(existing -> EntityToBatchElement.areCorresponding(itemValue.getEntity(), existing));
                        if (!alreadyInTable) {
                            batch.getBatchElements().add(batchElement);
                        }
                    } catch (Exception e) {
                        LogUtilities
                            .logSevereExceptionAndShowDialog(LOGGER, "Add batch element", itemValue.getEntity().toString(), e);
                    }
                } else if (!checkBox.isSelected()) {
                    // Removal is handed to the controller with the tree item value, not the batch
                    // element.
                    batchContentCTL.removeItem(itemValue);
                }
            }
        }
        for (TreeItem<BatchTreeItem> e : treeItem.getChildren()) {
            saveChangedElements(e);
        }
    }
    
    /**
     * Reset list of selected objects by deselecting newly selected objects and reloading from batch object. Reset dirty indicator
     * afterwards.
     */
    @Override
    public void clearSelectedItems() {
        deselectNewlySelected(treeView.getRoot());
        refreshSelectedObjectsFromBatch();
        batchContentCTL.setDirty(false);
    }
    
    /**@return {@link BatchContentCTL} assigned to this tree holder */
    @Override
    public BaseCTL getBaseCTL() {
        return this.batchContentCTL;
    }
    
    /**
     * Deselect all dirty !disabled checkboxes in whole tree and remove their dirty listeners.
     * @param elt current node
     */
    private void deselectNewlySelected(TreeItem<BatchTreeItem> elt) {
        // A null value stops the walk, so children of such a node are not visited.
        final BatchTreeItem value = elt.getValue();
        if (value == null) {
            return;
        }
        BatchItemCheckBox checkBox = value.getCheckBox();
        if (checkBox != null && checkBox.isDirty()) {
            // The listener is removed from every dirty box, disabled ones included, but only
            // enabled boxes are unchecked.
            checkBox.removeDirtyListener();
            if (!checkBox.isDisabled()) {
                checkBox.setSelectedSilently(false);
            }
        }
        for (TreeItem<BatchTreeItem> e : elt.getChildren()) {
            deselectNewlySelected(e);
        }
    }
    
    /**
     * Deselects a deleted batch element in treeview.
     * @param deletedBatchElement element to deselect
     */
    public void unselectDeletedElement(final BatchElement deletedBatchElement) {
        // Matches by identity, or by equal element id plus equal type (two null types count as
        // equal). This runs first so the list is updated even without a tree.
        selectedObjects.removeIf(be -> be == deletedBatchElement
            || be.getElementId() == deletedBatchElement.getElementId() && Objects.equals(be.getElementType(), deletedBatchElement.getElementType()));
        // The tree may not be built yet or not shown; in that case only the list is updated.
        if (treeView == null || treeView.getRoot() == null || treeView.getScene() == null) {
            return;
        }
        
        TreeItem<BatchTreeItem> correspondingTreeItem = searchTreeItem(treeView.getRoot(), deletedBatchElement);
        if (correspondingTreeItem != null) {
            BatchItemCheckBox checkBox = correspondingTreeItem.getValue().getCheckBox();
            if (checkBox != null) {
                checkBox.setSelectedSilently(false);
            }
        }
    }
    
    /**
     * Search recursively for item corresponding to given be.
     * @param item start node for current recursion
     * @param be object to be corresponding to
     * @return this tree item or {@code null}
     */
    private TreeItem<BatchTreeItem> searchTreeItem(TreeItem<BatchTreeItem> item, BatchElement be) {
        // The null checks let this search run over roots or nodes that have no value.
        if (item == null || item.getValue() == null) {
            return null;
        }
        if (EntityToBatchElement.areCorresponding(item.getValue().getEntity(), be)) {
            return item;
        }
        for (TreeItem<BatchTreeItem> child : item.getChildren()) {
            TreeItem<BatchTreeItem> result = searchTreeItem(child, be);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
    
    /**
     * Search in a list of existing batch elements for the element corresponding to this item.
     * @param batchElements list containing all existing batch elements
     * @param item current tree item
     * @return corresponding object
     */
    private BatchElement searchBatchElement(List<BatchElement> batchElements, TreeItem<BatchTreeItem> item) {
        // get() throws NoSuchElementException when nothing corresponds.
        return batchElements.stream().filter(be -> EntityToBatchElement.areCorresponding(item.getValue().getEntity(), be)).findFirst().get();
    }
    
    
    public BatchContentCTL getBatchContentCTL() {
        return batchContentCTL;
    }
    
    private Callback<TreeView<BatchTreeItem>, TreeCell<BatchTreeItem>> getTreeNodeCellFactory(BooleanProperty editableProperty) {
        // Each call creates a new cell, and all cells are bound to the same editable property.
        return view -> new TreeNodeCell(editableProperty);
    }
}
