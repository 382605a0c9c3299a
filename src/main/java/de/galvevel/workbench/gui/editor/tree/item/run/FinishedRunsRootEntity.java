/*
 * Value entity behind the finished-runs tree node. It carries the connection and a back-reference
 * to its FinishedRunItem, and visit hands that item to the visitor.
 */
package de.galvevel.workbench.gui.editor.tree.item.run;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;

import java.util.function.Consumer;

public class FinishedRunsRootEntity extends TreeElementEntity {

    private FinishedRunItem finishedRunItem;

    public FinishedRunsRootEntity(TransDbConnection transDbConnection) {
        setDbConnection(transDbConnection);
    }

    public void setFinishedRunItem(FinishedRunItem finishedRunItem) {
        this.finishedRunItem = finishedRunItem;
    }

    @Override
    public void visit(Consumer<EditorTreeItem> visitor) {
        // Until setFinishedRunItem has been called, the visitor receives null.
        visitor.accept(finishedRunItem);
    }
}
