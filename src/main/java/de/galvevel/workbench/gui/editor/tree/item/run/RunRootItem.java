/*
 * Top runs folder of a connection in the editor tree. load replaces its children with two fixed
 * nodes, recent runs and then finished runs, and each of these fetches its own runs when it is
 * loaded.
 */
package de.galvevel.workbench.gui.editor.tree.item.run;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tree.FolderEntityFactory;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;

import javafx.scene.control.ContextMenu;

public class RunRootItem extends EditorTreeItem {

    public RunRootItem(TransDbConnection transDbConnection, EditorTreeItem parentItem) {
        super(FolderEntityFactory.createRunsRootFolderEntity(transDbConnection), Icon.RUNS, true, parentItem);
        ((RunsRootEntity) getValue()).setRunsRootFolderItem(this);
        ContextMenu contextMenu = new ContextMenu();
        addCopyPathMenuItem(contextMenu);
        setContextMenu(contextMenu);
    }

    @Override
    public void load() throws Exception {
        runOnFxThreadAndWait(() -> {
            clearChildren();
            getChildren().add(new RecentRunItem(transDbConnection, this));
            getChildren().add(new FinishedRunItem(transDbConnection, this));
        });
    }

    @Override
    public void clearReferences() {
        super.clearReferences();
    }
}
