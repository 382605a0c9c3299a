/*
 * Editor tab for one sheet, whose content is a SheetContentView produced by SheetContentBuilder.
 * The title and closable state are bound to the sheet's dirty flag. Every load variant goes
 * through loadSheetAndSetContent. A first or forced load checks the sheet's edit info on the
 * calling thread, while a tab that already shows a view checks it on the thread pool and returns
 * to the FX thread. The local edit id is compared with the database's latest to choose between
 * rebuilding the view and running focus handling, which with a lock also switches the connection
 * into edit mode. Closing tears the content down and rolls back if this sheet was being edited.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet;

import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.concurrent.ThreadPool;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.editor.tabs.sheet.toolbar.SheetToolbar;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

/**
 * A Tab in the project that shows the content of a sheet.
 *
 */
public class SheetTab extends EditorTab<Sheet> {
    private static final Logger LOGGER = Logger.getLogger(SheetTab.class.getName());

    /**
     * The builder is used for both the first build of the content and the focus handling on later
     * loads.
     */
    private final SheetContentBuilder sheetContentBuilder;
    /**
     * A one-shot callback that load consumes and then clears.
     */
    private Callback<Void, Void> callback;

    /**
     * Constructor
     *
     * @param sheet The sheet of this tab
     * @param callback The callback that shall be called on loading/focusing a Sheet
     * @param sheetContentBuilder The SheetContentBuilder to build the content of the tab
     */
    public SheetTab(final Sheet sheet,
                     final Callback<Void, Void> callback,
                     final SheetContentBuilder sheetContentBuilder) {
        // The sheet and its connection are dereferenced here, so neither may be null. The tab's
        // edit state, colour and name all come from that connection.
        super(sheet,
              IconService.getIconAsImageView(IconSize.PIX16, Icon.SHEET),
              sheet.getDbConnection().editThisSheetProperty(sheet),
              sheet.getDbConnection().colorProperty(),
              sheet.getDbConnection().nameProperty());
        this.sheetContentBuilder = sheetContentBuilder;
        this.callback = callback;
    }
    @Override
    protected void setTitleBinding() {
        //Create a binding that adds an asterisk if the tab is dirty
        Sheet sheet = getModelData();
        LOGGER.config("Sheet in Tab: setTitleBinding to " + sheet);
        StringProperty sheetTitle = sheet.titleProperty();
        textProperty().bind(
                Bindings.when(sheet.isDirty().not())
                        .then(sheetTitle)
                        .otherwise(new SimpleStringProperty("*").concat(sheetTitle))
        );
    }

    @Override
    protected void setClosableBinding() {
        Sheet sheet = getModelData();
        // The tab can be closed only when both hold: the sheet is not dirty and the tab owns no
        // open dialog.
        closableProperty()
                .bind(sheet.isDirty()
                        .not()
                        .and(hasOwnedDialogProperty().not()));
    }

    /**
     * Destroy the Tab
     */
    @Override
    protected void onClosed() {
        Sheet sheet = getModelData();
        // The sheet and connection are captured before teardown so the rollback check at the end
        // still has them.
        TransDbConnection tdb =  sheet != null ? sheet.getDbConnection() : null;
        SheetContentView content = (SheetContentView) getContent();
        super.onClosed();
        LOGGER.config("Rollback on close and clear references");
        // The finally block guarantees sheet.clearReferences even if a content teardown step
        // throws. That exception still propagates, which skips the unbinding and the rollback
        // below.
        try {
            if (content != null) {
                content.getSheetToolbar().clearReferences();
                // Nodes are unselected before the builder drops its references.
                content.getVWorkflowBuilder().unselectAllNodes();
                content.getVWorkflowBuilder().clearReferences();
                content.getSheetContentBuilder().unregisterKeys();
                content.getSheetContentBuilder().clearReferences();
            }
        } finally {
            if (sheet != null) {
                sheet.clearReferences();
            }
        }
        if (content != null) {
            content.clearReferences();
        }
        textProperty().unbind();
        closableProperty().unbind();
        // Rollback happens only if the connection was editing this very sheet. A failure is logged
        // and shown in a dialog, not rethrown.
        if (tdb != null && sheet != null && tdb.editThisSheet(sheet)) {
            //Leave edit mode via rollback.
            try {
                TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);
                transDbModel.transactionRollback(tdb);
                //always set to leave edit mode
                tdb.viewSheetMode();
            } catch (Exception e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Rollback transaction",
                        sheet.getTitle(), e);
            }
        }
    }

    /**
     * Get this tab's DocDialog
     *
     * @return The DocDialog
     */
    @Override
    public DocDialog getDocDialog() {
        // Returns null while the content is still the loading placeholder or has not been set.
        if (getContent() instanceof SheetContentView view) {
            return view.getSheetDocDialog();
        }
        return null;
    }

    /**
     * Loads the data of this SheetTab using the callback given to the constructor,
     * which is used only once.
     */
    @Override
    public void load() {
        loadWithCallback(callback);
        // Clearing the field means a second load passes a null callback.
        callback = null;
    }

    public void loadForceLoad(final Callback<Void, Void> callback) {
        // forceLoad rebuilds the view even if one is already shown.
        loadSheetAndSetContent(false, callback, true); //without lock
    }

    /**
     * Reloads the sheet without locking
     * @param callback the call back to use
     */
    public void loadWithCallback(final Callback<Void, Void> callback) {
        loadSheetAndSetContent(false, callback, false);
    }

    /**
     * Reloads the sheet with locking
     * @param callback the call back to use
     */
    public void loadWithLock(final Callback<Void, Void> callback) {
        loadSheetAndSetContent(true, callback, false);
    }

    /**
     * Load, create and set the graphical content of this tab.
     *
     * @param withLock if set, the sheet is loaded with lock for editing
     * @param callback if not null this callback is called after loading the
     *                 transformer
     * @param forceLoad If set, the content is rebuilt as if the Tab is loaded
     *                  for the first time.
     */
    private void loadSheetAndSetContent(boolean withLock,
                                        Callback<Void, Void> callback,
                                        boolean forceLoad) {
        boolean hasView = getContent() instanceof SheetContentView;
        // Fast path: an existing view needs only the edit-info check, which runs off the FX thread
        // so the tab stays responsive.
        if (!forceLoad && hasView) {
            // Run the edit-info lookup in the background.
            checkEditInfoThenApplyAsync(withLock, callback);
            return;
        }

        Sheet sheet = getModelData();
        EditInfoLoader editInfoLoader = BeanProvider.getBean(EditInfoLoader.class);
        EditorCTL editorCTL = BeanProvider.getBean(EditorCTL.class);
        EditInfo latestEditInfo = null;
        // sheetChanged defaults to true, so a failed lookup leans toward a rebuild with a null
        // EditInfo.
        boolean sheetChanged = true;

        setBusy(true, "Loading sheet '" + sheet.getTitle() + "'...");
        // The epoch is passed on so that a later clearBusy refers to this busy request.
        int busyEpoch = getBusyEpoch();
        try {
            EditInfoChange check = fetchEditInfoAndDetectChange(sheet, editInfoLoader);
            latestEditInfo = check.latestEditInfo();
            sheetChanged = check.sheetChanged();
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER,
                    "Load edit information", sheet.getTitle(), e);
        }

        // busyAlreadySet tells applyReloadOrFocus not to set the busy state a second time.
        applyReloadOrFocus(withLock, callback, forceLoad, latestEditInfo, sheetChanged, busyEpoch, true);
        editorCTL.showAndEnableDocumentation();
    }

    private void checkEditInfoThenApplyAsync(final boolean withLock,
                                             final Callback<Void, Void> callback) {
        Sheet sheet = getModelData();
        EditInfoLoader editInfoLoader = BeanProvider.getBean(EditInfoLoader.class);
        ThreadPool threadPool = BeanProvider.getBean(ThreadPool.class);
        EditorCTL editorCTL = BeanProvider.getBean(EditorCTL.class);

        // Only the database lookup runs on the pool. Both the error dialog and the UI update are
        // posted back with runLater.
        threadPool.execute(() -> {
            EditInfo latestEditInfo = null;
            boolean sheetChanged = true;
            try {
                EditInfoChange check = fetchEditInfoAndDetectChange(sheet, editInfoLoader);
                latestEditInfo = check.latestEditInfo();
                sheetChanged = check.sheetChanged();
            } catch (Exception e) {
                Platform.runLater(() ->
                        LogUtilities.logSevereExceptionAndShowDialog(LOGGER,
                                "Load edit information", sheet.getTitle(), e));
            }

            final EditInfo editInfoFinal = latestEditInfo;
            final boolean changedFinal = sheetChanged;
            Platform.runLater(() -> {
                // By the time the result arrives the tab may have been deselected or its content
                // replaced. The update is then dropped, and the callback is never invoked.
                if (!isSelected()) {
                    return;
                }
                if (!(getContent() instanceof SheetContentView)) {
                    return;
                }
                // Epoch 0 with busyAlreadySet false makes applyReloadOrFocus set the busy state
                // itself if it decides to rebuild.
                applyReloadOrFocus(withLock, callback, false, editInfoFinal, changedFinal, 0, false);
                editorCTL.showAndEnableDocumentation();
            });
        });
    }

    private EditInfoChange fetchEditInfoAndDetectChange(final Sheet sheet,
                                                        final EditInfoLoader editInfoLoader) throws Exception {
        TransDbConnection tdb = sheet.getDbConnection();

        // get Id of the currently loaded sheet
        final Long editIdOfSheet = sheet.getSheetEditInfo().getEditId();
        // A missing local id counts as 0.
        final long lastChangeIdActual = editIdOfSheet != null ? editIdOfSheet : 0;

        // get latest change Id from the database
        final EditInfo latestEditInfo = editInfoLoader.loadEditInfo(tdb, sheet);
        final Long resultId = latestEditInfo.getEditId();
        // A missing database id counts as Long.MAX_VALUE, so it always counts as changed.
        final long lastChangeIdDB = resultId != null ? resultId : Long.MAX_VALUE;

        // For example, local 12 against database 15 is changed, and 15 against 15 is not.
        final boolean sheetChanged = lastChangeIdActual < lastChangeIdDB;
        return new EditInfoChange(latestEditInfo, sheetChanged);
    }

    private boolean shouldRebuildContent(final boolean withLock,
                                         final Sheet sheet,
                                         final boolean sheetChanged,
                                         final boolean forceLoad) {
        TransDbConnection tdb = sheet.getDbConnection();
        boolean noContent = !(getContent() instanceof SheetContentView);
        // A rebuild happens when forced, when no view is shown yet, or when the sheet changed and
        // either a lock is requested or this sheet is not being edited. So a plain reload of a
        // sheet in edit mode keeps its view even if the database changed.
        return ((withLock || !tdb.editThisSheet(sheet)) && sheetChanged) || noContent || forceLoad;
    }

    private void applyReloadOrFocus(final boolean withLock,
                                    final Callback<Void, Void> callback,
                                    final boolean forceLoad,
                                    final EditInfo latestEditInfo,
                                    final boolean sheetChanged,
                                    final int busyEpoch,
                                    final boolean busyAlreadySet) {
        Sheet sheet = getModelData();
        TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);
        EditorCTL editorCTL = BeanProvider.getBean(EditorCTL.class);

        int epoch = busyEpoch;
        if (shouldRebuildContent(withLock, sheet, sheetChanged, forceLoad)) {
            if (!busyAlreadySet) {
                setBusy(true, "Loading sheet '" + sheet.getTitle() + "'...");
                epoch = getBusyEpoch();
            }
            // The placeholder replaces the old view while the new one is built.
            setContent(createLoadingPlaceholder());
            // Clear the sheet's references before the content is rebuilt.
            sheet.clearReferences();

            // In this branch the callback and the edit info go to the builder. In the focus branch
            // the callback is called directly.
            SheetContentView sheetContentView =
                    sheetContentBuilder.loadSheetContentView(editorCTL, this, sheet,
                    withLock, callback,
                    latestEditInfo);
            setContent(sheetContentView);
        } else {
            if (busyAlreadySet) {
                // Only the synchronous path set the busy state, so only that path clears it here.
                clearBusy(epoch);
            }
            // Add all handling that have to be done when the focus comes to the
            // tab (again)
            SheetContentView sheetContentView = (SheetContentView) getContent();
            sheetContentBuilder.onFocus(sheet, sheetContentView);
            // Load the sheet with lock and switch to edit mode if requested
            if (withLock) {
                try {
                    // The steps are load with lock, enter edit mode with an auto-rollback that
                    // goes through the toolbar, run the callback, then unlock the nodes. If any
                    // step throws, the nodes are locked again and the remaining steps, including
                    // the callback, are skipped.
                    transDbModel.loadSheet1SheetWithLock(sheet, latestEditInfo);
                    Callback<Void, Void> autoRollBackCallback = (Void v) -> {
                        sheetContentView.getSheetToolbar().rollback(null);
                        return null;
                    };
                    sheet.getDbConnection().editSheetMode(sheet, autoRollBackCallback);
                    if (callback != null) {
                        callback.call(null);
                    }
                    // Unlock the sheet to refresh the toolbar control ready
                    // for editing
                    sheet.unlockSheetNodes();
                } catch (Exception e) {
                    LogUtilities.logSevereExceptionAndShowDialog(LOGGER,
                            "Lock sheet for editing", sheet.getTitle(), e);
                    sheet.lockSheetNodes();
                }
            }
        }
    }

    /**
     * Get the toolbar of this Sheet
     *
     * @return The Toolbar
     */
    public SheetToolbar getSheetToolbar() {
        // The content must already be a SheetContentView; while the loading placeholder is shown,
        // the cast fails.
        return ((SheetContentView) getContent()).getSheetToolbar();
    }

    private static StackPane createLoadingPlaceholder() {
        Label label = new Label("Loading…");
        // The label is mouse transparent so clicks pass through it to the pane behind.
        label.setMouseTransparent(true);
        StackPane placeholder = new StackPane(label);
        StackPane.setAlignment(label, Pos.CENTER);
        return placeholder;
    }

    @Override
    public TransDbConnection getTransDbOfTab() {
        return getTransDbOfTabViaModelData();
    }

    /**
     * Pairs the database's latest edit info with the result of the id comparison.
     */
    private record EditInfoChange(EditInfo latestEditInfo, boolean sheetChanged) { }
}
