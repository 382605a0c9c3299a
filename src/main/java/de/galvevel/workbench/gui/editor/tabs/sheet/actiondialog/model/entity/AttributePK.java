/*
 * Composite key of VV_SQTS_ACTION_ATTRIBUTE made of action id and attribute type. Neither is
 * generated by the database, so Attribute's constructor sets both. Queries read the column names
 * from here.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity;

import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;

public class AttributePK extends MappedPrimaryKey {
    private MappedLongProperty actionId;
    private MappedStringProperty type;

    @Override
    protected MappedPrimaryKey mapPrimaryKey() {
        // Long.MIN_VALUE and MappedStringProperty.NULL are the starting values until the owning
        // Attribute sets the real ones.
        return MappedPrimaryKey.create()
            .mapColumnNotGenerated(actionId = new MappedLongProperty("SQTS_ACTION_ID", Long.MIN_VALUE))
            .mapColumnNotGenerated(type = new MappedStringProperty("ATTR_TYPE", MappedStringProperty.NULL));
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
     * Returns the mapped property itself, not its value, because Attribute passes it to
     * setValueOfNotGeneratedMappedPkProperty.
     */
    public MappedLongProperty actionIdMappedProperty() {
        return actionId;
    }

    public String getType() {
        return type.getValue();
    }

    public void setType(String type) {
        this.type.setValue(type);
    }

    public StringProperty typeProperty() {
        return type.valueProperty();
    }

    public String getTypeColumnName() {
        return type.getColumnName();
    }

    public MappedStringProperty typeMappedProperty() {
        return type;
    }
}
