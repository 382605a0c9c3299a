/*
 * Tree-element model of an artifact. It keeps type, description, content and sort order in JavaFX
 * properties so that controls can bind to them. Two constructors copy state from an Artifact or
 * from another tree element. visit walks the editor tree down to the matching item. Equality adds
 * the element id to the superclass check.
 */
package de.galvevel.workbench.gui.editor.tree.item.artifact.model;

import de.datasqill.entity.artifact.TreeElementType;
import de.datasqill.entity.tree.FolderType;
import de.datasqill.entity.tree.artifact.Artifact;
import de.datasqill.entity.tree.artifact.ArtifactContent;
import de.datasqill.entity.tree.artifact.ArtifactType;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.rest.TreeServiceClient;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ArtifactEntity extends TreeElementEntity {

    private static final Logger LOGGER = Logger.getLogger(ArtifactEntity.class.getName());


    private final ObjectProperty<ArtifactType> artifactTypeProperty = new SimpleObjectProperty();
    private final StringProperty artifactDescProperty = new SimpleStringProperty();
    private final ObjectProperty<ArtifactContent> artifactContentProperty = new SimpleObjectProperty();
    /**
     * Backs the overridden getSorting and setSorting, so the sort key lives here and not in the
     * superclass.
     */
    private final StringProperty artifactOrderProperty = new SimpleStringProperty();
    private Long parentId;

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        return MappedEntity.mapTable("FAKE", new MappedLongPrimaryKey("FAKE_ID", MappedPrimaryKey.Generator.SQ_SQTS_OBJ));
    }

    public ArtifactEntity() {

    }

    /**
     * Copies id, parent id, name, sorting, content and description. The artifact type is not taken
     * from the Artifact and stays unset until setArtifactType is called.
     */
    public ArtifactEntity(Artifact artifact) {
        getMappedPK().setId(artifact.getId());
        parentId = artifact.getParentId();
        nameProperty().set(artifact.getName());
        artifactOrderProperty.set(artifact.getSorting());
        artifactContentProperty.set(artifact.getArtifactContent());
        artifactDescProperty.set(artifact.getDescription());
    }

    /**
     * Copies the common tree fields from any element. The artifact-specific fields are copied only
     * for element type "R".
     */
    public ArtifactEntity(TreeElementEntity treeElement) {
        getMappedPK().setId(treeElement.getId());
        parentId = treeElement.getParentId();
        nameProperty().set(treeElement.getName());
        artifactOrderProperty.set(treeElement.getSorting());
        setElementType(treeElement.getElementType());
        if ("R".equals(treeElement.getElementType())) {
            // The cast relies on every element with type "R" being an ArtifactEntity instance.
            ArtifactEntity artifactEntity = (ArtifactEntity) treeElement;
            artifactContentProperty.set(artifactEntity.getArtifactContent());
            artifactDescProperty.set(artifactEntity.getArtifactDesc());
            artifactTypeProperty.set(artifactEntity.getArtifactType());
        }
    }

    @Override
    public Long getParentId() {
        return parentId;
    }

    @Override
    public String getSorting() {
        return artifactOrderProperty.get();
    }

    @Override
    public void setSorting(String order) {
        artifactOrderProperty.set(order);
    }

    @Override
    public TreeElementType getTreeElementType() {
        return TreeElementType.R;
    }

    @Override
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public ArtifactType getArtifactType() {
        return artifactTypeProperty.get();
    }

    public ObjectProperty<ArtifactType> artifactTypeProperty() {
        return artifactTypeProperty;
    }

    public void setArtifactType(ArtifactType artifactType) {
        this.artifactTypeProperty.set(artifactType);
    }

    public String getArtifactDesc() {
        return artifactDescProperty.get();
    }

    public StringProperty artifactDescProperty() {
        return artifactDescProperty;
    }

    public void setArtifactDesc(String artifactDescProperty) {
        this.artifactDescProperty.set(artifactDescProperty);
    }

    public ArtifactContent getArtifactContent() {
        return artifactContentProperty.get();
    }

    public void setArtifactContent(ArtifactContent artifactContentProperty) {
        this.artifactContentProperty.set(artifactContentProperty);
    }

    @Override
    public Long getIconId() {
        // The icon comes from the artifact type, so a type must be set before this is called.
        return getArtifactType().getArtifactTypeIconId();
    }

    @Override
    public boolean equals(Object object) {
        // Exact class comparison means a subclass instance never equals an ArtifactEntity.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        if (!super.equals(object)) {
            return false;
        }
        ArtifactEntity that = (ArtifactEntity) object;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        // Uses the same inputs as equals (superclass state plus id), so equal entities produce
        // equal hashes.
        return Objects.hash(super.hashCode(), getId());

    }

    /**
     * Expands the editor tree along the ancestor chain of this artifact's parent folder, then
     * passes the matching item to the visitor. If the connection item or the artifact item cannot
     * be found, nothing happens.
     */
    @Override
    public void visit(Consumer<EditorTreeItem> visitor) {
        try {
            ConnectionItem connectionItem = TreeNavigation.getConnectionItem(getDbConnection());
            if (connectionItem == null) {
                return;
            }
            TreeServiceClient treeServiceClient = BeanProvider.getBean(TreeServiceClient.class);
            // Ancestors are looked up from the parent folder within the artifacts folder type. The
            // resulting id path leads loadChildren to the folder that should contain this
            // artifact.
            List<Long> folderHierarchy = treeServiceClient.loadTreeAncestors(getParentId(), FolderType.ARTIFACTS_ID, getDbConnection());
            EditorTreeItem parentItem = TreeNavigation.loadChildren(folderHierarchy, connectionItem);
            EditorTreeItem editorTreeItem = TreeNavigation.findItemInFolder(getId(),parentItem);
            if (editorTreeItem != null) {
                visitor.accept(editorTreeItem);
            }
        } catch (Exception e) {
            // Any failure during loading or navigation is logged as severe and also shown to the
            // user in a dialog.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Navigate to artifact", e);
        }
    }
}
