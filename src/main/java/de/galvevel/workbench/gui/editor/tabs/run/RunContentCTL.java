/*
 * Controller for a run tab. `init` loads the tab's run actions into an `ActionTableView` inside
 * `runParent`, sends the run's statistics to the editor as a read-only text area, then puts a
 * `RunToolbar` at the top of `runParent`. In the table, a primary double click on a row opens a
 * details dialog. A secondary click opens a context menu whose control entries send commands
 * through `RunService` and then call `refresh`. `refresh` stores the titles of hidden columns on
 * the `RunTab` and asks the tab to load again, while `reload` re-reads the tab's actions and keeps
 * only current ones unless history is shown. `run`, `currentRunTab`, `toolbar` and `actionTable`
 * are set by `init`, so `init` must run before `refresh`, `reload` or any menu action.
 */
package de.galvevel.workbench.gui.editor.tabs.run;

import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunAction;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunActionCtxAct;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree.Run;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.run.actionqueuedialog.ActionQueueView;
import de.galvevel.workbench.gui.editor.tabs.run.toolbar.RunToolbar;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.gui.img.ConfIcon;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * Controller for the run tab content area (statistics + action queue table).
 */
public class RunContentCTL implements DocDialog {
    private static final Logger LOGGER = Logger.getLogger(RunContentCTL.class.getName());

    /**
     * Injected from FXML and must be set before `init`, because both `buildActionQueueTable` and
     * `initToolbar` add children to it.
     */
    @FXML
    VBox runParent;
    private final TransDbModel transDbModel;
    private final Authorization auth;
    private final RunService rs;

    private final EditorTabs editorTabs;
    /**
     * `init` sets this from its argument, but `setStatisticsKeyValueTable` and `reload` replace it
     * with `currentRunTab.getModelData()`, so the toolbar and the control commands see the tab's
     * model data.
     */
    private Run run;
    private RunTab currentRunTab;
    private RunToolbar toolbar;
    /**
     * Created on the first `buildActionQueueTable` call; `refresh` and `reload` use it without a
     * null check, so they need a completed `init`.
     */
    private ActionTableView actionTable;

    /**
     * @param runTab parent run tab (holds {@link EditorTabs})
     * @param transDbModel data access
     * @param auth authorization check for control actions
     * @param rs control actions
     */
    public RunContentCTL(final RunTab runTab, final TransDbModel transDbModel,
                         final Authorization auth, final RunService rs) {
        // Only the editor tabs are taken from this `runTab`; `currentRunTab` is set separately in
        // `init` from that method's own argument.
        this.editorTabs = runTab.getEditorTabs();
        this.transDbModel = transDbModel;
        this.auth = auth;
        this.rs = rs;
    }

    /**
     * @return model data access
     */
    public TransDbModel getTransDbModel() {
        return transDbModel;
    }

    /**
     * @return authorization service
     */
    public Authorization getAuth() {
        return auth;
    }

    /**
     * @return run control service
     */
    public RunService getRunService() {
        return rs;
    }

    /**
     * @param run displayed run
     * @param runTabParam parent run tab
     * @throws DatasqillException if data loading fails
     */
    public void init(final Run run, RunTab runTabParam) throws DatasqillException {
        LOGGER.config("init called");
        this.run = run;
        this.currentRunTab = runTabParam;
        LOGGER.config("run to edit: " + run);
        // Any failure other than a `DatasqillException` is wrapped as an unexpected repository
        // error; the toolbar is built after the try, so it sees the run replaced by
        // `setStatisticsKeyValueTable`.
        try {
            List<RunAction> runActions = currentRunTab.getRunActions();
            // A missing list is shown as an empty table instead of failing.
            if (runActions == null) {
                runActions = List.of();
            }
            buildActionQueueTable(runActions);
            setStatisticsKeyValueTable();
        } catch (Exception e) {
            throw wrapRunContentError("Run tab", "RunContentCTL.init", e);
        }
        initToolbar(runTabParam);
    }

    /**
     * Sets the run statistics text area in the editor.
     *
     * @throws DatasqillException if loading run statistics fails
     */
    public void setStatisticsKeyValueTable() throws DatasqillException {
        // Re-reads the run from the tab, and a null statistics string becomes empty text; each
        // call hands a new text area to the editor.
        run = currentRunTab.getModelData();
        String statistics = run.getStatistics();
        if (statistics == null) {
            statistics = "";
        }
        TextArea statisticsTextArea = new TextArea(statistics);
        statisticsTextArea.setEditable(false);
        editorTabs.getEditorCTL().setRunStatistics(statisticsTextArea);
    }

    /**
     * Builds or refreshes the action queue table.
     *
     * @param runActions list of all run actions
     */
    private void buildActionQueueTable(List<RunAction> runActions) {
        // The table is created and attached only once, and later calls reuse it and just replace
        // its actions.
        if (actionTable == null) {
            actionTable = new ActionTableView(currentRunTab);
            runParent.getChildren().add(actionTable);
        }
        actionTable.setRunActions(runActions);
        // The row factory is installed again on each call; every row handles its own clicks, so
        // the handler always works on the item that row shows at click time.
        actionTable.setRowFactory(tableView -> {
            final TableRow<RunAction> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                final RunAction runAction = row.getItem();
                // A double click on an empty row is ignored, so `onDetails` only gets a row item.
                if (UserInputUtil.isPrimaryDoubleClick(event) && !row.isEmpty()) {
                    onDetails(runAction);
                } else if (event.getButton().equals(MouseButton.SECONDARY)) {
                    // The menu is rebuilt on every right click, which reloads the context actions
                    // from the model each time.
                    ContextMenu contextMenu = getContextMenu(runAction);
                    // The binding gives empty rows no menu; because it is set inside the click
                    // handler, the menu is shown by hand below instead of waiting for the next
                    // click.
                    row.contextMenuProperty().bind(
                            Bindings.when(Bindings.isNotNull(row.itemProperty()))
                                    .then(contextMenu)
                                    .otherwise((ContextMenu) null));
                    ContextMenu ctxMenu = row.getContextMenu();
                    if (ctxMenu != null) {
                        ctxMenu.show(row, event.getScreenX(), event.getScreenY());
                    }
                }
            });
            return row;
        });
    }

    /**
     * Builds the context menu for a specific {@link RunAction} for calling run
     * actions
     *
     * @param runAction current action
     * @return built context menu
     */
    private ContextMenu getContextMenu(RunAction runAction) {
        ContextMenu contextMenu = new ContextMenu();
        // For a null action the menu stays empty.
        if (runAction != null) {
            List<MenuItem> menulist = new ArrayList<>();
            try {

                // If loading or building fails, the error is logged and shown, the items built so
                // far are kept, and Details and Go to Action are still added.
                Iterator<RunActionCtxAct> iter = transDbModel.loadRunActionContextActionByRun(runAction).iterator();
                while (iter.hasNext()) {
                    final RunActionCtxAct action = iter.next();
                    MenuItem mItem = new MenuItem(action.getGuiAction(),
                            IconService.getIconAsImageView(IconSize.PIX16, ConfIcon.getConfIcon(action.getConfigIcon())));
                    mItem.setOnAction(event -> {
                        try {
                            // While the repository is in edit mode, the command is not sent and an
                            // unsaved-changes dialog is shown instead.
                            if (((TransDbConnection) runAction.getDbConnection()).isTransDBInEditMode()) {
                                TreeDialogs.openUnsavedChangesDialog(
                                        "Run procedure \"" + action.getGuiAction() + "\"");
                            } else {
                                // The command is sent only after the user confirms; it goes over
                                // the run's connection, not the action's, and then `refresh`
                                // reloads the whole tab.
                                if (TreeDialogs.openYesNoDialog(action.getGuiAction(), runAction.getActionName(),
                                        action.getDbConnection().getName())) {
                                    rs.controlRun(run.getDbConnection(), action);
                                    this.refresh();
                                }
                            }
                        } catch (Exception ex) {
                            // Failures from the command or the reload are logged and shown in a
                            // dialog; they are not rethrown.
                            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Run procedure", ex);
                        }
                    });
                    // An item is disabled if its configuration disables it or if the user lacks
                    // `EDITOR_RUNS_RUN_EXECUTE` on the run's connection. For example, an enabled
                    // action without that right is still disabled.
                    mItem.setDisable(!action.isConfigIsEnabled() || !auth.isAuthorized(
                            (TransDbConnection) run.getDbConnection(), Right.EDITOR_RUNS_RUN_EXECUTE));
                    menulist.add(mItem);
                }

            } catch (Exception ex) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Build run action context menu", ex);
            }

            contextMenu.getItems().addAll(menulist);

            MenuItem detailsItem = new MenuItem("Details", IconService.getIconAsImageView(
                    IconSize.PIX16, Icon.ACTION_QUEUE_DETAILS));
            detailsItem.setOnAction(event -> onDetails(runAction));
            MenuItem goToActionItem = new MenuItem("Go to Action", IconService
                    .getIconAsImageView(IconSize.PIX16, Icon.GO_TO_ACTION));
            goToActionItem.setOnAction(event -> onGoToAction(runAction));

            contextMenu.getItems().addAll(new SeparatorMenuItem(),
                    detailsItem, goToActionItem);
        }

        return contextMenu;
    }

    /**
     * Called on details action.
     *
     * @param runAction current action
     */
    private void onDetails(RunAction runAction) {
        // The queue id goes into the title, so queue id 42 gives "Action Queue Details [42]".
        showDialog("Action Queue Details [" + runAction.getQueueId().toString() + "]",
                runAction, this);
    }


    /**
     * Shows the content in a dialog.
     *
     * @param title dialog title
     * @param run representing action
     * @param runContentCTL controller
     */
    private void showDialog(String title, RunAction run, RunContentCTL runContentCTL) {
        // A null action only logs at config level and opens nothing.
        if (run == null) {
            LOGGER.config("Could not open Action Queue Dialog. Run is null.");
            return;
        }
        Dialog dialog = DialogDefault.emptyDialog(title);
        dialog.setHeaderText(null);
        ActionQueueView eaqv = new ActionQueueView(run, dialog, runContentCTL);
        dialog.getDialogPane().setContent(eaqv.getView());
        dialog.setResizable(true);
        // With a tab present, the dialog is non-modal, owned by the tab's window, and registered
        // with the tab; without one, it is shown with the dialog defaults.
        if (currentRunTab != null) {
            dialog.initModality(Modality.NONE);
            dialog.initOwner(ToolBarDialog.ownerWindowForTab(this.currentRunTab));
            currentRunTab.trackDialog(dialog);
        }
        dialog.show();
    }

    /**
     * Called on "go to action".
     *
     * @param runAction current action
     */
    private void onGoToAction(RunAction runAction) {
        try {
            Long actionId = runAction.getActionId();
            DbConnection dbConnection = runAction.getDbConnection();
            // Navigation errors are logged and shown, not thrown, so a stale action id does not
            // break the menu.
            editorTabs.selectAction(dbConnection, actionId);
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Navigate to action", e);
        }
    }

    /**
     * Initialize the run toolbar.
     *
     * @param runTab parent run tab
     */
    private void initToolbar(RunTab runTab) {
        // A new toolbar is created on each call; the table is already in `runParent` by this
        // point, so `get(0)` has a child to inspect.
        this.toolbar = new RunToolbar(this.run, runTab, this);
        ObservableList<Node> children = runParent.getChildren();
        // An earlier toolbar at index 0 is replaced, so repeated `init` calls do not stack
        // toolbars.
        if (children.get(0) instanceof RunToolbar) {
            children.remove(0);
        }
        children.add(0, toolbar);
    }

    /**
     * @return toolbar
     */
    public RunToolbar getToolbar() {
        return toolbar;
    }

    /**
     * @return action table
     */
    public TableView<RunAction> getActionTable() {
        return actionTable;
    }

    /**
     * Collects hidden columns and reloads the run tab data.
     *
     * @throws DatasqillException if data loading fails
     */
    public void refresh() throws DatasqillException {
        ArrayList<String> hidden = new ArrayList<>();
        // The titles of invisible columns are collected; for example, hiding only "Status" gives
        // ["Status"], which is passed to the tab before it loads.
        actionTable.getColumns().filtered(col -> !col.isVisible()).forEach(col -> {
            hidden.add(col.getText());
        });
        this.currentRunTab.setHiddenColumns(hidden);
        this.currentRunTab.load();
    }

    /**
     * Reloads run data and refreshes the action table (with or without history).
     *
     * @throws DatasqillException if data loading fails
     */
    public void reload() throws DatasqillException {
        run = currentRunTab.getModelData();
        try {
            List<RunAction> runActions = currentRunTab.getRunActions();
            if (runActions == null) {
                runActions = List.of();
            }
            // With history on, every action is shown; otherwise only actions whose `isCurrent` is
            // true are kept. For example, three actions with one current give a single row.
            if (currentRunTab.getShowHistory()) {
                actionTable.refreshItems(FXCollections.observableArrayList(runActions));
            } else {
                List<RunAction> filteredRunActions = runActions.stream()
                        .filter(RunAction::isCurrent)
                        .collect(Collectors.toList());
                actionTable.refreshItems(FXCollections.observableArrayList(filteredRunActions));
            }
        } catch (Exception e) {
            throw wrapRunContentError("Run action table", "RunContentCTL.reload", e);
        }
    }

    private static DatasqillException wrapRunContentError(String logicalSource, String physicalSource, Exception e) {
        // An existing `DatasqillException` passes through unchanged; any other exception is
        // wrapped with the given logical and physical source names.
        if (e instanceof DatasqillException datasqillException) {
            return datasqillException;
        }
        return new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR,
                "gui", logicalSource, physicalSource, e));
    }

    /**
     * Releases toolbar state when the run tab closes.
     */
    public void cleanUp() {
        // `toolbar` is set only by `init`, so cleanup right after construction does nothing.
        if (toolbar != null) {
            toolbar.clearReferences();
        }
    }

    /**
     * Documentation is never saved, because this dialog source is read-only.
     */
    @Override
    public void saveDoc(final String newDocumentation) {
    }

    @Override
    public BooleanExpression getEditableProperty() {
        // A new property is returned on each call, always false here, so documentation cannot be
        // edited.
        return new SimpleBooleanProperty(false);
    }

    @Override
    public BooleanExpression getAuthProperty() {
        // Always true, so the authorization check never blocks this source.
        return new SimpleBooleanProperty(true);
    }

    @Override
    public Button getEditButton() {
        return null;
    }
    @Override
    public String getDocDialogTitle() {
        return "";
    }

    @Override
    public StringProperty getDocumentationValueProperty() {
        return new SimpleStringProperty("");
    }
}
