/*
 * Provides the toolbar of a single batch editor: lock, commit, rollback/reload, optional
 * validation, run, the next run time and edit information. Whether this batch is being edited is
 * worked out from the connection's batch edit properties. Lock starts editing through the tab.
 * Commit saves the batch, sets its next start date and returns the connection to view mode. A
 * failed commit sets a flag that keeps commit disabled until a rollback or a later successful
 * commit clears it. Rollback either just resets the tab, rolls the transaction back directly after
 * a failed commit, or asks the user to save, discard or cancel.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.toolbar;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.entity.runelements.RunElement;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.SaveDiscardCancelButtonType;
import de.galvevel.workbench.gui.controls.spacer.HGrowSpace;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.nextrun.BatchNextRun;
import de.galvevel.workbench.gui.editor.runelement.RunElementService;
import de.galvevel.workbench.gui.editor.tabs.batch.BatchTab;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.toolbar.EditableObjectToolBar;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.log.LogUtilities;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Orientation;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Separator;
import javafx.scene.text.Text;

/**
 * The toolbar for the Batch
 */
public class BatchToolbar extends EditableObjectToolBar {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(BatchToolbar.class.getName());
    private final TransDbModel transDbModel;
    private final Authorization auth;
    private final EditInfoLoader editInfoLoader;
    private final RunElementService runElementService;

    private final Batch batch;
    private final BatchTab batchTab;

    /**
     * True unless the connection is in batch edit mode for this exact batch id. For example, if
     * editBatch is true and editBatchId equals this id, the value is false, meaning this batch is
     * being edited. If another batch id is being edited, the value is true.
     */
    private final BooleanBinding notBlockedBatchAndThisBatch;

    // Flag for blocking the commit button after a failed commit
    private final BooleanProperty commitBlockedAfterFailure = new SimpleBooleanProperty(false);

    /**
     * Filled from the batch's cached edit information. setEditInfoContent refreshes it before each
     * commit.
     */
    private final Text editInfo = new Text();

    /**
     * Constructor
     *
     * @param batch The batch associated with the toolbar
     * @param batchTab the tab of the batch
     */
    public BatchToolbar(Batch batch, BatchTab batchTab) {
        this.batch = batch;
        this.batchTab = batchTab;
        Text nextRun = new Text();
        // The next run text is computed once, here; this class does not update it later.
        nextRun.setText(getNextRun());

        transDbModel = BeanProvider.getBean(TransDbModel.class);
        auth = BeanProvider.getBean(Authorization.class);
        editInfoLoader = BeanProvider.getBean(EditInfoLoader.class);
        runElementService = BeanProvider.getBean(RunElementService.class);

        editInfo.setText(batch.getBatchEditInfo().getEditInfoString());
        TransDbConnection transDb = batch.getDbConnection();
        // Built from connection properties, so every button bound to it follows edit mode changes
        // without further code.
        notBlockedBatchAndThisBatch = transDb.editBatchProperty()
                .and(transDb.editBatchIdProperty().isEqualTo(batch.getMappedPK().getId())).not();

        ToolbarIconButton btnBatchValidation = new ToolbarIconButton(event -> onValidate(),
                Icon.VALIDATE_SHEET, HotKey.VALIDATE_BATCH.getLabel());
        ToolbarIconButton btnRunBatch = new ToolbarIconButton(event -> onBatchRunAction(),
                Icon.RUN, HotKey.RUN.getLabel());

        // This listener is added before commit is bound below, so it also sees that change. It
        // switches the rollback button to a reload icon when this batch is not being edited and to
        // a rollback icon while it is.
        btnCommit.disableProperty().addListener(e -> {
            if (notBlockedBatchAndThisBatch.get()) {
                btnRollback.setIcon(Icon.EDITORRELOAD);
            } else {
                btnRollback.setIcon(Icon.EDITORROLLBACK);
            }
        });

        //disable lock button while the trans db is in edit mode or the user lacks the update right
        if (auth.isAuthorized(transDb, Right.EDITOR_BATCHES_BATCH_UPDATE)) {
            btnLock.disableProperty().bind(transDb.editInTransDbConnectionProperty());
        } else {
            btnLock.setDisable(true);
        }

        // Disable commit button unless this batch is in edit mode,
        // after a failed commit,
        // or if the time offset of the batch is negative
        btnCommit.disableProperty().bind(notBlockedBatchAndThisBatch.or(commitBlockedAfterFailure)
                .or(batch.timeOffsetProperty().lessThan(0)));

        // Button for starting the batch
        if (auth.isAuthorized(transDb, Right.EDITOR_BATCHES_BATCH_EXECUTE)) {
            // Without the execute right the run button stays disabled permanently. With it, the
            // button is disabled only while the connection is in edit mode.
            btnRunBatch.disableProperty().bind(transDb.editInTransDbConnectionProperty());
        } else {
            btnRunBatch.setDisable(true);
        }

        getItems().addAll(btnLock, new Separator(Orientation.VERTICAL),
                btnCommit, btnRollback, new Separator(Orientation.VERTICAL));

        try {
            // check if validation of batches is supported.
            if (transDb.supportsService(ServerCommand.RUN_ELEMENTS)) {
                getItems().add(btnBatchValidation);
            }
        } catch (DatasqillException e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Batch validation support",
                    transDb.getName(), e);
        }

        // The growing spacer pushes the next run time and the edit information to the right end of
        // the toolbar.
        getItems().addAll(btnRunBatch, new HGrowSpace(), new Separator(Orientation.VERTICAL), nextRun,
                new Separator(Orientation.VERTICAL), editInfo);
    }

    private void onValidate() {
        // "B" marks the run element as a batch, identified by the batch id and name, the same way
        // onBatchRunAction builds it.
        RunElement runElement = new RunElement("B", batch.getMappedPK().getId(), batch.getName());
        runElementService.showCyclicDependencies(batch.getDbConnection(), runElement, batchTab);
    }

    private String getNextRun() {
        BatchNextRun batchNextRun = batch.getBatchNextRun();
        if (batchNextRun != null) {
            // The start time is formatted as day.month.year hours:minutes:seconds on a second line
            // below "Next Run".
            LocalDateTime nextStartDate = batchNextRun.startDtProperty().getValue();
            return "Next Run \n" + nextStartDate.format(DateTimeFormatter
                    .ofPattern("dd.MM.yyyy HH:mm:ss"));
        } else {
            return "Next Run \nnot scheduled";
        }
    }

    /**
     * Loads the edit Information from the database and shows it
     * in the toolbar
     */
    private void setEditInfoContent() {
        try {
            // Only the first list entry is used. An empty list keeps the edit information the
            // batch already has.
            List<EditInfo> editInfoList = editInfoLoader.loadEditInfoList(batch.getDbConnection(), batch);

            if (!editInfoList.isEmpty()) {
                batch.setBatchEditInfo(editInfoList.get(0));
            }
            String editInfoString = batch.getBatchEditInfo().getEditInfoString();
            this.editInfo.setText(editInfoString);
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load edit information", batch.getName(), e);
            // After a load failure the toolbar shows a fixed placeholder text.
            this.editInfo.setText("no edit information");
        }
    }

    /**
     * Opens the run dialog for the batch and executes the run
     */
    public void onBatchRunAction() {
        // A run always covers exactly this one batch.
        List<RunElement> runElements = Collections.singletonList(
                new RunElement("B", batch.getMappedPK().getId(), batch.getName()));

        runElementService.openDialogAndExecuteRunAndOpenTab(batch.getDbConnection(), runElements, batchTab);
    }

    /**
     * Starts the Batch in an edit mode
     */
    @Override
    public void onLockAction() {
        TransDbConnection db = batch.getDbConnection();
        // Edit mode and the update right are checked again here because this public method does
        // not depend on the button state.
        if (!db.isTransDBInEditMode() && auth.isAuthorized(db, Right.EDITOR_BATCHES_BATCH_UPDATE)) {
            batchTab.loadWithLock();
        }
    }

    /**
     * Commits changes to the database
     */
    @Override
    public void onCommitAction() {
        TransDbConnection db = batch.getDbConnection();
        // After a failed commit this returns without resetting the tab, so the edits stay visible
        // until a rollback.
        if (commitBlockedAfterFailure.get()) {
            return;
        }
        // Saving happens only while this batch is being edited. Otherwise the method just resets
        // the tab.
        if (notBlockedBatchAndThisBatch != null && !notBlockedBatchAndThisBatch.get()) {
            // commit and set next start date.
            try {
                // Edit information is refreshed before saving.
                setEditInfoContent();
                transDbModel.saveBatchWithContentCommitAndSetNextStartDate(batch);
                setNonEditModeOnEditor(db);
            } catch (Exception e) {
                // Setting the flag disables commit through its binding and makes the next rollback
                // skip the save dialog.
                commitBlockedAfterFailure.set(true);
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save batch",
                        batch.getName(), e);
                // Returning here skips the reset, so the user's edits stay in the editor.
                return;
            }
        }
        batchTab.reset();
    }

    private void setNonEditModeOnEditor(TransDbConnection db) {
        commitBlockedAfterFailure.set(false);
        db.viewBatchMode();
    }

    /**
     * Resets the tab, or discards or saves the changes of the batch.
     */
    @Override
    public void onRollbackAction() {
        TransDbConnection tdb = batch.getDbConnection();
        // The tab is only reset when this batch is not being edited or a sheet edit is active.
        // After a failed commit the transaction is rolled back without asking. Otherwise the user
        // chooses what to do.
        if (notBlockedBatchAndThisBatch != null &&
                (notBlockedBatchAndThisBatch.get() || tdb.editSheetProperty().get())) {
            batchTab.reset();
        } else if (commitBlockedAfterFailure.get()) {
            rollback();
        } else {
            Optional<ButtonType> buttonTypeResult = DialogDefault.yesNoCancelDialog("Batch \"" + batch.getName()
                    + "\" changed", batchTab);

            if (buttonTypeResult.isPresent()) {
                ButtonType buttonType = buttonTypeResult.get();
                // Cancel, or closing the dialog with no result, leaves edit mode and the changes
                // untouched.
                if (SaveDiscardCancelButtonType.DISCARD == buttonType) {
                    rollback();
                } else if (SaveDiscardCancelButtonType.SAVE == buttonType) {
                    // Save goes through the normal commit path, so a failure there sets the block
                    // flag just as a direct commit would.
                    onCommitAction();
                }
            }
        }
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public BooleanProperty isDirty() {
        // Always reports not dirty, and returns a new property on each call.
        return new SimpleBooleanProperty(false);
    }

    @Override
    public BooleanProperty editableProperty() {
        // True exactly while this batch is being edited.
        BooleanProperty editable = new SimpleBooleanProperty();
        editable.bind(notBlockedBatchAndThisBatch.not());
        return editable;
    }

    @Override
    protected List<EditInfo> getEditInfoList() {
        try {
            return editInfoLoader.loadEditInfoList(batch.getDbConnection(), batch);
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load edit information", batch.getName(), e);
            // On a load failure the error is shown and an empty list is returned.
            return List.of();
        }
    }

    public void rollback() {
        TransDbConnection db = batch.getDbConnection();
        try {
            transDbModel.transactionRollback(db);
            setNonEditModeOnEditor(db);
            batchTab.reset();
        } catch (Exception e) {
            // Even when the rollback fails, the flag is cleared and the connection goes back to
            // view mode, but the tab is not reset.
            setNonEditModeOnEditor(db);
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Rollback transaction", batch.getName(), e);
        }
    }
}
