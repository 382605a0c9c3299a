/*
 * Leaf tree item with a warning icon, used by the deployment root to show a text-only entry such
 * as the message for an empty instance list.
 */
package de.galvevel.workbench.gui.editor.tree.item.deployment;

import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;

public class DeploymentPlaceholderItem extends EditorTreeItem {

    public DeploymentPlaceholderItem(TreeElementEntity entity, EditorTreeItem parentItem) {
        super(entity, Icon.WARNING, false, parentItem);
    }
}
