/*
 * Loads batchcontent.fxml and immediately initialises its BatchContentCTL presenter with the
 * batch, the owning BatchTab and the editable binding.
 */
package de.galvevel.workbench.gui.editor.tabs.batch;

import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.frame.FXMLView;

import javafx.beans.binding.BooleanExpression;

/**
 * View showing a batch's content, presented by {@link BatchContentCTL}.
 */
public class BatchContentView extends FXMLView<BatchContentCTL> {

    public BatchContentView(Batch batch, BatchTab batchTab, BooleanExpression editableBinding) {
        super("batchcontent.fxml");
        this.getPresenter().init(batch, batchTab, editableBinding);
    }

}
