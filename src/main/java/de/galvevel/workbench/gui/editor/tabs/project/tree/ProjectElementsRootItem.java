/*
 * Builds the children of the hidden tree root from a connection's deployable elements, eagerly in
 * the constructor. The model is asked for the tree first, and loading the connection is the
 * fallback. The top folder itself is dropped, and its sorted children become this item's children.
 * Artifacts and sheets become check box items that read the holder's selection, while any other
 * entity is treated as a folder and kept only if something remains under it.
 */
package de.galvevel.workbench.gui.editor.tabs.project.tree;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.project.ProjectElementTableItem;
import de.galvevel.workbench.gui.editor.tree.TreeUtil;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.log.LogUtilities;

import java.util.List;
import java.util.logging.Logger;

import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;

/**
 * Root tree item that loads the deployable elements tree of a connection.
 * Skips empty folders; artifacts and sheets are wrapped in checkbox-bearing ProjectTreeItems.
 */
public class ProjectElementsRootItem extends TreeItem<ProjectTreeItem> {

    private static final Logger LOGGER = Logger.getLogger(ProjectElementsRootItem.class.getName());

    private final TransDbConnection transDbConnection;
    private final ProjectElementsTreeHolder treeHolder;

    public ProjectElementsRootItem(TransDbConnection transDbConnection, ProjectElementsTreeHolder treeHolder) {
        super(new RootProjectTreeItem());
        this.transDbConnection = transDbConnection;
        this.treeHolder = treeHolder;
        // Loading here means each new instance goes to the model; the holder's selection map must
        // already be filled, since each leaf reads it when its check box is created.
        loadTree();
    }

    private void loadTree() {
        try {
            TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);
            TreeElementEntity rootFolder = transDbModel.loadDeployableElementsTree(transDbConnection);
            // With no deployable tree, the connection and its artifacts are loaded and the
            // connection's own folder entity is used; if that is also null, the root stays without
            // children.
            if (rootFolder == null) {
                transDbModel.loadConnection(transDbConnection);
                transDbModel.loadConnectionArtifactsIfSupported(transDbConnection);
                rootFolder = transDbConnection.getFolderEntity();
            }
            if (rootFolder != null) {
                TreeItem<ProjectTreeItem> rootFolderItem = new TreeItem<>(new FolderProjectTreeItem(rootFolder));
                ImageView iconAsImageView = IconService.getIconAsImageView(rootFolder.getIconId(), transDbConnection, 16);
                rootFolderItem.setGraphic(iconAsImageView);
                buildSubTree(rootFolderItem, rootFolder);
                // Only the top level gets the project order comparator; deeper levels keep the
                // entity comparator applied in buildSubTree.
                rootFolderItem.getChildren().sort(TreeUtil.getProjectOrderComparator());
                // The top folder item serves only as a staging parent and is never attached, so
                // its children appear directly under the hidden root.
                for (TreeItem<ProjectTreeItem> child : rootFolderItem.getChildren()) {
                    this.getChildren().add(child);
                }
            }
        }
        catch (Exception e) {
            // Any failure is logged and shown in a dialog instead of thrown, leaving the root with
            // whatever children were added so far.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load project elements tree", e);
        }
    }

    private void buildSubTree(TreeItem<ProjectTreeItem> parentItem, TreeElementEntity parentFolder) {
        List<TreeElementEntity> children = parentFolder.getChildren();
        if (children == null) {
            return;
        }
        // Sorts the entity's own child list in place, so the model's order changes too.
        children.sort(TreeUtil.getTreeElementEntityComparator());
        for (TreeElementEntity treeElementEntity : children) {
            // While the holder hides deleted items, deleted entities are dropped together with
            // their subtrees; the flag is read only during this build, so changing it needs a
            // rebuild.
            if (treeHolder.isHidingDeleted() && treeElementEntity.isDeleted()) {
                continue;
            }
            Long iconId = treeElementEntity.getIconId();
            ImageView iconAsImageView = IconService.getIconAsImageView(iconId, transDbConnection, 16);
            if (treeElementEntity instanceof ArtifactEntity artifactEntity) {
                TreeItem<ProjectTreeItem> artifactItem = new TreeItem<>(new ArtifactProjectTreeItem(artifactEntity, treeHolder));
                artifactItem.setGraphic(iconAsImageView);
                parentItem.getChildren().add(artifactItem);
            } else if (treeElementEntity instanceof Sheet sheet) {
                TreeItem<ProjectTreeItem> sheetItem = new TreeItem<>(new SheetProjectTreeItem(sheet, treeHolder));
                sheetItem.setGraphic(iconAsImageView);
                parentItem.getChildren().add(sheetItem);
            } else {
                // Anything that is not an artifact or a sheet is recursed into as a folder and
                // added only if its subtree kept a child. A folder holding just one empty folder
                // ends up empty and is dropped too, as is a folder whose children were all deleted
                // and hidden.
                TreeItem<ProjectTreeItem> folderItem = new TreeItem<>(new FolderProjectTreeItem(treeElementEntity));
                folderItem.setGraphic(iconAsImageView);
                buildSubTree(folderItem, treeElementEntity);
                if (!folderItem.getChildren().isEmpty()) {
                    parentItem.getChildren().add(folderItem);
                }
            }
        }
    }

    /**
     * Root item stub that serves as the hidden root node of the tree.
     */
    private static class RootProjectTreeItem implements ProjectTreeItem {

        @Override
        public TreeElementEntity getEntity() {
            // The hidden root carries no entity, check box or row, so code that walks the tree
            // checks getEntity() for null before reading an id.
            return null;
        }

        @Override
        public ElementItemCheckBox getCheckBox() {
            return null;
        }

        @Override
        public ProjectElementTableItem createProjectElement() {
            return null;
        }

        @Override
        public boolean matchesElement(ProjectElementTableItem element) {
            return false;
        }

        @Override
        public Long getIconId() {
            return 0L;
        }

        @Override
        public String toString() {
            return "Root";
        }
    }

    /**
     * Folder tree item stub without a check box.
     */
    private static class FolderProjectTreeItem implements ProjectTreeItem {

        private final TreeElementEntity treeElementEntity;
        private final ElementItemCheckBox checkBox;

        public FolderProjectTreeItem(TreeElementEntity treeElementEntity) {
            this.treeElementEntity = treeElementEntity;
            this.checkBox = null; // folder != transfer element -> no check box
        }

        @Override
        public TreeElementEntity getEntity() {
            return treeElementEntity;
        }

        @Override
        public ElementItemCheckBox getCheckBox() {
            return checkBox;
        }

        @Override
        public ProjectElementTableItem createProjectElement() {
            // Folders never become project rows, and since matchesElement is false for them,
            // searches for a row pass through them to their children.
            return null;
        }

        @Override
        public boolean matchesElement(ProjectElementTableItem element) {
            return false;
        }

        @Override
        public Long getIconId() {
            return treeElementEntity.getIconId();
        }

        @Override
        public String toString() {
            return treeElementEntity.getName();
        }
    }
}
