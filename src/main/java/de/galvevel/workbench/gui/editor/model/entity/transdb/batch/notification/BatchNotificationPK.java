/*
 * Composite primary key for batch notifications: SQTS_BATCH_ID as a long and EVENT as a string,
 * both registered with mapColumnNotGenerated in that order. Each part has the same accessors: its
 * value, its JavaFX property, its column name and the raw mapped property. BatchNotification uses
 * the raw mapped properties to write key values.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch.notification;

import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;

public class BatchNotificationPK extends MappedPrimaryKey {

    // Attributes
    private MappedLongProperty batchId;
    /**
     * Assigned together with batchId in mapPrimaryKey; like any object field, it is null before
     * that.
     */
    private MappedStringProperty event;

    // Overrides
    @Override
    protected MappedPrimaryKey mapPrimaryKey() {
        // The batch column is SQTS_BATCH_ID here, not BATCH_ID as in the next-run key. The DAOs
        // read the name through getBatchIdColumnName, so they follow it without a literal.
        return MappedPrimaryKey.create()
                               .mapColumnNotGenerated(batchId = new MappedLongProperty("SQTS_BATCH_ID"))
                               .mapColumnNotGenerated(event = new MappedStringProperty("EVENT"));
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

    /**
     * Returns SQTS_BATCH_ID, which the DAO uses for its where clause.
     */
    public String getBatchIdColumnName() {
        return batchId.getColumnName();
    }

    public MappedLongProperty batchIdMappedProperty() {
        return batchId;
    }

    public String getEvent() {
        return event.getValue();
    }

    public void setEvent(String event) {
        this.event.setValue(event);
    }

    public StringProperty eventProperty() {
        return event.valueProperty();
    }

    /**
     * Returns EVENT as registered in mapPrimaryKey.
     */
    public String getEventColumnName() {
        return event.getColumnName();
    }

    public MappedStringProperty eventMappedProperty() {
        return event;
    }
}
