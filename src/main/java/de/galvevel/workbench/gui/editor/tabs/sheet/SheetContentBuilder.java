/*
 * Builds the editor view for one sheet and fills it from the database in stages. The view skeleton
 * is built on the calling thread, and the database reads run on the thread pool. The graph is then
 * painted across several later FX pulses: actions first, then objects, then the copy into the
 * model together with connections. The tab's busy indicator is tied to an epoch captured at the
 * start, and every exit path of the load chain clears that epoch. The mutable fields track
 * whichever sheet was last loaded, focused or given corner documentation, and the validation
 * dialog, the corner documentation and the app-wide hot keys all read them.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet;

import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.entity.sheetvalidate.SheetValidationError;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.concurrent.ThreadPool;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.controls.dialog.markdown.MarkdownWebviewView;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.SheetDocDialog;
import de.galvevel.workbench.gui.editor.tabs.sheet.toolbar.SheetToolbar;
import de.galvevel.workbench.gui.editor.tabs.sheet.validationdialog.ValidationCTL;
import de.galvevel.workbench.gui.editor.tabs.sheet.validationdialog.ValidationView;
import de.galvevel.workbench.gui.editor.tabs.sheet.validationdialog.model.SheetValidationModel;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Dialog;
import javafx.stage.Modality;
import javafx.util.Callback;

import org.springframework.stereotype.Component;

/**
 * One instance serves every sheet, so each load, focus or corner-documentation refresh overwrites
 * the shared sheet, tab and view fields that later calls act on.
 */
@Component
public class SheetContentBuilder {

    private static final Logger LOGGER = Logger.getLogger(SheetContentBuilder.class.getName());

    /**
     * Set only by the full loadSheetContentView overload and never cleared; the corner
     * documentation stays hidden until it is set.
     */
    private EditorCTL editorCTL;

    private SheetTab sheetTab;

    private Sheet sheet;

    private SheetContentView sheetContentView;

    @Inject
    TransDbModel transDbModel;

    @Inject
    SheetValidationModel sheetValidationModel;

    @Inject
    HotKeyManager hotKeyMngr;

    @Inject
    private ThreadPool threadPool;

    /**
     * Created lazily on first use and then reused for every sheet; after disposeSheetDocumentation
     * the next use builds a new one.
     */
    private MarkdownWebviewView sheetDocumentationView;

    public SheetContentBuilder() {
        LOGGER.config("Constructor called");
    }

    /**
     * Overload without a load callback and without a prefetched edit info.
     */
    public SheetContentView loadSheetContentView(final EditorCTL editorCTL,
            final SheetTab tab,
            final Sheet sheet,
            final boolean withLock) {
        return loadSheetContentView(editorCTL, tab, sheet, withLock, null, null);
    }

    /**
     * Overload without a load callback; the prefetched edit info is passed on to the sheet load
     * calls.
     */
    public SheetContentView loadSheetContentView(final EditorCTL editorCTL,
            final SheetTab tab,
            final Sheet sheet,
            final boolean withLock,
            final EditInfo prefetchedEditInfo) {
        return loadSheetContentView(editorCTL, tab, sheet, withLock, null, prefetchedEditInfo);
    }

    public SheetContentView loadSheetContentView(final EditorCTL editorCTL,
            final SheetTab tab,
            final Sheet sheet,
            final boolean withLock,
            final Callback<Void, Void> loadCallback,
            final EditInfo prefetchedEditInfo) {
        // Returns the view at once while the content is still loading; the busy indicator is
        // cleared later by the background chain, not by this method.
        LOGGER.config(this + ": LOAD SHEET CONTENT ...");
        this.editorCTL = editorCTL;
        this.sheetTab = tab;
        final String sheetTitle = sheet.getTitle();
        final String msgMain = "load sheet '" + sheetTitle + "': DB & GUI";
        final long startMain = LogUtilities.startPerformanceLog(LOGGER, SheetContentBuilder.class.getName(), msgMain);
        final String msgGuiSkeleton = "build sheet '" + sheetTitle + "' GUI skeleton";
        final long startGuiSkeleton = LogUtilities.startPerformanceLog(LOGGER, SheetContentBuilder.class.getName(), msgGuiSkeleton);
        this.sheet = sheet;
        final SheetContentView sheetContentView = new SheetContentView();
        try {
            // A busy state already set by an outer caller is kept, so its message is not replaced.
            if (!tab.isBusy()) {
                tab.setBusy(true, "Loading sheet '" + sheetTitle + "'...");
            }
            // The epoch is read after the busy state is set and handed to every later clearBusy
            // call, which ties those calls to this load request.
            final int busyEpoch = tab.getBusyEpoch();
            // The load starts before the skeleton is built. All painting is posted with
            // Platform.runLater, so when this runs on the FX thread, painting waits until build
            // has finished.
            loadDBUpdateGUIThread(sheet, sheetContentView, tab, withLock, msgMain, startMain, prefetchedEditInfo, busyEpoch, loadCallback);
            sheetContentView.build(sheet, tab);
            // Lets the sheet model ask the graph pane for a new layout without holding a reference
            // to the view.
            sheet.setSheetRequestLayoutCallback(v -> {
                sheetContentView.getSheetGraphPane().requestLayout();
                return null;
            });
            LogUtilities.stopPerformanceLog(LOGGER, SheetContentBuilder.class.getName(), msgGuiSkeleton, startGuiSkeleton);
        } catch (Exception e) {
            // Clears the busy state without an epoch; the background load may already be running
            // and clears its own epoch later.
            tab.setBusy(false);
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load sheet", sheet.getTitle(), e);
        }
        // The view is stored and the keys are bound even when the skeleton failed, so the hot keys
        // point at this view's toolbar.
        this.sheetContentView = sheetContentView;
        registerSheetKeys();
        return sheetContentView;
    }

    /**
     * Runs the database reads on the thread pool and hands painting to the FX thread. Whether busy
     * gets cleared depends on whether painting was scheduled.
     */
    private void loadDBUpdateGUIThread(final Sheet sheet,
            final SheetContentView sheetContentView,
            final SheetTab loadingTab,
            final boolean withLock,
            final String msgMain,
            final long startMain,
            final EditInfo prefetchedEditInfo,
            final int busyEpoch,
            final Callback<Void, Void> loadCallback) {
        final String sheetTitle = sheet.getTitle();
        threadPool.execute(() -> {
            // Becomes true once painting is scheduled; from then on the paint chain owns clearing
            // the busy state, and the finally block leaves it alone.
            final AtomicBoolean connectionsFxScheduled = new AtomicBoolean(false);
            try {
                final String msg = "load sheet '" + sheetTitle + "' from DB: sheet/action/object/aSource/aTarget";
                final long start = LogUtilities.startPerformanceLog(LOGGER, SheetContentBuilder.class.getName(), msg);
                sheet.beginContentLoad();
                Sheet sheetLoaded = null;
                boolean lockError = false;
                // If locking fails, the error dialog is shown and the sheet is loaded without a
                // lock, so the user still sees its content.
                if (withLock) {
                    try {
                        sheetLoaded = transDbModel.loadSheet1SheetWithLock(sheet, prefetchedEditInfo);
                        // Handed to editSheetMode on the FX thread; when it is called, it rolls
                        // the sheet back through this view's toolbar.
                        final Callback<Void, Void> autoRollBackCallback = (Void v) -> {
                            sheetContentView.getSheetToolbar().rollback(null);
                            return null;
                        };
                        Platform.runLater(() -> sheet.getDbConnection().editSheetMode(sheet, autoRollBackCallback));
                    } catch (Exception e) {
                        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Lock sheet for editing", sheetTitle, e);
                        sheetLoaded = transDbModel.loadSheet1Sheet(sheet, prefetchedEditInfo);
                        lockError = true;
                    }
                } else {
                    sheetLoaded = transDbModel.loadSheet1Sheet(sheet, prefetchedEditInfo);
                }
                // Example: withLock true with a successful lock gives false, so nodes are not
                // locked; withLock false, or a failed lock, gives true. The flag goes on both
                // sheets because actions and objects are painted from the loaded copy and
                // connections from the tab's sheet.
                final boolean lockOnCreate = !withLock || lockError;
                sheet.setLockGraphNodesOnCreate(lockOnCreate);
                sheetLoaded.setLockGraphNodesOnCreate(lockOnCreate);
                // Actions, then objects, then action sources and targets, each step filling
                // sheetLoaded in turn.
                transDbModel.loadSheet2Actions(sheetLoaded);
                transDbModel.loadSheet3Objects(sheetLoaded);
                transDbModel.loadSheet4ActionTargetsSources(sheetLoaded);
                connectionsFxScheduled.set(true);
                // Final copies so the lambda can capture the values that were chosen in the
                // branches above.
                final Sheet sheetLoaded2 = sheetLoaded;
                final boolean lockError2 = lockError;
                Platform.runLater(() -> paintSheetGraphChunked(loadingTab, sheetContentView, sheet, sheetLoaded2, sheetTitle,
                    lockError2, busyEpoch, msgMain, startMain, loadCallback));
                LogUtilities.stopPerformanceLog(LOGGER, SheetContentBuilder.class.getName(), msg, start);
            } catch (Exception e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load sheet from DB", sheetTitle, e);
            } finally {
                // Covers any failure before painting was scheduled, such as a fallback load that
                // also throws.
                if (!connectionsFxScheduled.get()) {
                    // DB/thread errors without FX paint must still clear per-tab busy
                    Platform.runLater(() -> loadingTab.clearBusy(busyEpoch));
                }
            }
            LOGGER.config("Thread DONE");
            // The pool task returns a value that this method does not use.
            return "OK";
        });

    }

    /**
     * Paints actions → objects → connections in sequence, each step in its own FX pulse.
     *
     * @param loadingTab      Tab that initiated the load
     * @param sheetContentView Content view to verify against the tab
     * @param sheet           Target sheet instance
     * @param sheetLoaded     Loaded sheet model from DB
     * @param sheetTitle      Sheet title for logging
     * @param lockError       Whether lock failed and read-only mode was used
     * @param busyEpoch       Epoch of the active busy request
     * @param msgMain         Performance log message for the whole load
     * @param startMain       Performance log start time
     * @param loadCallback    Optional callback invoked after the load completed
     */
    private void paintSheetGraphChunked(final SheetTab loadingTab,
            final SheetContentView sheetContentView,
            final Sheet sheet,
            final Sheet sheetLoaded,
            final String sheetTitle,
            final boolean lockError,
            final int busyEpoch,
            final String msgMain,
            final long startMain,
            final Callback<Void, Void> loadCallback) {
        // A newer content view for the same tab makes this load obsolete; the chain stops, but
        // this epoch is still released.
        if (isStaleSheetContent(loadingTab, sheetContentView)) {
            loadingTab.clearBusy(busyEpoch);
            return;
        }
        try {
            sheetContentView.getSheetToolbar().setEditInfoContent(false);
            // Receives a staleness check and a continuation. The continuation posts the next step
            // with runLater, so objects are painted in a later pulse than actions.
            sheetContentView.buildVWorkflow1Actions(sheetLoaded,
                () -> isStaleSheetContent(loadingTab, sheetContentView),
                () -> Platform.runLater(() -> paintObjectsThenConnections(loadingTab, sheetContentView, sheet,
                    sheetLoaded, sheetTitle, lockError, busyEpoch, msgMain, startMain, loadCallback)));
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load actions into sheet", sheetTitle, e);
            // A failure here ends the chain, so no later step would clear busy; it is cleared here
            // instead.
            loadingTab.clearBusy(busyEpoch);
        }
    }

    /**
     * Unlike the actions step, a failure while painting objects is only logged, and the chain
     * still goes on to connections.
     */
    private void paintObjectsThenConnections(final SheetTab loadingTab,
            final SheetContentView sheetContentView,
            final Sheet sheet,
            final Sheet sheetLoaded,
            final String sheetTitle,
            final boolean lockError,
            final int busyEpoch,
            final String msgMain,
            final long startMain,
            final Callback<Void, Void> loadCallback) {
        if (isStaleSheetContent(loadingTab, sheetContentView)) {
            loadingTab.clearBusy(busyEpoch);
            return;
        }
        try {
            sheetContentView.buildVWorkflow2Objects(sheetLoaded);
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load objects into sheet", sheetTitle, e);
        }
        // Connections are painted one pulse later, and staleness is checked again because the tab
        // may have changed in between.
        Platform.runLater(() -> {
            if (isStaleSheetContent(loadingTab, sheetContentView)) {
                loadingTab.clearBusy(busyEpoch);
                return;
            }
            try {
                // The loaded data is copied into the tab's sheet first, because connections are
                // built from that sheet and not from sheetLoaded.
                transDbModel.loadSheet5CopyToModel(sheet, sheetLoaded);
                sheetContentView.buildVWorkflow3ActionSourcesTargets(sheet);
                sheetContentView.buildVWorkflow4ListenVFlowModel();
                sheetContentView.applyCanvasScale();
                LogUtilities.stopPerformanceLog(LOGGER, SheetContentBuilder.class.getName(), msgMain, startMain);
                // Both resets come after the copy and after the connections are built, so the
                // loaded state becomes the clean baseline.
                sheet.resetDocumentationDirtyBaseline();
                sheet.clearDirtyAfterContentLoad();
                // Documentation is deferred to a later pulse; it reads the shared fields as they
                // stand at that time.
                Platform.runLater(this::initSheetDocumentationAtCorner);
                // The callback runs before busy is cleared, and a failure in it goes to the catch
                // below.
                if (loadCallback != null) {
                    loadCallback.call(null);
                }
            } catch (Exception e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load connections into sheet", sheetTitle, e);
            } finally {
                // Clears busy after success and after failure alike, one pulse later.
                Platform.runLater(() -> loadingTab.clearBusy(busyEpoch));
            }
        });
    }

    private void initSheetDocumentationAtCorner() {
        // No-op until a full load has set the editor and a sheet has been set.
        if (sheet == null || editorCTL == null) {
            return;
        }
        if (sheetDocumentationView == null) {
            sheetDocumentationView = new MarkdownWebviewView();
        }
        // The domain instance stays null when the sheet has no connection or no matching tree
        // item.
        final ConnectionItem connectionItem = sheet.getDbConnection() != null
            ? TreeNavigation.findConnectionItem(sheet.getDbConnection())
            : null;
        sheetDocumentationView.getPresenter().setDomainInstance(connectionItem != null ? connectionItem.getDomainInstance() : null);
        sheetDocumentationView.getPresenter().setDocumentationProperty(sheet.documentationProperty());
        sheet.documentationProperty().unbind();
        // The info pane is updated only when the current view provides a documentation dialog.
        final DocDialog docDialog = sheetContentView != null ? sheetContentView.getSheetDocDialog() : null;
        if (docDialog != null) {
            editorCTL.updateInfoPane(sheetDocumentationView.getView(), docDialog);
        }
    }

    /**
     * Stale only when the tab shows a different SheetContentView. If the content is null or some
     * other node type, the check returns false and loading goes on.
     */
    private static boolean isStaleSheetContent(final SheetTab loadingTab, final SheetContentView sheetContentView) {
        final Node content = loadingTab.getContent();
        if (!(content instanceof SheetContentView)) {
            return false;
        }
        return content != sheetContentView;
    }

    /**
     * Cleans up the presenter before dropping the view, so the next use starts with a fresh one.
     */
    public void disposeSheetDocumentation() {
        if (sheetDocumentationView != null) {
            sheetDocumentationView.getPresenter().cleanUp();
            sheetDocumentationView = null;
        }
    }

    /**
     * Opens a non-modal validation window at once and fills it when the background validation
     * finishes. The sheet and tab are captured first, so a later focus change does not redirect
     * the results.
     */
    public void onShowSheetValidation() {
        if (sheetTab == null) {
            return;
        }
        sheetTab.setBusy(true, "Sheet validation for '" + sheet.getTitle() + "'...");
        final int busyEpoch = sheetTab.getBusyEpoch();
        final Dialog<Void> validationWindow = DialogDefault.emptyDialog("Sheet validation for '" + sheet.getTitle() + "'");
        final ValidationView validationView = new ValidationView();
        final ValidationCTL validationCTL = validationView.getPresenter();
        // The window is prepared and shown before validating starts, so it is visible while the
        // work runs.
        validationCTL.prepareValidating();
        validationWindow.getDialogPane().setContent(validationView.getView());
        validationWindow.setHeaderText(null);
        validationWindow.initModality(Modality.NONE);
        validationWindow.initOwner(ToolBarDialog.ownerWindowForTab(sheetTab));
        validationWindow.setResizable(true);
        sheetTab.trackDialog(validationWindow);
        validationWindow.show();
        final ThreadPool threadPool = BeanProvider.getBean(ThreadPool.class);
        final Sheet sheetRef = sheet;
        final SheetTab tabRef = sheetTab;
        threadPool.execute(() -> {
            try {
                final ObservableList<SheetValidationError> sheetValidationErrors = sheetValidationModel.validate(
                    sheetRef.getDbConnection(), sheetRef.getMappedPK().getId());
                // Busy is cleared even when the user has closed the window; in that case the
                // results are simply dropped.
                Platform.runLater(() -> {
                    tabRef.clearBusy(busyEpoch);
                    if (!validationWindow.isShowing()) {
                        return;
                    }
                    validationCTL.setTableContent(sheetValidationErrors);
                });
            } catch (Exception e) {
                // On failure the still-open window is closed before the error dialog appears.
                Platform.runLater(() -> {
                    tabRef.clearBusy(busyEpoch);
                    if (validationWindow.isShowing()) {
                        validationWindow.close();
                    }
                    LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Validate sheet", sheetRef.getTitle(), e);
                });
            }
        });
    }

    /**
     * Takes the sheet, and the tab when it is a SheetTab, from the host, and pushes the given
     * documentation text directly. The domain instance here comes from the host, not from the tree
     * lookup.
     */
    public void refreshCornerDocumentation(final SheetDocDialog host,
            final String documentation) {
        this.sheet = host.getSheet();
        if (host.ownerEditorTab() instanceof SheetTab tab) {
            this.sheetTab = tab;
        }
        if (sheetDocumentationView == null) {
            sheetDocumentationView = new MarkdownWebviewView();
        }
        sheetDocumentationView.getPresenter().setDomainInstance(host.documentationDomainInstance());
        sheetDocumentationView.getPresenter().setDocumentationProperty(sheet.documentationProperty());
        sheetDocumentationView.getPresenter().update(documentation);
        // Without an editor, set only by a load, the view is updated but not placed in the info
        // pane.
        if (editorCTL != null) {
            editorCTL.updateInfoPane(sheetDocumentationView.getView(), host);
        }
    }

    /**
     * Binds the app-wide keys to this instance's current toolbar, so the keys act on whichever
     * sheet was loaded or focused last. It needs sheetContentView to be non-null.
     */
    private void registerSheetKeys() {
        final SheetToolbar sheetToolbar = sheetContentView.getSheetToolbar();
        hotKeyMngr.registerOnApp(HotKey.EDIT, sheetToolbar::onLockAction);
        hotKeyMngr.registerOnApp(HotKey.CANCEL_RELOAD, sheetToolbar::onRollbackAction);
        hotKeyMngr.registerOnApp(HotKey.VALIDATE_SHEET, this::onShowSheetValidation);
        hotKeyMngr.registerOnApp(HotKey.SAVE, sheetToolbar::onCommitAction);
        hotKeyMngr.registerOnApp(HotKey.EXPORT_SHEET, sheetToolbar::onExportSQLAction);
        hotKeyMngr.registerOnApp(HotKey.FIND, sheetToolbar::focusSearchField);
        hotKeyMngr.registerOnApp(HotKey.RUN, sheetToolbar::onSheetRunAction);
        // The workflow builder registers its own keys next to the toolbar ones.
        sheetContentView.getVWorkflowBuilder().registerKeys();
    }

    /**
     * Also removes DELETE, COPY, PASTE, SELECT_ALL and DESELECT_ALL, which this class does not
     * register itself.
     */
    public void unregisterKeys() {
        hotKeyMngr.unregisterOnApp(HotKey.EDIT);
        hotKeyMngr.unregisterOnApp(HotKey.CANCEL_RELOAD);
        hotKeyMngr.unregisterOnApp(HotKey.VALIDATE_SHEET);
        hotKeyMngr.unregisterOnApp(HotKey.SAVE);
        hotKeyMngr.unregisterOnApp(HotKey.EXPORT_SHEET);
        hotKeyMngr.unregisterOnApp(HotKey.FIND);
        hotKeyMngr.unregisterOnApp(HotKey.RUN);
        hotKeyMngr.unregisterOnApp(HotKey.DELETE);
        hotKeyMngr.unregisterOnApp(HotKey.COPY);
        hotKeyMngr.unregisterOnApp(HotKey.PASTE);
        hotKeyMngr.unregisterOnApp(HotKey.SELECT_ALL);
        hotKeyMngr.unregisterOnApp(HotKey.DESELECT_ALL);
    }

    /**
     * Makes the given sheet the current one and re-registers its documentation and hot keys.
     */
    public void onFocus(final Sheet sheet, final SheetContentView sheetContentView) {
        this.sheet = sheet;
        this.sheetContentView = sheetContentView;
        // The tab is taken from the view, not from the caller, so the three fields stay consistent
        // with one another.
        this.sheetTab = sheetContentView.getSheetTab();
        initSheetDocumentationAtCorner();
        registerSheetKeys();
    }

    /**
     * Drops the sheet state and the documentation view but keeps the editor and leaves the hot
     * keys registered.
     */
    public void clearReferences() {
        disposeSheetDocumentation();
        sheetContentView = null;
        sheet = null;
        sheetTab = null;
    }
}
