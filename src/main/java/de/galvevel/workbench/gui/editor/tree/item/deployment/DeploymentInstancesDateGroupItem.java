package de.galvevel.workbench.gui.editor.tree.item.deployment;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tree.FolderEntityFactory;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;

import javafx.scene.control.ContextMenu;

/**
 * Tree item grouping deployment instances by date, month or year.
 */
public class DeploymentInstancesDateGroupItem extends EditorTreeItem
{

    /**
     * Constructor
     * @param name of the group
     * @param transDbConnection the database connection this belongs to
     * @param parentItem the parent tree item
     */
    public DeploymentInstancesDateGroupItem(String name,
        TransDbConnection transDbConnection,
        EditorTreeItem parentItem)
    {
        // The cast below assumes the factory returns a DeploymentInstancesDateGroupEntity. The
        // back reference is set right after construction so that visit() can reach this item. The
        // menu offers only copy-path and no refresh.
        super(
                FolderEntityFactory.createDeploymentInstancesDateGroupEntity(name,
                    transDbConnection), Icon.RUNS_DATE, false, parentItem);
        ((DeploymentInstancesDateGroupEntity) getValue())
            .setDeploymentInstancesDateGroupItem(this);
        ContextMenu contextMenu = new ContextMenu();
        addCopyPathMenuItem(contextMenu);
        setContextMenu(contextMenu);
    }
}
