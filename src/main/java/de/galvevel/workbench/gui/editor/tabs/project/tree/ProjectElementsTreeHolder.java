/*
 * Keeps the project's chosen elements in an id-keyed map and links that map to a tree view of the
 * connection's elements. The map is seeded from the controller's project rows, ordered by previous
 * id. buildTree must run first, because saving, unselecting, refreshing and cleaning all use the
 * view it stores. saveSelectedItems merges every enabled check box into the map and hands the
 * resulting list back to the controller, and refreshTree rebuilds the tree from the model while
 * keeping expanded folders open.
 */
package de.galvevel.workbench.gui.editor.tabs.project.tree;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.project.ProjectContentCTL;
import de.galvevel.workbench.gui.editor.tabs.project.ProjectElementTableItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

/**
 * Holder of the tree view for the project elements.
 */
public class ProjectElementsTreeHolder implements TreeHolder {

    private static final Logger LOGGER = Logger.getLogger(ProjectElementsTreeHolder.class.getName());

    private final TransDbConnection transDbConnection;
    private final ProjectContentCTL projectContentCTL;
    private TreeView<ProjectTreeItem> treeView;
    /**
     * Insertion order is the chain order: the last entry is the one a newly checked element is
     * linked to as its previous element. Putting an existing id replaces the row but keeps its
     * place.
     */
    private final Map<Long, ProjectElementTableItem> selectedElements;
    /**
     * Read by the root item while it builds, so a change shows only after the next buildTree or
     * refreshTree.
     */
    private boolean hidingDeleted = true;

    public ProjectElementsTreeHolder(ProjectContentCTL projectContentCTL) {
        this.projectContentCTL = projectContentCTL;
        this.transDbConnection = (TransDbConnection) projectContentCTL.getProjectEntity().getDbConnection();

        selectedElements = new LinkedHashMap<>();

        List<ProjectElementTableItem> projectElements = projectContentCTL.getProjectElements();
        if (projectElements != null && !projectElements.isEmpty()) {
            // Rows are put in previous-id order, so the map's order matches the saved chain before
            // any new element is appended.
            List<ProjectElementTableItem> sorted = projectContentCTL.sortByPreviousId(projectElements);
            for (ProjectElementTableItem projectElementTableItem : sorted) {
                selectedElements.put(projectElementTableItem.getElementId(), projectElementTableItem);
            }
        }
    }

    @Override
    public TreeView<ProjectTreeItem> buildTree(TreeView<ProjectTreeItem> treeView) {
        this.treeView = treeView;
        // The root item loads the tree in its constructor, so the map must be filled before this
        // line; hiding the root makes the top folder's children the first visible level.
        TreeItem<ProjectTreeItem> treeRoot = new ProjectElementsRootItem(transDbConnection, this);
        treeView.setShowRoot(false);
        treeView.setRoot(treeRoot);
        treeView.setCellFactory(getTreeNodeCellFactory());
        return treeView;
    }

    public List<ProjectElementTableItem> getSelectedElements() {
        // Returns a copy, so check boxes built from it keep the selection they saw when they were
        // created.
        return new ArrayList<>(selectedElements.values());
    }

    public boolean isHidingDeleted() {
        return hidingDeleted;
    }

    public void setHidingDeleted( boolean hidingDeleted) {
        this.hidingDeleted = hidingDeleted;
    }

    @Override
    public void saveSelectedItems() {
        saveAndDisableSelectedElements(treeView.getRoot());
        // set the project elements
        projectContentCTL.setProjectElements(getSelectedElements());
    }

    private void saveAndDisableSelectedElements(TreeItem<ProjectTreeItem> treeItem) {
        ProjectTreeItem itemValue = treeItem.getValue();
        if (itemValue != null) {
            ElementItemCheckBox checkBox = itemValue.getCheckBox();
            // Disabled boxes belong to rows that were already saved; skipping them keeps those
            // rows' place and previous id in the map.
            if (checkBox != null && !checkBox.isDisabled()) {
                ProjectElementTableItem element = itemValue.createProjectElement();
                if (checkBox.isSelected()) {
                    if (element != null && !selectedElements.containsKey(element.getElementId())) {
                        // set correct previous identifier
                        if (element.getPreviousElementId() == 0 && !selectedElements.isEmpty()) {
                            List<ProjectElementTableItem> values = new ArrayList<>(selectedElements.values());
                            ProjectElementTableItem lastItem = values.get(values.size() - 1);
                            element.setPreviousElementId(lastItem.getElementId());
                        }
                        selectedElements.put(element.getElementId(), element);
                    }
                } else {
                    // An enabled box that is not checked drops its id, which also covers a row
                    // that was checked and then unchecked before saving.
                    selectedElements.remove(element.getElementId());
                }
            }
            for (TreeItem<ProjectTreeItem> child : treeItem.getChildren()) {
                saveAndDisableSelectedElements(child);
            }
        }
    }

    public void unselectDeletedElement(ProjectElementTableItem deletedElement) {
        // The map entry is removed even when no tree item matches, for example when deleted
        // elements are hidden and the row's item was never built.
        TreeItem<ProjectTreeItem> correspondingTreeItem = searchTreeItem(deletedElement);
        if (correspondingTreeItem != null) {
            CheckBox checkBox = correspondingTreeItem.getValue().getCheckBox();
            checkBox.setSelected(false);
        }
        selectedElements.remove(deletedElement.getElementId());
    }

    private TreeItem<ProjectTreeItem> searchTreeItem(ProjectElementTableItem element) {
        return searchTreeItem(treeView.getRoot(), element);
    }

    /**
     * Depth-first, parent before children, returning the first item whose value matches by type
     * and id; folders never match, so only leaves are returned.
     */
    private TreeItem<ProjectTreeItem> searchTreeItem(TreeItem<ProjectTreeItem> item, ProjectElementTableItem element) {
        // defensive null check
        if (item == null || item.getValue() == null) {
            return null;
        }
        // compare the entity id and type
        if (item.getValue().matchesElement(element)) {
            return item;
        }
        for (TreeItem<ProjectTreeItem> child : item.getChildren()) {
            TreeItem<ProjectTreeItem> result = searchTreeItem(child, element);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public BaseCTL getBaseCTL() {
        return projectContentCTL;
    }

    public ProjectContentCTL getProjectContentCTL() {
        return projectContentCTL;
    }

    /**
     * @return the cell factory for the tree view.
     */
    private Callback<TreeView<ProjectTreeItem>, TreeCell<ProjectTreeItem>> getTreeNodeCellFactory() {
        return view -> new ProjectElementsTreeNodeCell(projectContentCTL);
    }

    /**
     * Rebuilds the tree view to reflect changes in the content tree.
     * Preserves the expanded state of all tree items based on their element IDs.
     */
    public void refreshTree() {
        if (treeView != null) {
            // capture current expanded state
            List<Long> expandedIds = new ArrayList<>();
            collectExpandedIds(treeView.getRoot(), expandedIds);

            // A new root item reloads everything from the model, which picks up added or deleted
            // entities and the current hiding flag.
            TreeItem<ProjectTreeItem> newRoot = new ProjectElementsRootItem(transDbConnection, this);
            treeView.setShowRoot(false);
            treeView.setRoot(newRoot);

            // restore expanded state
            restoreExpandedState(newRoot, expandedIds);

            treeView.refresh();
        }
    }

    /**
     * Collects the element IDs of all currently expanded tree items.
     *
     * @param item the tree item to check
     * @param expandedIds the list to add expanded IDs to
     */
    private void collectExpandedIds(TreeItem<ProjectTreeItem> item, List<Long> expandedIds) {
        // Descends only into expanded items, so an expanded folder inside a collapsed one is not
        // recorded and comes back collapsed.
        if (item != null && item.isExpanded()) {
            ProjectTreeItem value = item.getValue();
            if (value != null && value.getEntity() != null) {
                expandedIds.add(value.getEntity().getId());
            }
            for (TreeItem<ProjectTreeItem> child : item.getChildren()) {
                collectExpandedIds(child, expandedIds);
            }
        }
    }

    /**
     * Restores the expanded state of tree items based on previously captured IDs.
     *
     * @param item the tree item to check and restore
     * @param expandedIds the list of IDs that were previously expanded
     */
    private void restoreExpandedState(TreeItem<ProjectTreeItem> item, List<Long> expandedIds) {
        if (item != null) {
            ProjectTreeItem value = item.getValue();
            // Items are matched by entity id alone and every new item is visited, so a folder that
            // moved keeps its expanded state.
            if (value != null && value.getEntity() != null && expandedIds.contains(value.getEntity().getId())) {
                item.setExpanded(true);
            }
            for (TreeItem<ProjectTreeItem> child : item.getChildren()) {
                restoreExpandedState(child, expandedIds);
            }
        }
    }

    /**
     * Cleans up the tree view and removes all data.
     */
    public void clean() {
        LOGGER.log(Level.FINE, "Cleaning project elements tree holder");
        // Requires buildTree to have run, since treeView is used here without a null check.
        treeView.setRoot(null);
        this.selectedElements.clear();
    }
}
