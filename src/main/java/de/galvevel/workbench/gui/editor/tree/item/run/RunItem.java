/*
 * Tree leaf for one run. Double-clicking it opens the run's tab when the user may read runs,
 * hovering shows a tooltip with the run's statistics, and its context menu lists the control
 * actions configured for the run. The menu is rebuilt from the database each time it opens, so the
 * actions and their enabled state follow the current configuration and rights. Statistics the run
 * does not already hold are fetched on the ThreadPool bean. They are written back on the JavaFX
 * thread only if the cell still shows the same run.
 */
package de.galvevel.workbench.gui.editor.tree.item.run;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.concurrent.ThreadPool;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunBatchCtxAct;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree.Run;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.run.RunService;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.Openable;
import de.galvevel.workbench.gui.img.ConfIcon;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class RunItem extends EditorTreeItem implements Openable {

    private static final Logger LOGGER = Logger.getLogger(RunItem.class.getName());

    private Run run;
    private TransDbConnection transDbConnection;
    private final EditorTabs editorTabs;
    private final TransDbModel transDbModel;
    private final Authorization authorization;
    private final RunService runService;

    public RunItem(Run run, TransDbConnection transDbConnection, EditorTreeItem parentItem) {
        super(
                run,
                IconService.getIconAsImageView(IconSize.PIX16, Icon.RUN),
                Icon.RUN,
                ConfIcon.getConfIcon(run.getConfigIcon()),
                false,
                parentItem
        );
        this.run = run;
        this.transDbConnection = transDbConnection;
        transDbModel = BeanProvider.getBean(TransDbModel.class);
        authorization = BeanProvider.getBean(Authorization.class);
        editorTabs = BeanProvider.getBean(EditorTabs.class);
        runService = BeanProvider.getBean(RunService.class);
        ContextMenu contextMenu = new ContextMenu();
        ObservableList<MenuItem> items = contextMenu.getItems();
        items.add(new MenuItem()); // placeholder; the real items are built each time the menu is shown
        // Because the list is cleared first, the copy-path item is appended afresh after the
        // actions and never doubles up.
        contextMenu.setOnShowing(event -> {
            items.clear();
            items.addAll(createContextMenu());
            addCopyPathMenuItem(contextMenu);
        });
        // Resetting on hide means each opening fetches the actions again rather than reusing the
        // previous list.
        contextMenu.setOnAutoHide(event -> {
            items.clear();
            items.add(new MenuItem()); // restore the placeholder
        });
        setContextMenu(contextMenu);
    }

    @Override
    public void updateTreeCell(TextFieldTreeCell<TreeElementEntity> treeCell, final Text text) {
        super.updateTreeCell(treeCell, text);
        // Open the run tab on primary double click
        treeCell.setOnMouseClicked(event -> {
            if (UserInputUtil.isPrimaryDoubleClick(event)) {
                open();
            }
        });

        setTooltip(treeCell, run);
    }

    @Override
    public void open() {
        // Without the read right on this connection, a double click does nothing and no message is
        // shown.
        if (authorization.isAuthorized(transDbConnection, Right.EDITOR_RUNS_RUN_READ)) {
            editorTabs.addRunTab(run);
        }
    }

    private List<MenuItem> createContextMenu() {
        List<MenuItem> menulist = new ArrayList<>();
        try {
            // If building the menu throws, the error is logged and shown, and the menu gets
            // whatever items were built so far, possibly none, plus the copy-path item.
            List<RunBatchCtxAct> contextActions = transDbModel.loadRunBatchContextActionByRun(run);
            for (RunBatchCtxAct action : contextActions) {
                // One menu item per context action configured for this run
                MenuItem mItem = new MenuItem(action.getGuiAction(), IconService.getIconAsImageView(IconSize.PIX16, ConfIcon.getConfIcon(action.getConfigIcon())));
                mItem.setOnAction(event -> {
                    try {
                        // While the connection has unsaved edits, no action runs; the user is only
                        // told about the unsaved changes.
                        if (transDbConnection.isTransDBInEditMode()) {
                            TreeDialogs.openUnsavedChangesDialog("Run procedure \"" + action.getGuiAction() + "\"");
                        } else {
                            // Answering No leaves the run untouched. The control call goes through
                            // the run's own connection, while rights and edit mode are checked on
                            // the tree's connection.
                            if (TreeDialogs.openYesNoDialog(action.getGuiAction(), run.getBatchName(), action.getDbConnection().getName())) {
                                // perform requested action on run
                                runService.controlRun(run.getDbConnection(), action);
                                // refresh the recent runs in the tree
                                editorTabs.getEditorCTL().refreshRecentRunsInTransDb(transDbConnection);
                                // last: reload run object on selected run tab
                                editorTabs.reloadRunIfTabIsSelected(run);
                            }
                        }
                    } catch (Exception ex) {
                        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Execute run action", action.getGuiAction(), ex);
                    }
                });
                // disable when procedure state is inactive or execute right on this transdb is missing
                mItem.setDisable(
                        !action.isConfigIsEnabled()
                                ||
                                !authorization.isAuthorized(transDbConnection, Right.EDITOR_RUNS_RUN_EXECUTE)
                );
                menulist.add(mItem);
            }
        } catch (Exception ex) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Build run item context menu", ex);
        }
        return menulist;
    }

    private void setTooltip(TextFieldTreeCell<TreeElementEntity> treeCell, Run run) {
        // The item is read when the cell is updated; an empty cell gets no hover handler.
        TreeElementEntity item = treeCell.getItem();
        if (item == null) {
            return;
        }
        treeCell.setOnMouseEntered(event -> {
            // The hover handler stays on the cell after the cell is reused, so it ignores cells
            // that no longer show this run.
            if (!item.equals(run) || run == null) {
                return;
            }
            String runId = "[" + run.getMappedPK().getId() + ']';
            String cached = run.getStatistics();
            // Statistics already present on the run are shown directly, without a database call.
            if (cached != null) {
                applyTooltip(treeCell, runId, cached);
                return;
            }
            applyTooltip(treeCell, runId, "Loading…");
            Long expectedRunId = run.getMappedPK().getId();
            ThreadPool threadPool = BeanProvider.getBean(ThreadPool.class);
            threadPool.execute(() -> {
                try {
                    // This runs on a pool thread so the UI stays responsive. The result or the
                    // failure text is applied through Platform.runLater because the tooltip must
                    // be set on the FX thread.
                    String statistics = transDbModel.loadRunBatchStatisticsByRunOrThrow(transDbConnection, run);
                    Platform.runLater(() -> {
                        if (!stillSameRunCell(treeCell, run, expectedRunId)) {
                            return;
                        }
                        applyTooltip(treeCell, runId, statistics);
                    });
                } catch (Exception ex) {
                    // A failed load only logs a warning and shows a fixed text; no dialog is
                    // raised for a hover.
                    LOGGER.log(Level.WARNING, "Could not load run statistics for tooltip: " + ex.getMessage(), ex);
                    Platform.runLater(() -> {
                        if (!stillSameRunCell(treeCell, run, expectedRunId)) {
                            return;
                        }
                        applyTooltip(treeCell, runId, "Statistics unavailable");
                    });
                }
            });
        });
    }

    private static boolean stillSameRunCell(
            TextFieldTreeCell<TreeElementEntity> treeCell,
            Run run,
            Long expectedRunId) {
        // Guards late results. Between the hover and the end of the load, the cell may have been
        // recycled for another item. The tooltip is set only if the cell still holds this run and
        // the run's id equals the id captured at hover time.
        TreeElementEntity current = treeCell.getItem();
        return current != null
                && current.equals(run)
                && run.getMappedPK() != null
                && expectedRunId.equals(run.getMappedPK().getId());
    }

    private static void applyTooltip(
            TextFieldTreeCell<TreeElementEntity> treeCell,
            String runId,
            String body) {
        BeautyToolTip toolTip = new BeautyToolTip();
        String tooltipText;
        // Example: runId "[42]" with body "3 batches" gives "[42]" and "3 batches" on two lines. A
        // null or empty body gives the no-statistics line under the id.
        if (body != null && !body.isEmpty()) {
            tooltipText = "%s\n%s".formatted(runId, body);
        } else {
            tooltipText = "%s\nNo statistics to show!".formatted(runId);
        }
        toolTip.setText(tooltipText);
        // A new tooltip replaces the cell's previous one each time, and the 10 ms delay makes it
        // appear almost at once.
        toolTip.setShowDelay(Duration.millis(10));
        treeCell.setTooltip(toolTip);
    }

    @Override
    public void clearReferences() {
        // Drops the run and the connection so that this item no longer keeps them reachable.
        super.clearReferences();
        run = null;
        transDbConnection = null;
    }

    public enum Status {RUNNING, FINISHED, ERROR, SUSPENDED}
}
