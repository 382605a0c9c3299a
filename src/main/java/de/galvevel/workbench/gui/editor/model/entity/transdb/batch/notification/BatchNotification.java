/*
 * Maps a row of VV_SQTS_BATCH_NOTIFICATION: a composite key of batch id and event, plus the
 * MAILING_LIST column. The constructor writes both key parts into their properties and into the
 * key's not-generated values. resetValuesForInsert hands the current key values on and then blanks
 * the properties. copyAttributesFrom pulls non-key data from another instance.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch.notification;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.StringProperty;

public class BatchNotification extends MappedEntity<BatchNotificationPK> {

    // Attributes
    private MappedStringProperty mailinglist;

    public BatchNotification(long batchId, String event) {
        super();

        // Each key part is set twice with the same argument: once on the property and once through
        // setValueOfNotGeneratedMappedPkProperty.
        MappedLongProperty batchIdMappedProperty = getMappedPK().batchIdMappedProperty();
        batchIdMappedProperty.setValue(batchId);
        super.getMappedPK()
             .setValueOfNotGeneratedMappedPkProperty(batchIdMappedProperty, batchId);

        MappedStringProperty eventMappedProperty = getMappedPK().eventMappedProperty();
        eventMappedProperty.setValue(event);
        super.getMappedPK()
             .setValueOfNotGeneratedMappedPkProperty(eventMappedProperty, event);

    }

    public BatchNotification resetValuesForInsert() {
        // For each key part the current value is passed on first, and only then is the property
        // overwritten. For batch 7 and event X, 7 and X are handed on, and the properties become
        // Long.MIN_VALUE and MappedStringProperty.NULL.
        MappedLongProperty batchIdMappedProperty = getMappedPK().batchIdMappedProperty();
        super.getMappedPK()
             .setValueOfNotGeneratedMappedPkProperty(batchIdMappedProperty, batchIdMappedProperty.getValue());
        batchIdMappedProperty.setValue(Long.MIN_VALUE);

        MappedStringProperty eventMappedProperty = getMappedPK().eventMappedProperty();
        super.getMappedPK()
             .setValueOfNotGeneratedMappedPkProperty(eventMappedProperty, eventMappedProperty.getValue());
        eventMappedProperty.setValue(MappedStringProperty.NULL);

        return this;
    }

    // Overrides
    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // Row order and the single mapped data column are fixed here.
        return MappedEntity.mapTable("VV_SQTS_BATCH_NOTIFICATION", new BatchNotificationPK())
                           // sort by dependent attributes: First created, then event, lastly email-address
                           .orderBy("SQDV_VALID_FROM_DT, EVENT, MAILING_LIST")
                           .mapColumn(mailinglist = new MappedStringProperty("MAILING_LIST"));
    }

    public BatchNotification copyAttributesFrom(BatchNotification otherBatchNotification) {
        // Only the mailing list and the database connection are copied; the batch id and event
        // keep this instance's values, and the same instance is returned for chaining.
        this.mailinglist.setValue(otherBatchNotification.getMailingList());
        setDbConnection(otherBatchNotification.getDbConnection());
        return this;
    }

    // Getters / Setters
    public String getMailingList() {
        return mailinglist.getValue();
    }

    public void setMailingList(String mailinglist) {
        this.mailinglist.setValue(mailinglist);
    }

    public StringProperty mailingListProperty() {
        return mailinglist.valueProperty();
    }

    public String getMailingListColumnName() {
        return mailinglist.getColumnName();
    }

    public MappedStringProperty mailingListMappedProperty() {
        return mailinglist;
    }
}
