/*
 * Holds one dependency row between a batch and a prior batch, stored in VV_SQTS_BATCH_DEPENDENCY
 * under the two-column key in BatchDependencyPK, together with four action strings. The
 * constructor fills both key columns. resetValuesForInsert stores their values as not-generated
 * key values before setting the properties to Long.MIN_VALUE. copyAttributesFrom takes the action
 * strings and the connection from another instance. The name field is plain Java state and is not
 * mapped to any column.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch.dependency;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.StringProperty;

/**
 * Entity class for a batch dependency.
 *
 */
public class BatchDependency extends MappedEntity<BatchDependencyPK> {


    /**
     * Column of ORM table.
     */
    private MappedStringProperty actionIfScheduled;

    /**
     * Column of ORM table.
     */
    private MappedStringProperty actionIfRunning;

    /**
     * Column of ORM table.
     */
    private MappedStringProperty actionIfError;

    /**
     * Column of ORM table.
     */
    private MappedStringProperty actionIfMissing;

    /**
     * Name of corresponding batch.
     */
    private String name;


    /**
     * Each key value is written twice, into the mapped property and into the key's not-generated
     * value store, so both places agree from the start. For example, BatchDependency(7, 3) leaves
     * batch id 7 and prior id 3 in both. BatchDependencyDAO.newEntity passes (0, 0).
     */
    public BatchDependency(final long batchId, final long batchIdPrior) {
        final MappedLongProperty batchIdM = getMappedPK().batchIdMappedProperty();
        batchIdM.setValue(batchId);
        this.getMappedPK().setValueOfNotGeneratedMappedPkProperty(batchIdM, batchId);

        final MappedLongProperty batchIdPriorM = getMappedPK().batchIdPriorMappedProperty();
        batchIdPriorM.setValue(batchIdPrior);
        this.getMappedPK().setValueOfNotGeneratedMappedPkProperty(batchIdPriorM, batchIdPrior);
    }

    /**
     * The four action fields are assigned only here, so they stay null until this mapping has run.
     * The key columns come from BatchDependencyPK and are not listed again.
     */
    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        return MappedEntity.mapTable(
                "VV_SQTS_BATCH_DEPENDENCY",
                new BatchDependencyPK()
        ).mapColumn(actionIfScheduled = new MappedStringProperty("ACTION_IF_SCHEDULED"))
                .mapColumn(actionIfRunning = new MappedStringProperty("ACTION_IF_RUNNING"))
                .mapColumn(actionIfError = new MappedStringProperty("ACTION_IF_ERROR"))
                .mapColumn(actionIfMissing = new MappedStringProperty("ACTION_IF_MISSING"))
                ;
    }

    /**
     * Order matters here: each value is stored as a not-generated key value before its property is
     * overwritten with Long.MIN_VALUE, or the real id would be lost. With batch id 7, the store
     * keeps 7 while the property then reads Long.MIN_VALUE. Returns this for chaining.
     */
    public BatchDependency resetValuesForInsert() {

        // Backup the not generated property values before resetting them for insert:
        final MappedLongProperty id = getMappedPK().batchIdMappedProperty();
        getMappedPK().setValueOfNotGeneratedMappedPkProperty(id, id.getValue());
        id.setValue(Long.MIN_VALUE);
        final MappedLongProperty batchIdPriorM = getMappedPK().batchIdPriorMappedProperty();
        getMappedPK().setValueOfNotGeneratedMappedPkProperty(batchIdPriorM, batchIdPriorM.getValue());
        batchIdPriorM.setValue(Long.MIN_VALUE);

        return this;
    }

    /**
     * Copies only the four action strings and the db connection. The key values and the name stay
     * as they are, so the target keeps its own batch pair. Returns this for chaining.
     */
    public BatchDependency copyAttributesFrom(final BatchDependency batchDependency) {
        actionIfScheduled.setValue(batchDependency.getActionIfScheduled());
        actionIfRunning.setValue(batchDependency.getActionIfRunning());
        actionIfError.setValue(batchDependency.getActionIfError());
        actionIfMissing.setValue(batchDependency.getActionIfMissing());

        setDbConnection(batchDependency.getDbConnection());

        return this;
    }

    public String getActionIfScheduled() {
        return actionIfScheduled.getValue();
    }

    public void setActionIfScheduled(final String actionIfScheduled) {
        this.actionIfScheduled.setValue(actionIfScheduled);
    }

    public StringProperty actionIfScheduledProperty() {
        return actionIfScheduled.valueProperty();
    }

    public String getActionIfScheduledColumnName() {
        return actionIfScheduled.getColumnName();
    }

    public MappedStringProperty actionIfScheduledMappedProperty() {
        return actionIfScheduled;
    }

    public String getActionIfRunning() {
        return actionIfRunning.getValue();
    }

    public void setActionIfRunning(String actionIfRunning) {
        this.actionIfRunning.setValue(actionIfRunning);
    }

    public StringProperty actionIfRunningProperty() {
        return actionIfRunning.valueProperty();
    }

    public String getActionIfRunningColumnName() {
        return actionIfRunning.getColumnName();
    }

    public MappedStringProperty actionIfRunningMappedProperty() {
        return actionIfRunning;
    }

    public String getActionIfError() {
        return actionIfError.getValue();
    }

    public void setActionIfError(String actionIfError) {
        this.actionIfError.setValue(actionIfError);
    }

    public StringProperty actionIfErrorProperty() {
        return actionIfError.valueProperty();
    }

    public String getActionIfErrorColumnName() {
        return actionIfError.getColumnName();
    }

    public MappedStringProperty actionIfErrorMappedProperty() {
        return actionIfError;
    }


    public String getActionIfMissing() {
        return actionIfMissing.getValue();
    }

    public void setActionIfMissing(String actionIfMissing) {
        this.actionIfMissing.setValue(actionIfMissing);
    }

    public StringProperty actionIfMissingProperty() {
        return actionIfMissing.valueProperty();
    }

    public String getActionIfMissingColumnName() {
        return actionIfMissing.getColumnName();
    }

    public MappedStringProperty actionIfMissingMappedProperty() {
        return actionIfMissing;
    }


    /**
     * The name is not among the mapped columns, so the table mapping neither loads nor writes it.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
