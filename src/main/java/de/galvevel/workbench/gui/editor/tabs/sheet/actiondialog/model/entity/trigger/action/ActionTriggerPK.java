/*
 * Composite primary key of an action trigger, made of two application-supplied columns, ACTION_ID
 * and TRIGGER_NAME. The key fields are assigned only in mapPrimaryKey, so the public constructor
 * relies on that mapping having been built before its body runs. The mapped-property accessors
 * hand out the live property objects. The DAO binds them directly as query parameters, and
 * ActionTrigger writes key values through them.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.trigger.action;

import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;

public class ActionTriggerPK  extends MappedPrimaryKey {
    private MappedLongProperty actionId;
    private MappedStringProperty triggerName;

    public ActionTriggerPK(Long actionId, String triggerName) {
        this.actionId.setValue(actionId);
        this.triggerName.setValue(triggerName);
    }

    /** Package private no-arg constructor that allows MappedEntity to analyze the mapped entity. */
    ActionTriggerPK() {}

    @Override
    protected MappedPrimaryKey mapPrimaryKey() {
        // Both columns are mapped as not generated, so the database never fills them. ACTION_ID
        // defaults to Long.MIN_VALUE and TRIGGER_NAME to MappedStringProperty.NULL.
        return MappedPrimaryKey.create()
                .mapColumnNotGenerated(actionId = new MappedLongProperty("ACTION_ID", Long.MIN_VALUE))
                .mapColumnNotGenerated(triggerName = new MappedStringProperty("TRIGGER_NAME", MappedStringProperty.NULL));
    }

    public long getActionId() {
        return actionId.getValue();
    }

    public void setActionId(long actionId) {
        this.actionId.setValue(actionId);
    }

    public LongProperty actionIdProperty() {
        return actionId.valueProperty();
    }

    public String getActionIdColumnName() {
        return actionId.getColumnName();
    }

    /**
     * Returns the field itself, so a value set through it changes this key.
     */
    public MappedLongProperty actionIdMappedProperty() {
        return actionId;
    }

    public String getTriggerName() {
        return triggerName.getValue();
    }

    public void setTriggerName(String triggerName) {
        this.triggerName.setValue(triggerName);
    }

    public StringProperty triggerNameProperty() {
        return triggerName.valueProperty();
    }

    public String getTriggerNameColumnName() {
        return triggerName.getColumnName();
    }

    public MappedStringProperty triggerNameMappedProperty() {
        return triggerName;
    }
}
