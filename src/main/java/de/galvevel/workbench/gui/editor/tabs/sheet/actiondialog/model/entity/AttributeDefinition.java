/*
 * Maps rows of VV_SQTS_ACTION_ATTR_DEFINITION, keyed by SQDV_INSERT_TRX_ID and sorted by
 * ATTR_POSITION, describing one attribute an action type can have. The fields are protected so
 * AttributeDefinitionV2 can add the DISPLAY_ON_NULL column and copy its properties into a plain
 * instance. Equality and sort order depend only on action type and name.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.StringProperty;

public class AttributeDefinition extends MappedEntity<MappedLongPrimaryKey>
        implements Comparable<AttributeDefinition> {
    protected MappedStringProperty actionType;
    protected MappedStringProperty name;
    protected MappedStringProperty dataType;
    protected MappedStringProperty label;
    protected MappedStringProperty description;
    protected MappedLongProperty position;
    protected MappedStringProperty defaultValue;
    /**
     * Not mapped by this class: it stays null unless AttributeDefinitionV2 maps it or copies its
     * property in.
     */
    protected MappedStringProperty displayOnNull;

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // The ordering set here is what both definition DAOs read through getOrderBy, so the
        // dialog receives definitions in ATTR_POSITION order.
        return MappedEntity.mapTable("VV_SQTS_ACTION_ATTR_DEFINITION",
                new MappedLongPrimaryKey("SQDV_INSERT_TRX_ID")).orderBy("ATTR_POSITION")
            .mapColumn(actionType = new MappedStringProperty("ACTION_TYPE"))
            .mapColumn(name = new MappedStringProperty("ATTR_NAME"))
            .mapColumn(dataType = new MappedStringProperty("ATTR_DATA_TYPE"))
            .mapColumn(label = new MappedStringProperty("ATTR_LABEL"))
            .mapColumn(description = new MappedStringProperty("ATTR_DESCRIPTION"))
            .mapColumn(position = new MappedLongProperty("ATTR_POSITION"))
            .mapColumn(defaultValue = new MappedStringProperty("DEFAULT_VALUE"));
    }

    public String getActionType() {
        return actionType.getValue();
    }

    public String getActionTypeColumnName() {
        return actionType.getColumnName();
    }

    public String getName() {
        return name.getValue();
    }

    public void setName(String name) {
        this.name.setValue(name);
    }

    public StringProperty nameProperty() {
        return name.valueProperty();
    }

    public String getNameColumnName() {
        return name.getColumnName();
    }

    public String getDataType() {
        return dataType.getValue();
    }

    public String getLabel() {
        return label.getValue();
    }

    public void setLabel(String label) {
        this.label.setValue(label);
    }

    public String getDescription() {
        return description.getValue();
    }

    public void setDescription(String description) {
        this.description.setValue(description);
    }

    public long getPosition() {
        return position.getValue();
    }

    public void setPosition(long order) {
        this.position.setValue(order);
    }

    public String getDefaultValue() {
        return defaultValue.getValue();
    }

    /**
     * Rows loaded by AttributeDefinitionDAO never get this property, so they report "Empty"; V2
     * rows report the stored column value.
     */
    public String getDisplayOnNull() {
        if(displayOnNull == null) {
            return "Empty";
        } else {
            return displayOnNull.getValue();
        }
    }

    /**
     * Orders by action type, then by name. Example: ("LOAD","b") against ("LOAD","a") gives a type
     * result of 0, so the name decides and the result is positive. A null type or name throws
     * NullPointerException.
     */
    @Override
    public int compareTo(AttributeDefinition o) {
        if (this.equals(o)) {
            return 0;
        } else {
            int c = getActionType().compareTo(o.getActionType());
            return c != 0 ? c : getName().compareTo(o.getName());
        }
    }

    /**
     * Only action type and name count, so two rows with different positions, labels or key values
     * but the same pair are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        AttributeDefinition attrDef = (AttributeDefinition) o;
        return actionType.getValue().equals(attrDef.getActionType()) && name.getValue().equals(attrDef.getName());
    }

    @Override
    public int hashCode() {
        return (actionType + name.getValue()).hashCode();
    }
}
