/*
 * Tree entity behind a deployment date-group node that keeps a back-reference to its tree item and
 * hands that item to visitors. DeploymentInstancesDateGroupItem sets the reference right after it
 * is built.
 */
package de.galvevel.workbench.gui.editor.tree.item.deployment;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;

import java.util.function.Consumer;

/**
 * TreeEntity for a date group of deployment instances in the tree.
 */
public class DeploymentInstancesDateGroupEntity extends TreeElementEntity
{

    private DeploymentInstancesDateGroupItem deploymentInstancesDateGroupItem;
    
    public DeploymentInstancesDateGroupEntity(
        TransDbConnection transDbConnection)
    {
        setDbConnection(transDbConnection);
    }
    
    public void setDeploymentInstancesDateGroupItem(
        DeploymentInstancesDateGroupItem deploymentInstancesDateGroupItem)
    {
        this.deploymentInstancesDateGroupItem = deploymentInstancesDateGroupItem;
    }

    @Override
    public void visit(Consumer<EditorTreeItem> visitor)
    {
        // Until the back-reference is set, the visitor receives null.
        visitor.accept(deploymentInstancesDateGroupItem);
    }
}
