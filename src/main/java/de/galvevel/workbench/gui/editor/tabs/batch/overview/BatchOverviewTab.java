/*
 * Shows the batch overview of one trans DB connection inside an editor tab. The content is built
 * only when load() runs. The model fetches a fresh BatchOverview, BatchOverviewView creates and
 * initialises its controller, and a BatchOverviewToolbar is stacked above the view in a VBox. The
 * toolbar's actions come back through the tab: validation is passed on to the controller, and
 * reload calls load() again, which rebuilds the whole content. Closing the tab cleans up both the
 * controller and the toolbar.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.overview;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchOverview;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.batch.toolbar.BatchOverviewToolbar;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.VBox;

/**
 * The tab showing the batch overview
 */
public class BatchOverviewTab extends EditorTab<BatchOverview> {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(BatchOverviewTab.class.getName());

    private final TransDbConnection transDbConnection;
    /**
     * Fetched from BeanProvider when the tab is created, not passed in by the caller.
     */
    private final TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);

    private BatchOverviewToolbar batchOverviewToolbar;

    private BatchOverviewCTL batchOverviewCTL;

    /**
     * Constructor of the tab
     *
     * @param batchOverview The batchOverview associated with the tab
     * @param transDbConnection The DB connection used by the batchOverview.
     */
    public BatchOverviewTab(BatchOverview batchOverview,
                            TransDbConnection transDbConnection) {
        // The superclass receives the connection as well as a 16 pixel batch icon for the tab
        // header.
        super(batchOverview, IconService.getIconAsImageView(IconSize.PIX16, Icon.BATCH), transDbConnection);
        this.transDbConnection = transDbConnection;
    }

    @Override
    protected void setTitleBinding() {
        StringProperty tabName = new SimpleStringProperty("Batch Overview");
        // While isDirty is false the title is "Batch Overview"; once it becomes true the title
        // changes to "*Batch Overview".
        textProperty().bind(Bindings.when(isDirty.not()).then(tabName)
                .otherwise(new SimpleStringProperty("*").concat(tabName)));
    }

    /**
     * closable property only succeeds, if the tab is not editable and no dialog is currently
     * open for this editor
     */
    @Override
    protected void setClosableBinding() {
        // Both conditions are bindings, so the tab becomes closable again as soon as editing ends
        // and any owned dialog closes.
        closableProperty().bind((editableBinding.not()).and(hasOwnedDialogProperty().not()));
    }

    @Override
    protected void onClosed() {
        super.onClosed();
        // The controller is only set after load() succeeds, so a tab that was never loaded has
        // nothing to clean up.
        if (batchOverviewCTL != null) {
            batchOverviewCTL.cleanUp();
            batchOverviewToolbar.cleanUp();
        }
    }

    @Override
    public DocDialog getDocDialog() {
        // This tab offers no documentation dialog.
        return null;
    }

    @Override
    public void load() {
        try {
            // Each call reads the overview from the database again and replaces the content, the
            // controller reference and the toolbar reference.
            BatchOverview batchOverview = transDbModel.loadBatchOverview(transDbConnection);
            BatchOverviewView batchOverviewView = new BatchOverviewView(batchOverview, this);
            batchOverviewCTL = batchOverviewView.getPresenter();
            batchOverviewToolbar = new BatchOverviewToolbar(batchOverview, this);
			VBox content = new VBox(batchOverviewToolbar, batchOverviewView.getView());
            setContent(content);
        } catch (Exception e) {
            // On failure the error is logged and shown in a dialog, and the previous content stays
            // in place.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load batch overview", e);
        }
    }

    @Override
    public TransDbConnection getTransDbOfTab() {
        return transDbConnection;
    }

    /**
     * Uses the controller set by load(), so load() must have succeeded first.
     */
    public void onValidateActiveBatches() {
        batchOverviewCTL.onValidateActiveBatches();
    }
}
