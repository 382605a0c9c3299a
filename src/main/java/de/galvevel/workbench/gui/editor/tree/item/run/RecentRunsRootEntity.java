/*
 * Value entity of the recent-runs tree node. It holds a back-reference to its RecentRunItem, and
 * visit passes that item to the visitor, or null if none was set.
 */
package de.galvevel.workbench.gui.editor.tree.item.run;

import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;

import java.util.function.Consumer;

public class RecentRunsRootEntity extends TreeElementEntity {

    RecentRunItem recentRunItem;

    public void setRunsRootFolderItem(RecentRunItem recentRunItem) {
        this.recentRunItem = recentRunItem;
    }

    @Override
    public void visit(Consumer<EditorTreeItem> visitor) {
        visitor.accept(recentRunItem);
    }
}
