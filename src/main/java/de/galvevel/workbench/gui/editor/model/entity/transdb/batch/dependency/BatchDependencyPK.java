/*
 * Defines the composite key of a batch dependency from two long columns, SQTS_BATCH_ID and
 * SQTS_BATCH_ID_PRIOR. Both are mapped as not generated, so callers supply their values, as
 * BatchDependency's constructor does. Accessors expose the values, the JavaFX properties, the
 * column names and the mapped properties themselves, which BatchDependency uses to set and back up
 * key values.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch.dependency;

import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import javafx.beans.property.LongProperty;

/**
 * Holds the primary key for {@link BatchDependency}.
 *
 */
public class BatchDependencyPK extends MappedPrimaryKey {


    /**
     * Column of ORM table.
     */
    private MappedLongProperty batchId;

    /**
     * Column of ORM table.
     */
    private MappedLongProperty batchIdPrior;


    /**
     * Both fields are assigned only here, so they are null until this key mapping has run.
     */
    @Override
    protected MappedPrimaryKey mapPrimaryKey() {
        return MappedPrimaryKey
                .create().mapColumnNotGenerated(batchId = new MappedLongProperty("SQTS_BATCH_ID"))
                .mapColumnNotGenerated(batchIdPrior = new MappedLongProperty("SQTS_BATCH_ID_PRIOR"));
    }

    public long getBatchId() {
        return batchId.getValue();
    }

    public void setBatchId(long batchId) {
        this.batchId.setValue(batchId);
    }

    public LongProperty batchIdProperty() {
        return batchId.valueProperty();
    }

    public String getBatchIdColumnName() {
        return batchId.getColumnName();
    }

    /**
     * Returning the mapped property itself lets BatchDependency pass it to
     * setValueOfNotGeneratedMappedPkProperty.
     */
    public MappedLongProperty batchIdMappedProperty() {
        return batchId;
    }

    public long getBatchIdPrior() {
        return batchIdPrior.getValue();
    }

    public void setBatchIdPrior(long batchIdPrior) {
        this.batchIdPrior.setValue(batchIdPrior);
    }

    public LongProperty batchIdPriorProperty() {
        return batchIdPrior.valueProperty();
    }

    public String getBatchIdPriorColumnName() {
        return batchIdPrior.getColumnName();
    }

    public MappedLongProperty batchIdPriorMappedProperty() {
        return batchIdPrior;
    }

}
