/*
 * Tree-element model of a folder of a fixed FolderType. It carries an optional attribute type and
 * value, an icon id and a deletable flag. The folder name is mirrored into its own property
 * through a binding. visit resolves the folder's ancestor path from the tree service, expands the
 * editor tree to its parent and hands the folder's item to a visitor.
 */
package de.galvevel.workbench.gui.editor.tree.item.artifact.model;

import de.datasqill.entity.tree.FolderAttributeType;
import de.datasqill.entity.tree.FolderType;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.rest.TreeServiceClient;

import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FolderEntity extends TreeElementEntity {

    private static final Logger LOGGER = Logger.getLogger(FolderEntity.class.getName());

    private final StringProperty artifactFolderNameProperty = new SimpleStringProperty();
    private final StringProperty folderAttributeValue = new SimpleStringProperty();
    private Long iconId;
    private boolean deletable;
    /**
     * Fixed at construction. It also selects which folder hierarchy visit queries.
     */
    private final FolderType folderType;
    private FolderAttributeType folderAttributeType;

    public FolderEntity(FolderType folderType) {
        this.folderType = folderType;
        // Bound to the inherited name, so getArtifactFolderName always follows the name and the
        // property cannot be set directly.
        artifactFolderNameProperty.bind(nameProperty());
    }

    public String getArtifactFolderName() {
        return artifactFolderNameProperty.get();
    }

    /**
     * Returns false both when the children list is null and when it is empty.
     */
    public boolean hasChildren() {
        return getChildren()!=null && !getChildren().isEmpty();
    }

    public FolderAttributeType getFolderAttributeType() {
        return folderAttributeType;
    }

    public void setFolderAttributeType(FolderAttributeType folderAttributeType) {
        this.folderAttributeType = folderAttributeType;
    }

    public StringProperty folderAttributeValueProperty() {
        return folderAttributeValue;
    }

    public String getFolderAttributeValue() {
        return folderAttributeValue.getValue();
    }

    public void setFolderAttributeValue(String folderAttributeValue) {
        this.folderAttributeValue.set(folderAttributeValue);
    }

    @Override
    public Long getIconId() {
        return iconId;
    }

    @Override
    public void setIconId(Long iconId) {
        this.iconId = iconId;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public FolderType getFolderType() {
        return folderType;
    }

    @Override
    public void visit(Consumer<EditorTreeItem> visitor) {
        DbConnection dbConnection = getDbConnection();
        ConnectionItem connectionItem = TreeNavigation.getConnectionItem(dbConnection);
        if (connectionItem != null) {
            TreeServiceClient treeServiceClient = BeanProvider.getBean(TreeServiceClient.class);
            try {
                // Ancestors are resolved from this folder's own id. The last id is then dropped so
                // that loadChildren stops one level above it. For example, [1, 5, 9] becomes [1,
                // 5], and this folder is then searched for among that level's children.
                List<Long> folderHierarchy = treeServiceClient.loadTreeAncestors(getId(), getFolderType().getId(), getDbConnection());
                folderHierarchy.remove(folderHierarchy.size()-1);
                EditorTreeItem parentItem = TreeNavigation.loadChildren(folderHierarchy, connectionItem);
                EditorTreeItem editorTreeItem = TreeNavigation.findItemInFolder(getId(),parentItem);
                // The visitor is called with whatever findItemInFolder returns.
                visitor.accept(editorTreeItem);
            } catch (Exception e) {
                // Failures here are only logged as a warning, without a dialog.
                LOGGER.warning(e.getMessage());
            }
        }
    }
}
