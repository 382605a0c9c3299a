package de.galvevel.workbench.gui.editor.tabs.batch;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.util.Callback;

/**
 * EditorTab showing the content of a batch editor as defined by
 * {@link BatchContentView}.
 *
 */
public class BatchTab extends EditorTab<Batch> {

    private static final Logger LOGGER = Logger.getLogger(BatchTab.class.getName());

    private final SearchQuery searchQuery;

    private BatchContentCTL batchContentCTL;
    private BatchContentView batchContentView;

    public BatchTab(Batch batch, SearchQuery searchQuery) {
        // The tab is editable while the connection reports this batch as being in edit mode.
        super(batch, IconService.getIconAsImageView(IconSize.PIX16, Icon.BATCH),
                batch.getDbConnection().editThisBatchProperty(batch),
                batch.getDbConnection().colorProperty(),
                batch.getDbConnection().nameProperty());
        this.searchQuery = searchQuery;
    }

    /**
     * Takes the batch name for the tab's title while showing a leading asterisk when dirty.
     */
    @Override
    protected void setTitleBinding() {
        // The title shows the name, or the name prefixed with "*" while dirty.
        Batch batch = getModelData();
        LOGGER.config("Batch in Tab: setTitleBinding to " + batch);

        final StringProperty batchName = batch.nameProperty();
        textProperty().bind(
            Bindings.when(isDirty.not()).
                then(batchName).
                otherwise(new SimpleStringProperty("*").concat(batchName))
        );
    }

    /**
     * Resets the batch after reloading.
     */
    public void setBatchAfterReload(Batch batchReloaded) {
        // The old batch's name and the title are unbound before the model is swapped, then the
        // title is rebound to the reloaded batch's name.
        Batch batch = getModelData();
        batch.nameProperty().unbind();
        textProperty().unbind();
        setModelData(batchReloaded);
        setTitleBinding();
    }

    /**
     * Tab is closable if not editable and has no dialogs.
     */
    @Override
    protected void setClosableBinding() {
        // Closable only outside edit mode and while no owned dialog is open.
        closableProperty().bind(this.editableBinding.not().and(hasOwnedDialogProperty().not()));
    }

    /**
     * Cleans up the batch content.
     */
    @Override
    protected void onClosed() {
        // The controller is null if content was never loaded.
        if (batchContentCTL != null) {
            batchContentCTL.unregisterHotKeys();
            batchContentCTL.cleanUp();
        }
        super.onClosed();
    }

    /**
     * No doc dialog for batches.
     */
    @Override
    public DocDialog getDocDialog() {
        return null;
    }

    /**
     * Registers the content editor controller.
     *
     * @param batchContentCTL The {@link BatchContentView} Presenter.
     */
    public void setBatchContentCTL(BatchContentCTL batchContentCTL) {
        // Dirty state follows the given controller. Passing null keeps the previous binding.
        this.batchContentCTL = batchContentCTL;
        if (batchContentCTL != null) {
            // state of BatchContent view = state of tab
            isDirty.bind(batchContentCTL.isDirty());
            batchContentCTL.setCurrentSearchQuery(this.searchQuery);
        }
    }

    /**
     * Loads the batch and calls {@link BatchTab#setBatchAfterReload}.
     */
    @Override
    public void load() {
        // Hotkeys are registered again on every load.
        loadBatchAndSetContent(false);
        if (batchContentCTL != null) {
            batchContentCTL.registerHotKeys();
        }
    }

    /**
     * Loads the batch with a lock as to edit it and enables edit mode.
     * Leaving edit mode rolls back the changes.
     */
    public void loadWithLock() {
        loadBatchAndSetContent(true);
    }

    private void loadBatchAndSetContent(boolean withLock) {
        Batch batch = getModelData();
        LOGGER.config("batch to reload:      old " + batch);
        final TransDbConnection tdb = batch.getDbConnection();
        // A locked load always reloads. A plain load is skipped while the batch is in edit mode,
        // so unsaved edits are kept.
        if (withLock || !tdb.editThisBatch(batch)) {
            try {
                // Reload the batch from the DB
                final TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);
                Batch batchReloaded;
                if (withLock) {
                    // Lock the batch for writing
                    try {
                        // On lock failure the tab keeps its current data and no edit mode is
                        // entered.
                        batchReloaded = transDbModel.reloadBatchWithLock(batch);
                    } catch (Exception e) {
                        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Lock batch for editing",
                         "#" + batch.getMappedPK().getId(), e);
                         // Stop here as locking was not successful
                         return;
                    }
                    
                } else {
                    batchReloaded = transDbModel.reloadBatch(batch);
                }    
                LOGGER.config("batch to reload: reloaded " + batchReloaded);
                // Set this as the new entity data of this tab
                setBatchAfterReload(batchReloaded);
                // Create the BatchContent view if not yet present
                if (batchContentView == null) {
                    batchContentView = new BatchContentView(batchReloaded, this, this.editableBinding);
                    batchContentView.getPresenter().setCurrentSearchQuery(this.searchQuery);
                    setBatchContentCTL(batchContentView.getPresenter());
                    setContent(batchContentView.getView());
                }
                if (withLock) {
                    // Callback when leaving / releasing edit mode
                    Callback<Void, Void> autoRollbackCallback = v -> {
                        // auto rollback and make non-editable
                        batchContentView.getPresenter().getToolbar().rollback();
                        return null;
                    };
                    tdb.editBatchMode(batchReloaded, autoRollbackCallback);
                }
            } catch (Exception e) {
                // Any other failure is logged with the batch id, and the tab keeps its previous
                // data.
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load batch", 
                    "#" + batch.getMappedPK().getId(), e);
            }
        }
    }

    @Override
    public TransDbConnection getTransDbOfTab() {
        return getTransDbOfTabViaModelData();
    }
    
    /**
     * Drops the batch view and loads the batch again.
     */
    public void reset() {
        // Clearing the view makes the next reload that is not skipped build a new view and
        // controller.
        batchContentView = null;
        load();
    }

    /**
     * Does nothing until the content controller exists.
     */
    public void selectBatchElement(Long batchElementId, SearchQuery searchQuery) {
        if (batchContentCTL != null) {
            batchContentCTL.selectBatchElement(batchElementId, searchQuery);
        }
    }
}
