/*
 * Tree node for a connection's finished runs. load fetches them through TransDbModel, buckets them
 * by reference date and shows one FinishedOnDateRunItem per date, newest date first. The node
 * registers itself on its FinishedRunsRootEntity value so that visitors of that entity reach this
 * item. Its context menu offers a refresh that reloads the whole list. The database fetch and the
 * grouping run on the calling thread; only the swap of children is handed to the JavaFX thread.
 */
package de.galvevel.workbench.gui.editor.tree.item.run;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree.Run;
import de.galvevel.workbench.gui.editor.tree.FolderEntityFactory;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

public class FinishedRunItem extends EditorTreeItem {

    private final TransDbModel transDbModel;
    private TransDbConnection transDbConnection;

    public FinishedRunItem(TransDbConnection transDbConnection, EditorTreeItem parentItem) {
        super(FolderEntityFactory.createFinishedRunsRootFolderEntity(transDbConnection), Icon.RUNS_FINISHED, true, parentItem);
        ((FinishedRunsRootEntity) getValue()).setFinishedRunItem(this);

        this.transDbConnection = transDbConnection;

        transDbModel = BeanProvider.getBean(TransDbModel.class);

        ContextMenu contextMenu = initContextMenu();
        setContextMenu(contextMenu);
        addCopyPathMenuItem(contextMenu);
        this.parentItem = parentItem;
    }

    @Override
    public void load() throws Exception {
        List<Run> runList = transDbModel.loadFinishedRuns(transDbConnection);
        // The reverse comparator puts the latest date first. Runs dated day 3, day 1, day 3 yield
        // two children: day 3 holds both of its runs in load order, then day 1. A run with a null
        // ref date makes the map's comparison throw.
        Map<LocalDate, List<Run>> runByDateMap = new TreeMap<>(Comparator.reverseOrder());
        for (Run run : runList) {
            LocalDate refDate = run.getRefDate();
            List<Run> list = runByDateMap.computeIfAbsent(refDate, k -> new LinkedList<>());
            list.add(run);
        }
        // Waits for the FX thread, so load returns only after the new children are in place.
        runOnFxThreadAndWait(() -> {
            clearChildren();
            for (LocalDate date : runByDateMap.keySet()) {
                FinishedOnDateRunItem item = new FinishedOnDateRunItem(date, runByDateMap.get(date), transDbConnection, this);
                getChildren().add(item);
            }
        });
    }

    private ContextMenu initContextMenu() {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem refreshItem = new MenuItem("Refresh Finished Runs", IconService.getIconAsImageView(IconSize.PIX16, Icon.NET_RECONNECT));
        refreshItem.setOnAction(event -> refreshList());
        contextMenu.getItems().addAll(refreshItem);
        return contextMenu;
    }

    /**
     * Reload finished runs from transdb.
     */
    public void refreshList() {
        startLoading(true);
    }

    @Override
    public void clearReferences() {
        super.clearReferences();
        transDbConnection = null;
    }
}
