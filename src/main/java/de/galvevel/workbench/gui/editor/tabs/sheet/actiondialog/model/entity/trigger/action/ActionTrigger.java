/*
 * Maps one row of the VV_DATASQILL_ACTION_TRIGGER table to JavaFX-observable properties. The key
 * columns, action id and trigger name, are held in an ActionTriggerPK. The statement set name and
 * the SQTS_DIAGRAM_GROUP_ID column (exposed as sheet id) are bound as plain columns in mapTable.
 * The constructor writes into the mapped properties that mapTable creates, so the mapping must
 * already exist when the constructor body runs.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.trigger.action;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import java.util.Objects;

import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;

public class ActionTrigger extends MappedEntity<ActionTriggerPK> {
    /**
     * Plain copy of the key's action id, kept next to the mapped key value; equals, hashCode and
     * toString read this copy.
     */
    private long actionId;
    /**
     * Assigned only inside mapTable, never in a constructor, so it is non-null only once the table
     * mapping has been built.
     */
    private MappedStringProperty statementSetName;
    private MappedLongProperty sheetId;

    public ActionTrigger(long actionId, String triggerName, String statementSetName, Long sheetId) {
        this.actionId = actionId;

        // mappedPK
        MappedLongProperty actionIdMappedProperty = getMappedPK().actionIdMappedProperty();
        // Key values go through setValueOfNotGeneratedMappedPkProperty rather than a setter
        // because both key columns are mapped as not generated, so the application supplies them.
        getMappedPK().setValueOfNotGeneratedMappedPkProperty(actionIdMappedProperty, actionId);

        MappedStringProperty triggerNameMappedProperty = getMappedPK().triggerNameMappedProperty();
        getMappedPK().setValueOfNotGeneratedMappedPkProperty(triggerNameMappedProperty, triggerName);

        // other columns
        this.statementSetName.setValue(statementSetName);
        this.sheetId.setValue(sheetId);
    }

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // Builds the table mapping and assigns both column fields as a side effect; the
        // constructor and every accessor below depend on those assignments.
        return MappedEntity.mapTable("VV_DATASQILL_ACTION_TRIGGER", new ActionTriggerPK())
                .mapColumn(statementSetName = new MappedStringProperty("STATEMENT_SET_NAME", null, false))
                .mapColumn(sheetId = new MappedLongProperty("SQTS_DIAGRAM_GROUP_ID"));
    }

    public long getSheetId() {
        return sheetId.getValue();
    }

    public void setSheetId(long sheetId) {
        this.sheetId.setValue(sheetId);
    }

    public LongProperty sheetIdProperty() {
        return sheetId.valueProperty();
    }

    public String getSheetIdColumnName() {
        return sheetId.getColumnName();
    }

    public String getStatementSetName() {
        return statementSetName.getValue();
    }

    public void setStatementSetName(String statementSetName) {
        this.statementSetName.setValue(statementSetName);
    }

    public StringProperty getStatementSetNameObservable() {
        return statementSetName.valueProperty();
    }

    /**
     * Returns the STATEMENT_SET_NAME column name, not a column called value.
     */
    public String getValueColumnName() {
        return statementSetName.getColumnName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Key equality is left to the superclass check; the checks after it compare the extra
        // action id copy and the two column property objects.
        if (!super.equals(o)) return false;

        ActionTrigger that = (ActionTrigger) o;

        if (actionId != that.actionId) return false;
        if (!Objects.equals(statementSetName, that.statementSetName)) return false;
        return Objects.equals(sheetId, that.sheetId);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit id into an int by XOR-ing its high and low halves. For actionId = 2^32
        // + 5 this gives (2^32 + 5) ^ 1 = 2^32 + 4, which casts to 4.
        result = 31 * result + (int) (actionId ^ (actionId >>> 32));
        result = 31 * result + (statementSetName != null ? statementSetName.hashCode() : 0);
        result = 31 * result + (sheetId != null ? sheetId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "{" +
                "mappedPK: " + getMappedPK().toString() + '\'' +
                ", actionId: '" + actionId + '\'' +
                ", statementSetName: '" + statementSetName + '\'' +
                ", sheetId: '" + sheetId.getValue() + '\'' +
                '}';
    }
}
