/*
 * Serves as the root node entity of the deployment instance tree. visit hands the linked root item
 * to the visitor, which lets navigation select the whole tree.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.tree;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.deployment.DeploymentInstancesRootItem;

import java.util.function.Consumer;

/**
 * The entity for the root element of the deployment instance tree.
 *
 * @see de.galvevel.workbench.gui.editor.tree.item.deployment.DeploymentInstancesRootItem
 */
public class DeploymentInstanceRootEntity extends TreeElementEntity {

    /**
     * Null until setDeploymentInstancesRootItem is called; a visit before that passes null to the
     * visitor.
     */
    private DeploymentInstancesRootItem deploymentInstancesRootItem;

    public DeploymentInstanceRootEntity(TransDbConnection transDbConnection) {
        setDbConnection(transDbConnection);
    }

    public void setDeploymentInstancesRootItem(DeploymentInstancesRootItem deploymentInstancesRootItem) {
        this.deploymentInstancesRootItem = deploymentInstancesRootItem;
    }

    @Override
    public void visit(Consumer<EditorTreeItem> visitor) {
        visitor.accept(deploymentInstancesRootItem);
    }
}
