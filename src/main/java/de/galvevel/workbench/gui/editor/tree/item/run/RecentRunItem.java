/*
 * Tree node listing a connection's recent runs as flat RunItem children, without the date grouping
 * used for finished runs. load fetches the list through the inherited model and connection and
 * keeps it in runList. It then rebuilds the children on the JavaFX thread and waits for that to
 * finish. The node registers itself on its RecentRunsRootEntity value so that visitors of the
 * entity reach it.
 */
package de.galvevel.workbench.gui.editor.tree.item.run;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree.Run;
import de.galvevel.workbench.gui.editor.tree.FolderEntityFactory;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

public class RecentRunItem extends EditorTreeItem {

    private List<Run> runList;

    public RecentRunItem(TransDbConnection transDbConnection, EditorTreeItem parentItem) {
        super(FolderEntityFactory.createRecentRunsRootFolderEntity(transDbConnection), Icon.RUNS_RECENT, true, parentItem);
        ((RecentRunsRootEntity) getValue()).setRunsRootFolderItem(this);
        ContextMenu contextMenu = createContextMenu();
        setContextMenu(contextMenu);
        addCopyPathMenuItem(contextMenu);
    }

    @Override
    public void load() throws Exception {
        // The fetch runs on the calling thread; only the replacement of children moves to the FX
        // thread.
        runList = transDbModel.loadRecentRuns(transDbConnection);
        runOnFxThreadAndWait(() -> {
            clearChildren();
            for (Run run : runList) {
                getChildren().add(new RunItem(run, transDbConnection, this));
            }
        });
    }

    private ContextMenu createContextMenu() {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem refreshItem = new MenuItem("Refresh Recent Runs", IconService.getIconAsImageView(IconSize.PIX16, Icon.NET_RECONNECT));
        // The menu action calls the inherited refresh, while refreshList goes through
        // startLoading(true).
        refreshItem.setOnAction(event -> refresh());
        contextMenu.getItems().addAll(refreshItem);
        return contextMenu;
    }

    /**
     * Reload recent runs from transdb.
     */
    public void refreshList() {
        startLoading(true);
    }

    @Override
    public void clearReferences() {
        super.clearReferences();
        runList = null;
    }
}
