/*
 * Single-column primary key for the next-run entity: BATCH_ID as a long, registered with
 * mapColumnNotGenerated. BatchNextRun's constructor fills the value in through
 * batchIdMappedProperty. The accessors expose the value, its JavaFX LongProperty, the column name
 * and the raw mapped property.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch.nextrun;

import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import javafx.beans.property.LongProperty;

public class BatchNextRunPK extends MappedPrimaryKey {

    // Attributes
    private MappedLongProperty batchId;

    // Constructors
    public BatchNextRunPK() {
        super();
    }

    // Overrides
    @Override
    protected MappedPrimaryKey mapPrimaryKey() {
        // batchId is assigned only here, and every accessor below dereferences it.
        return MappedPrimaryKey.create()
                               .mapColumnNotGenerated(batchId = new MappedLongProperty("BATCH_ID"));
    }

    // Getters / Setters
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

    public MappedLongProperty batchIdMappedProperty() {
        // Returns the live mapped property itself, which BatchNextRun writes to directly.
        return batchId;
    }

}
