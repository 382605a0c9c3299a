package de.galvevel.workbench.gui.editor.tabs.batch.overview;

import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchOverview;
import de.galvevel.workbench.gui.frame.FXMLView;

/**
 * The BatchOverviewView class.
 * <p>
 * This class instantiates {@link BatchOverviewCTL BatchOverviewCTL} and delivers the View of this class
 * by passing it to the constructor of the superclass {@link FXMLView FXMLView}
 * </p>
 */
public class BatchOverviewView extends FXMLView<BatchOverviewCTL> {

    public BatchOverviewView(BatchOverview batchOverView, BatchOverviewTab batchViewTab) {
        // The superclass loads the FXML and creates the controller, so init can only run after
        // this call.
        super("batchoverview.fxml");
        getPresenter().init(batchOverView, batchViewTab);
    }
}
