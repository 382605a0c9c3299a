/*
 * Value entity of the runs root folder node. It stores whichever EditorTreeItem registers itself,
 * and visit passes that item to the visitor, or null if none was set.
 */
package de.galvevel.workbench.gui.editor.tree.item.run;

import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;

import java.util.function.Consumer;

public class RunsRootEntity extends TreeElementEntity {

    EditorTreeItem runsRootFolderItem;

    public void setRunsRootFolderItem(EditorTreeItem runsRootFolderItem) {
        this.runsRootFolderItem = runsRootFolderItem;
    }

    @Override
    public void visit(Consumer<EditorTreeItem> visitor) {
        visitor.accept(runsRootFolderItem);
    }
}
