/*
 * Groups the finished runs that share one reference date under a single tree node labelled with
 * that date in ISO form, with one RunItem child per run in the given list. The constructor builds
 * the children straight away, so expanding the node needs no database call, and load only rebuilds
 * them from the same list.
 */
package de.galvevel.workbench.gui.editor.tree.item.run;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree.Run;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;

import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;

public class FinishedOnDateRunItem extends EditorTreeItem {

    private TransDbConnection transDbConnection;

    private List<Run> runList;

    public FinishedOnDateRunItem(LocalDate date, List<Run> runList, TransDbConnection transDbConnection, EditorTreeItem parentItem) {
        super(date.toString(), Icon.RUNS_DATE, true, parentItem);
        this.transDbConnection = transDbConnection;
        this.runList = runList;
        doLoad();
    }

    @Override
    public void load() throws Exception {
        // Child changes must happen on the JavaFX thread; from any other thread the rebuild is
        // queued and load returns before it has run.
        if (Platform.isFxApplicationThread()) {
            doLoad();
        } else {
            Platform.runLater(this::doLoad);
        }
    }

    private void doLoad() {
        clearChildren();
        for (Run run : runList) {
            getChildren().add(new RunItem(run, transDbConnection, this));
        }
    }

    @Override
    public void clearReferences() {
        super.clearReferences();
        transDbConnection = null;
        runList = null;
    }
}
