/*
 * Maps one row of table DATASQILL_BATCH_NEXT_RUN, keyed by the not-generated BATCH_ID column.
 * START_DT is exposed as a JavaFX LocalDateTime property, and a name is kept as a plain field
 * outside the column mapping. The constructor and resetValuesForInsert both pass the batch id
 * through setValueOfNotGeneratedMappedPkProperty.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch.nextrun;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLocalDateTimeProperty;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.time.LocalDateTime;

import javafx.beans.property.ObjectProperty;

public class BatchNextRun extends MappedEntity<BatchNextRunPK> {

    /**
     * Assigned inside mapTable; every start-date accessor below dereferences it.
     */
    private MappedLocalDateTimeProperty startDt;
    private String name;

    public BatchNextRun(long batchId, String name) {
        super();

        // The same batch id goes into the key property and, through the primary key, into its
        // not-generated value.
        MappedLongProperty batchIdMappedProperty = getMappedPK().batchIdMappedProperty();
        batchIdMappedProperty.setValue(batchId);
        super.getMappedPK()
             .setValueOfNotGeneratedMappedPkProperty(batchIdMappedProperty, batchId);
        this.name = name;
    }

    public BatchNextRun resetValuesForInsert() {
        // The key's current value is passed on before the property is overwritten. Reversing the
        // steps would pass Long.MIN_VALUE instead: with id 42, 42 is handed on, and then the
        // property reads Long.MIN_VALUE.
        MappedLongProperty batchIdMappedProperty = getMappedPK().batchIdMappedProperty();
        super.getMappedPK()
             .setValueOfNotGeneratedMappedPkProperty(batchIdMappedProperty, batchIdMappedProperty.getValue());
        batchIdMappedProperty.setValue(Long.MIN_VALUE);
        return this;
    }

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // Rows of this table are ordered by BATCH_ID.
        return MappedEntity.mapTable("DATASQILL_BATCH_NEXT_RUN", new BatchNextRunPK())
                           .orderBy("BATCH_ID")
                           .mapColumn(startDt = new MappedLocalDateTimeProperty("START_DT"));
    }

    // Getters / Setters
    public LocalDateTime getStartDt() {
        return startDt.getValue();
    }

    public void setStartDt(LocalDateTime startDt) {
        this.startDt.setValue(startDt);
    }

    public ObjectProperty<LocalDateTime> startDtProperty() {
        return startDt.valueProperty();
    }

    public String getStartDtColumnName() {
        return startDt.getColumnName();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
