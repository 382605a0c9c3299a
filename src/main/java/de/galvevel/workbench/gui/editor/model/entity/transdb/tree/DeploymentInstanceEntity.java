/*
 * Wraps a deployment instance as a tree element, using the deployment instance id as its id and
 * the project name as its display name. visit looks up the deployment instances root item for the
 * domain of this entity's connection and forces that item's children to load. It then walks the
 * item tree depth-first and passes each item whose value equals this entity to the visitor.
 * Equality combines the superclass check with the wrapped deployment instance. Any failure during
 * navigation is logged and shown in a dialog rather than thrown to the caller.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.tree;

import de.galvevel.datasqill.deployment.DeploymentInstance;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.RootItems;
import de.galvevel.workbench.gui.editor.tree.item.deployment.DeploymentInstancesRootItem;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectEntity;
import de.galvevel.workbench.log.LogUtilities;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.scene.control.TreeItem;

/**
 * The entity for the deployment instance tree item
 */
public class DeploymentInstanceEntity extends TreeElementEntity {

    private static final Logger LOGGER = Logger.getLogger(DeploymentInstanceEntity.class.getName());
    /**
     * Not set by the constructor, so it stays null until setProjectEntity is called.
     */
    private ProjectEntity projectEntity;

    private final DeploymentInstance deploymentInstance;

    private final DomainInstance domainInstance;

    public DeploymentInstanceEntity(DeploymentInstance deploymentInstance, TransDbConnection transDbConnection, DomainInstance domainInstance) {
        this.deploymentInstance = deploymentInstance;
        // A null domain instance fails here with a NullPointerException whose message is
        // "domainInstance". A null deployment instance also fails, when its id is read on the next
        // line.
        this.domainInstance = Objects.requireNonNull(domainInstance, "domainInstance");

        setId(deploymentInstance.getDeploymentInstanceId());
        String projectName = deploymentInstance.getProjectName();
        // A null or whitespace-only project name falls back to "Deployment", so the tree never
        // shows an empty label.
        if (projectName == null || projectName.isBlank()) {
            projectName = "Deployment";
        }
        setName(projectName);

        // visit later casts this connection to TransDbConnection to find the domain whose root
        // item is searched.
        setDbConnection(transDbConnection);
    }

    public DeploymentInstance getDeploymentInstance() {
        return deploymentInstance;
    }

    public DomainInstance getDomainInstance() {
        return domainInstance;
    }

    public ProjectEntity getProjectEntity() {
        return projectEntity;
    }

    public void setProjectEntity(ProjectEntity projectEntity) {
        this.projectEntity = projectEntity;
    }

    @Override
    public boolean equals(Object o) {
        // The pattern match returns false for null and for unrelated types, while subclass
        // instances still pass.
        if (!(o instanceof DeploymentInstanceEntity that)) return false;
        if (!super.equals(o)) return false;
        return Objects.equals(getDeploymentInstance(), that.getDeploymentInstance());
    }

    @Override
    public int hashCode() {
        // Hashes the same two parts that equals compares, so entities that are equal always share
        // a hash code.
        return Objects.hash(super.hashCode(), getDeploymentInstance());
    }

    @Override
    public void visit(Consumer<EditorTreeItem> visitor) {
        LOGGER.info("Navigating to deployment instance: " + getName());

        try {
            // Get the deployment instance tree root node
            TransDbConnection transDbConnection = (TransDbConnection) getDbConnection();
            // If the stored connection is not a TransDbConnection, the cast throws and the catch
            // below reports the error.
            Long domainId = transDbConnection.getDomainId();
            DeploymentInstancesRootItem deploymentInstancesRootItem = RootItems.getDeploymentInstancesRootItem(domainId);
            // When no root item is registered for this domain, navigation does nothing and gives
            // no message.
            if (deploymentInstancesRootItem != null) {
                // Ensure that the children of the deployment instance tree are loaded
                deploymentInstancesRootItem.eagerlyLoadChildren();
                // The search starts at the root's direct children, so the root item itself is
                // never passed to the visitor.
                findDeploymentInstance(this, deploymentInstancesRootItem.getChildren(), visitor);
            }
        } catch (Exception e) { // NOSONAR
            // Catching every exception keeps a failed navigation from propagating into the
            // caller's UI code.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Navigate to deployment instance", getName(), e);
        }
    }

    /**
     * Recursive depth-first search that compares each item's value with the given entity and
     * passes matching items to the visitor.
     */
    private static void findDeploymentInstance(DeploymentInstanceEntity deploymentInstanceEntity,
                                               List<TreeItem<TreeElementEntity>> children,
                                               Consumer<EditorTreeItem> visitor) {
        for (TreeItem<TreeElementEntity> child : children) {
            // Calls equals on the child's value, so an item with a null value throws a
            // NullPointerException.
            if (child.getValue().equals(deploymentInstanceEntity)) {
                // Assumes every item in this tree is an EditorTreeItem; any other TreeItem type
                // causes a ClassCastException.
                visitor.accept((EditorTreeItem) child);
                // This return ends only the current level; a caller one level up keeps scanning
                // its remaining siblings.
                return;
            }

            // A non-matching child is searched through its own children before the loop moves on
            // to the next sibling.
            findDeploymentInstance(deploymentInstanceEntity, child.getChildren(), visitor);
        }
    }
}
