package de.galvevel.workbench.gui.editor.tabs.batch.tree;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.dependency.BatchDependency;
import de.galvevel.workbench.gui.editor.tabs.batch.BatchContentCTL;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.BatchDependenciesRootItem;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.BatchItemCheckBox;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.BatchToBatchDependency;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.BatchTreeItem;
import de.galvevel.workbench.log.LogUtilities;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javafx.scene.Scene;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

/**
 * Holder for a tree of {@link BatchDependency batch dependencies}.
 */
public class BatchDependenciesTreeHolder implements TreeHolder {
    private static final Logger LOGGER = Logger.getLogger(BatchDependenciesTreeHolder.class.getName());
    private final TransDbModel transDbModel;
    private final TransDbConnection transDbConnection;
    
    private Batch batch;
    
    private TreeView<BatchTreeItem> treeView;
    
    private final BatchContentCTL batchContentCTL;
    
    /**
     * Working copy of the batch's dependencies. It is replaced by a new list on every refresh, so
     * unsaved additions are dropped then.
     */
    private List<BatchDependency> selectedObjects;
    
    
    /**
     * The batch must not be null. setBatch does not use batchContentCTL, so assigning the
     * controller after it is harmless.
     */
    public BatchDependenciesTreeHolder(Batch batch, BatchContentCTL batchContentCTL) {
        transDbConnection = batch.getDbConnection();
        transDbModel = BeanProvider.getBean(TransDbModel.class);
        setBatch(batch);
        this.batchContentCTL = batchContentCTL;
    }
    
    @Override
    public TreeView<BatchTreeItem> buildTree(TreeView<BatchTreeItem> treeView) {
        this.treeView = treeView;
        // Refreshed again so the list matches the batch when the tree is built, not when this
        // holder was constructed.
        refreshSelectedObjectsFromBatch();
        TreeItem<BatchTreeItem> treeRoot = new BatchDependenciesRootItem(transDbConnection, this);
        treeRoot.setExpanded(true);
        // The root stays hidden, so its children appear as the top-level rows.
        treeView.setShowRoot(false);
        treeView.setRoot(treeRoot);
        treeView.setCellFactory(getTreeNodeCellFactory());
        return treeView;
    }
    
    /**
     * These are plain display cells: no editable binding and no double-click filter, unlike the
     * elements tree.
     */
    private Callback<TreeView<BatchTreeItem>, TreeCell<BatchTreeItem>> getTreeNodeCellFactory() {
        return view -> new TreeNodeCell();
    }
    
    /**@return current list of selected batch dependencies; can be empty */
    public List<BatchDependency> getSelectedObjects() {
        return selectedObjects;
    }
    
    public Batch getBatch() {
        return batch;
    }
    
    private void setBatch(Batch batch) {
        this.batch = batch;
        refreshSelectedObjectsFromBatch();
    }
    
    /**
     * A new list is created each time, so a list handed out earlier by getSelectedObjects no
     * longer follows later changes. If the batch has no dependencies (null), the list is empty.
     */
    private void refreshSelectedObjectsFromBatch() {
        selectedObjects = new LinkedList<>();
        if (batch.getBatchDependencies() != null) {
            selectedObjects.addAll(batch.getBatchDependencies());
        }
    }
    
    /**
     * Add explicitly if a batch dependency has been selected and not already added.
     */
    @Override
    public void saveSelectedItems() {
        saveAndDisableSelectedElements(treeView.getRoot());
    }
    
    /**
     * Depth-first walk over the whole tree. A node is stored only when its checkbox is selected,
     * dirty and enabled. Deselected boxes are not removed here. Children are visited even if the
     * node itself has no entity.
     */
    private void saveAndDisableSelectedElements(TreeItem<BatchTreeItem> elt) {
        if (elt != null && elt.getValue() != null && elt.getValue().getEntity() != null) {
            BatchItemCheckBox checkBox = elt.getValue().getCheckBox();
            if (checkBox != null && checkBox.isSelected() && checkBox.isDirty() && !checkBox.isDisabled()) {
                try {
                    // If no entry in selectedObjects corresponds, get() throws
                    // NoSuchElementException; the catch below reports it.
                    BatchDependency batchDependency = searchBatchDependencies(selectedObjects, elt);
                    // The insert runs in every case. The following check only keeps the batch's
                    // in-memory list free of duplicate entries.
                    transDbModel.insertBatchDependency(batchDependency);
                    boolean alreadyInTable = batch.getBatchDependencies().stream()
                        .anyMatch(existing -> BatchToBatchDependency.areCorresponding(elt.getValue().getEntity(), existing));
                    if (!alreadyInTable) {
                        batch.getBatchDependencies().add(batchDependency);
                    }
                } catch (Exception e) {
                    // A failure on one node is reported and the walk still goes on to its children
                    // and the remaining siblings.
                    LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Add batch dependency", elt.getValue().getEntity().toString(), e);
                }
            }
        }
        if (elt != null) {
            for (TreeItem<BatchTreeItem> e : elt.getChildren()) {
                saveAndDisableSelectedElements(e);
            }
        }
    }
    
    /**
     * Reset list of selected objects by deselecting newly selected objects and reloading from batch object. Reset dirty indicator
     * afterwards.
     */
    @Override
    public void clearSelectedItems() {
        // The UI is unchecked first and then the list is rebuilt from the batch, so both end up at
        // the stored state.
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
     * Deselect recursively !disabled checkboxes on this node and any node below.
     * @param elt current node
     */
    private void deselectNewlySelected(TreeItem<BatchTreeItem> elt) {
        // Every node, including the root, must have a non-null value here. Every enabled box is
        // cleared, dirty or not; disabled boxes keep their state.
        BatchItemCheckBox checkBox = elt.getValue().getCheckBox();
        if (checkBox != null && !checkBox.isDisabled()) {
            checkBox.setSelectedSilently(false);
        }
        for (TreeItem<BatchTreeItem> e : elt.getChildren()) {
            deselectNewlySelected(e);
        }
    }
    
    /**
     * Deselects a deleted batch dependency in treeview.
     * @param deletedBatchDependency element to deselect
     */
    public void unselectDeletedElt(final BatchDependency deletedBatchDependency) {
        // buildTree must have run first, otherwise treeView is null.
        TreeItem<BatchTreeItem> correspondingTreeItem = searchTreeItem(treeView.getRoot(), deletedBatchDependency);
        if (correspondingTreeItem != null) {
            BatchItemCheckBox checkBox = correspondingTreeItem.getValue().getCheckBox();
            if (checkBox != null) {
                checkBox.setSelectedSilently(false);
            }
        }
        // The entry is removed by equals, even when no tree item matched.
        selectedObjects.remove(deletedBatchDependency);
    }
    
    /**
     * Search recursively for item corresponding to given bd.
     * @param item start node for current recursion
     * @param bd object to be corresponding to
     * @return this tree item or {@code null}
     */
    private TreeItem<BatchTreeItem> searchTreeItem(TreeItem<BatchTreeItem> item, BatchDependency bd) {
        // Depth-first search; the first corresponding item wins.
        if (BatchToBatchDependency.areCorresponding(item.getValue().getEntity(), bd)) {
            return item;
        }
        for (TreeItem<BatchTreeItem> child : item.getChildren()) {
            TreeItem<BatchTreeItem> result = searchTreeItem(child, bd);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
    
    /**
     * Search in a list of existing batch dependencies for the dependency corresponding to this item.
     * @param batchDep list containing all existing batch dependencies
     * @param item current tree item
     * @return corresponding {@link BatchDependency} object
     */
    private BatchDependency searchBatchDependencies(List<BatchDependency> batchDep, TreeItem<BatchTreeItem> item) {
        // get() throws NoSuchElementException when nothing corresponds.
        return batchDep.stream().filter(bd -> BatchToBatchDependency.areCorresponding(item.getValue().getEntity(), bd)).findFirst().get();
    }
    
    
    public BatchContentCTL getBatchContentCTL() {
        return batchContentCTL;
    }
    
    /**
     * Get scene of treeView.
     * @return scene
     */
    public Scene getScene() {
        // Null until the tree view has been added to a scene.
        return treeView.getScene();
    }
}
