/*
 * Static lookups that find well-known nodes in the editor's left tree, which is reached through
 * the EditorCTL bean. Before searching a node's children, most lookups call eagerlyLoadChildren on
 * that node so its children list is filled. The one exception is the domain root checked first in
 * getDeploymentInstancesRootItem. A lookup that finds nothing returns null, except
 * getRunsRootItem, which throws IllegalStateException. In each search the first matching child
 * wins.
 */
package de.galvevel.workbench.gui.editor.tree.item;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.batch.BatchOverviewItem;
import de.galvevel.workbench.gui.editor.tree.item.batch.BatchesRootItem;
import de.galvevel.workbench.gui.editor.tree.item.deployment.DeploymentInstancesRootItem;
import de.galvevel.workbench.gui.editor.tree.item.domain.DomainTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.run.RunRootItem;
import de.galvevel.workbench.gui.editor.tree.item.transformation.TransformationRootItem;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.springframework.lang.NonNull;

public class RootItems
{
    private RootItems()
    {
    }

    public static TreeItem<TreeElementEntity> getRootItem()
    {
        return getLeftTree().getRoot();
    }

    public static TreeView<TreeElementEntity> getLeftTree()
    {
        return BeanProvider.getBean(EditorCTL.class).getLeftTree();
    }

    /**
     * Returns null if the connection has no TransformationRootItem child after its children are
     * loaded.
     */
    public static TransformationRootItem getTransformationRootItem(@NonNull ConnectionItem connectionItem)
    {
        connectionItem.eagerlyLoadChildren();

        return (TransformationRootItem)connectionItem.getChildren().stream()
                                .filter(item -> item instanceof TransformationRootItem)
                                .findFirst()
                                .orElse(null);
    }

    public static BatchesRootItem getBatchesRootItem(@NonNull ConnectionItem treeItemDatabase)
    {
        treeItemDatabase.eagerlyLoadChildren();

        // Unlike the other lookups, this one matches by the title "Batches" rather than by type,
        // and casts the first match to BatchesRootItem.
        return (BatchesRootItem)treeItemDatabase.getChildren().stream()
                                .filter(mappedEntityTreeItem -> ((EditorTreeItem) mappedEntityTreeItem).getTitleProperty().get().equals("Batches"))
                                .findFirst()
                                .orElse(null);
    }

    public static BatchOverviewItem getBatchesOverViewItem(@NonNull BatchesRootItem batchesRootItem)
    {
        batchesRootItem.eagerlyLoadChildren();

        return (BatchOverviewItem)batchesRootItem.getChildren().stream()
                                                 .filter(child -> child instanceof BatchOverviewItem)
                                                 .findFirst()
                                                 .orElse(null);
    }

    /**
     * First handles the case where the root is itself a domain item. Example: with root domain id
     * 7 and domainId 7, the root's children are searched. With id 8, the search falls through to
     * the loop below.
     */
    public static DeploymentInstancesRootItem getDeploymentInstancesRootItem(Long domainId)
    {
        TreeItem<TreeElementEntity> root = getRoot();

        if (root instanceof DomainTreeItem domainRoot
            && domainRoot.getDomainId() != null && domainRoot.getDomainId().equals(domainId))
        {
            DeploymentInstancesRootItem found = findDeploymentInstancesRoot(domainRoot.getChildren());

            if (found != null)
            {
                return found;
            }
        }

        // The loop reads each child's value id rather than getDomainId. A
        // DeploymentInstancesRootItem sitting directly under the root is returned whatever
        // domainId was asked for.
        for (TreeItem<TreeElementEntity> child : root.getChildren())
        {
            if (child instanceof DomainTreeItem domainTreeItem)
            {
                if (child.getValue().getId().equals(domainId))
                {
                    domainTreeItem.eagerlyLoadChildren();

                    DeploymentInstancesRootItem found = findDeploymentInstancesRoot(domainTreeItem.getChildren());

                    if (found != null)
                    {
                        return found;
                    }
                }
            }
            else if (child instanceof DeploymentInstancesRootItem deploymentInstancesRootItem)
            {
                return deploymentInstancesRootItem;
            }
        }

        return null;
    }

    /**
     * Searches only direct children, not deeper levels, and never loads them first.
     */
    private static DeploymentInstancesRootItem findDeploymentInstancesRoot(Iterable<TreeItem<TreeElementEntity>> children)
    {
        for (TreeItem<TreeElementEntity> child : children)
        {
            if (child instanceof DeploymentInstancesRootItem deploymentInstancesRootItem)
            {
                return deploymentInstancesRootItem;
            }
        }

        return null;
    }

    /**
     * Throws instead of returning null, with separate messages for a missing connection and a
     * missing "Runs" child.
     */
    public static RunRootItem getRunsRootItem(DbConnection dbConnection)
    {
        ConnectionItem connectionItem = TreeNavigation.getConnectionItem(dbConnection);

        if (connectionItem != null)
        {
            connectionItem.eagerlyLoadChildren();

            return connectionItem.getChildren().stream()
                    .filter(item -> item instanceof RunRootItem)
                    .map(RunRootItem.class::cast)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("left tree contains no RunRootItem 'Runs'."));
        }

        throw new IllegalStateException("No transDb in left tree found with id = " + dbConnection.getId());
    }

    public static TreeItem<TreeElementEntity> getRoot()
    {
        return BeanProvider.getBean(EditorCTL.class).getLeftTree().getRoot();
    }
}
