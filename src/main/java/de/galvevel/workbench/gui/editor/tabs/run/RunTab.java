package de.galvevel.workbench.gui.editor.tabs.run;

import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.batchinstance.ReadBatchInstanceRequestPayload;
import de.galvevel.datasqill.entity.batchinstance.ReadBatchInstanceResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunAction;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunActionQueue;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree.Run;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.run.toolbar.RefreshPane;
import de.galvevel.workbench.gui.editor.tabs.run.toolbar.RunTimer;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;

/**
 * Run tab with display of action queue.
 *
 */
public class RunTab extends EditorTab<Run> {

    // ///////////////////////////////////////////////////////////////////////
    // Attributes.
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(RunTab.class.getName());

    /**
     * View with MVP to display run table content
     */
    private RunContentView runContentView;

    /**
     * List of actions
     */
    private List<RunAction> runActions = new ArrayList<>();

    /**
     * Refresh time, e.g. "10 sec."
     */
    private String refreshTime;

    /**
     * Shall the history actions be displayed?
     */
    private boolean showHistory;

    /**
     * Hidden columns in action table by tab binding.
     * (if table regenerates)
     */
    private List<String> hiddenColumns = new LinkedList<>();

    /**
     * Timer to execute timed tasks depending on {@link #refreshTime}
     */
    private RunTimer runTimer;

    /**
     * Pane to indicate time until automatic refresh, and to initiate manual refresh
     */
    private RefreshPane refreshPane;

    /**
     * Configuration for visibility of action table columns on this tab.
     */
    private final ActionTableConfig actionTableConfig = new ActionTableConfig();

    /**
     * Tab was closed; stop background tasks and release timer.
     */
    private boolean closed;

    /**
     * The run has reached a final state; no further auto-refresh is needed.
     */
    private boolean batchInstanceIsFinal;

    /**
     * Main editor tabs / coordinator.
     */
    private final EditorTabs editorTabs;

    // ///////////////////////////////////////////////////////////////////////
    // Constructors.
    // ///////////////////////////////////////////////////////////////////////

    ChangeListener<? super Boolean>  notSelectedListener;

    /**
     * Constructor.
     *
     * @param value
     *            the value.
     * @param refreshTime
     *            the refresh time
     */
    public RunTab(Run value, String refreshTime, EditorTabs editorTabs) {
        // The tab colour and name follow the run's connection through its properties, so the run
        // and its connection must be non-null here.
        super(value, IconService.getIconAsImageView(IconSize.PIX16, Icon.RUN),
                new SimpleBooleanProperty(false),
                value.getDbConnection().colorProperty(),
                value.getDbConnection().nameProperty());
        this.refreshTime = refreshTime;
        this.editorTabs = editorTabs;
        // The title comes from the run's batch name and is set again after every load.
        setTitle();

        // Stop the refresh timer while the tab is not selected, resume it when selected again
        notSelectedListener = (observable, oldValue, newValue) -> onTabSelectedChanged((boolean) newValue);
        // The listener is kept in a field so that onClosed can remove it again.
        selectedProperty().addListener(notSelectedListener);
    }

    /**
     * Called when the user switches to or away from this tab.
     */
    private void onTabSelectedChanged(boolean tabSelected) {
        // Selection changes that arrive after closing must not restart the timer that onClosed
        // stopped.
        if (closed) {
            return;
        }
        // Leaving the tab stops the countdown. Coming back resumes it without forcing an immediate
        // refresh.
        if (!tabSelected) {
            stopRunTimer();
            return;
        }
        resumeAutoRefreshTimer(false);
    }

    /**
     * Intentionally empty: the title is not bound but written by setTitle, because the batch name
     * changes with each load.
     */
    @Override
    protected void setTitleBinding() {
        // bound manually in setTitle
    }

    private void setTitle() {
        Run run  = getModelData();
        LOGGER.config("Run in Tab: setTitleBinding to " + run);
        textProperty().set(run.getBatchName());
    }

    @Override
    protected void setClosableBinding() {
        // The tab cannot be closed while one of its dialogs is open.
        closableProperty().bind(hasOwnedDialogProperty().not());
    }

    // ///////////////////////////////////////////////////////////////////////
    // Setter and getter.
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Getter.
     *
     * @return the refresh time
     */
    public String getRefreshTime() {
        return refreshTime;
    }

    /**
     * @return main editor tabs / coordinator
     */
    public EditorTabs getEditorTabs() {
        return editorTabs;
    }

    /**
     * Setter.
     *
     * @param time the refresh time
     */
    public void setRefreshTime(String time) {
        refreshTime = time;
    }

    /**
     * Per-tab action table column visibility.
     *
     * @return configuration for this tab's action table
     */
    public ActionTableConfig getActionTableConfig() {
        return actionTableConfig;
    }

    /**
     * @return timer that triggers periodic refreshment
     */
    public RunTimer getRunTimer() {
        return runTimer;
    }

    /**
     * Stops the automatic refresh timer for this tab.
     */
    public void stopRunTimer() {
        if (runTimer != null) {
            runTimer.stop();
        }
    }

    /**
     * Setter.
     *
     * @param timer the run timer
     */
    public void setRunTimer(RunTimer timer) {
        runTimer = timer;
    }

    /**
     * @return pane for refresh countdown
     */
    public RefreshPane getRefreshPane() {
        return refreshPane;
    }

    /**
     * Setter.
     *
     * @param pane the refresh pane
     */
    public void setRefreshPane(RefreshPane pane) {
        refreshPane = pane;
    }

    /**
     * Call to (re)start the auto-refresh timer again
     *
     * @param forceFirstRefresh passed on to the run timer when it is started
     */
    public void resumeAutoRefreshTimer(boolean forceFirstRefresh) {
        Run run = getModelData();
        // A run with status "F" is final, so the timer stays stopped and is never restarted from
        // here.
        if (batchInstanceIsFinal || (run != null && "F".equals(run.getStatus()))) {
            stopRunTimer();
            return;
        }

        // An interval of zero or less means manual refresh only: the refresh button is shown and
        // the timer is stopped.
        int timerSeconds = refreshIntervalSeconds();
        if (timerSeconds <= 0) {
            if (refreshPane != null) {
                refreshPane.resetAndShowButton();
            }
            stopRunTimer();
            return;
        }
        // Until setRunTimer has been called there is nothing to start.
        if (runTimer == null) {
            return;
        }
        if (refreshPane != null) {
            refreshPane.updateCountdown(timerSeconds);
        }
        runTimer.start(timerSeconds, forceFirstRefresh);
    }

    private int refreshIntervalSeconds() {
        // Only the form "<n> sec." enables auto refresh. "10 sec." gives 10, and any other text or
        // null gives 0. A non-numeric prefix such as "x sec." makes parseInt throw
        // NumberFormatException.
        if (refreshTime == null || !refreshTime.endsWith(" sec.")) {
            return 0;
        }
        String secondsStr = refreshTime.substring(0, refreshTime.length() - " sec.".length()).trim();
        return Integer.parseInt(secondsStr);
    }

    /**
     * @return <code>true</code> if execution history should be displayed, <code>false</code> if not.
     */
    public boolean getShowHistory() {
        return showHistory;
    }

    /**
     * Setter.
     *
     * @param doShowHistory set to <code>true</code> if execution history should be displayed, <code>false</code> if not.
     */
    public void setShowHistory(boolean doShowHistory) {
        showHistory = doShowHistory;
    }

    /**
     * @return the runActions
     */
    public List<RunAction> getRunActions() {
        return runActions;
    }

    /**
     * Lets the next {@link #load()} read the run again: a control action (e.g. a restart) may leave the final state.
     */
    public void clearFinal() {
        batchInstanceIsFinal = false;
    }

    /**
     * @return the hiddenColumns
     */
    public List<String> getHiddenColumns() {
        return hiddenColumns;
    }

    /**
     * @param hiddenColumns the hiddenColumns to set
     */
    public void setHiddenColumns(List<String> hiddenColumns) {
        this.hiddenColumns = hiddenColumns;
    }

    @Override
    protected void onClosed() {
        // The closed flag is set first so that selection events fired while closing are ignored.
        // References are dropped only after the timer and presenter are stopped. From then on
        // getRunActions returns null.
        closed = true;
        stopRunTimer();
        selectedProperty().removeListener(notSelectedListener);
        super.onClosed();
        if (runContentView != null && runContentView.getPresenter() != null) {
            runContentView.getPresenter().cleanUp();
        }
        runContentView = null;
        runTimer = null;
        refreshPane = null;
        runActions = null;
        // Queues a garbage-collection hint on the FX thread after the released references.
        Platform.runLater(System::gc);
    }

    @Override
    public DocDialog getDocDialog(){
        // Needs a loaded, open tab: runContentView is null before the first load and after close.
        return this.runContentView.getPresenter();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Public Methods.
    // ///////////////////////////////////////////////////////////////////////

    @Override
    public void load() throws DatasqillException {
        // Once the run is final, loading is a no-op until clearFinal is called.
        if (batchInstanceIsFinal) {
            return;
        }
        Run run = getModelData();
        // The status is captured before loadRun overwrites it, so the toolbar can react to the
        // transition.
        String previousStatus = run.getStatus();
        loadRun();
        notifyViews(previousStatus);
        // Reaching the final state happens once per run: the timer stops and the recent-runs list
        // of the transDB is refreshed.
        if ("F".equals(run.getStatus())) {
            batchInstanceIsFinal = true;
            stopRunTimer();
            editorTabs.getEditorCTL().refreshRecentRunsInTransDb((TransDbConnection) run.getDbConnection());
            return;
        }
        resumeAutoRefreshTimer(false);
    }

    private void loadRun() throws DatasqillException {
        Run run = getModelData();
        try {
            long batchInstanceId = run.getMappedPK().getId();
            // A negative id means the run has no batch instance to read. The action list becomes
            // empty and the run header stays unchanged.
            if (batchInstanceId >= 0) {
                DbConnection conn = run.getDbConnection();
                ServerResponse response = conn.requireServiceClient().execute(
                        new ServerRequest(ServerCommand.READ_BATCH_INSTANCE,
                                new ReadBatchInstanceRequestPayload(batchInstanceId, "FULL")), conn.getToken());
                ReadBatchInstanceResponsePayload payload = (ReadBatchInstanceResponsePayload) response.getPayload(ReadBatchInstanceResponsePayload.class);
                if (payload == null) {
                    throw new DatasqillException(DatasqillErrorID.ERR_ILLEGAL_PAYLOD, "gui", "Read batch instance", "RunTab.loadRun");
                }
                // The queue is converted before anything is written, so a failure here leaves both
                // the run header and runActions as they were.
                List<RunAction> fetchedActions = RunActionQueue.fromPayload(conn, payload.getQueue());
                applyHeaderAndStatistics(run, payload);
                runActions = fetchedActions;
            } else {
                runActions = new ArrayList<RunAction>();
            }
        } catch (DatasqillException e) {
            throw e;
        } catch (Exception e) {
            throw wrapRunTabError(e);
        }
    }

    /**
     * Update UI to display the loaded run. Does not perform any load/data retrieval of run data.
     * @param previousStatus status before the load, passed on to the toolbar
     */
    private void notifyViews(String previousStatus) throws DatasqillException {
        setTitle();
        // This must be decided before setRunAsTabContent builds a view. A freshly built view
        // already shows the new data, so only an existing view is reloaded.
        boolean contentRebuilt = getContent() == null || runContentView == null; // new content?
        setRunAsTabContent();
        if (!contentRebuilt && runContentView != null && runContentView.getPresenter() != null) {
            reload();
        }
        if (runContentView != null && runContentView.getPresenter() != null
                && runContentView.getPresenter().getToolbar() != null) {
            runContentView.getPresenter().getToolbar().syncChromeAfterLoad(previousStatus);
        }
    }

    /**
     * Redraws from the actions already loaded, without reading from the server.
     */
    public void applyShowHistoryFilter() throws DatasqillException {
        reload();
    }

    private static void applyHeaderAndStatistics(Run run, ReadBatchInstanceResponsePayload payload) {
        run.setBatchName(payload.getBatchName());
        run.setStatus(payload.getBatchStatus());
        // A null total count or config order keeps the previous value. Null statistics become an
        // empty string.
        if (payload.getTotalCnt() != null) {
            run.setTotalCount(payload.getTotalCnt());
        }
        run.setCategory(payload.getCategory());
        run.setRefDate(payload.getRefDate());
        if (payload.getConfigOrder() != null) {
            run.setConfigOrder(payload.getConfigOrder());
        }
        run.setConfigIcon(payload.getConfigIcon());
        String statistics = payload.getStatistics();
        run.setStatistics(statistics == null ? "" : statistics);
    }

    /**
     * Display current run by triggering MVP of {@link #runContentView} and showing the resulting view.
     * Consider using {@link #load()} if main data should be re-loaded.
     */
    private void setRunAsTabContent() throws DatasqillException {
        Run run = getModelData();
        // Update display via MVP
        boolean doInitiateUIDisplay = getContent() == null || runContentView == null;

        if (doInitiateUIDisplay) {
            // When the content was removed but a view still exists, its presenter is cleaned up
            // before it is replaced.
            if (runContentView != null && runContentView.getPresenter() != null) {
                runContentView.getPresenter().cleanUp();
            }
            runContentView = new RunContentView(run, this);
            setContent(runContentView.getView());
        } else {
            // With an existing view only the statistics table is refreshed here. The action table
            // is redrawn by reload in notifyViews.
            runContentView.getPresenter().setStatisticsKeyValueTable();
        }
        editorTabs.getEditorCTL().showAndEnableDocumentation();
    }

    @Override
    public TransDbConnection getTransDbOfTab() {
        return getTransDbOfTabViaModelData();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Private Methods.
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Redraws run page via the presenter, if present.
     */
    private void reload() throws DatasqillException {
        if (runContentView == null || runContentView.getPresenter() == null) {
            return;
        }
        runContentView.getPresenter().reload();
    }

    private static DatasqillException wrapRunTabError(Exception exception) {
        if (exception instanceof DatasqillException datasqillException) {
            return datasqillException;
        }
        // Every non-Datasqill failure is reported under this one error id, with the original
        // exception kept as the cause.
        return new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR, "gui", "Run tab",
                "RunTab.loadRun", exception));
    }

}
