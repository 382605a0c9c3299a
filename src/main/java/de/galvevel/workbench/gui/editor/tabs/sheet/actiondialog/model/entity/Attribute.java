/*
 * Maps one row of VV_SQTS_ACTION_ATTRIBUTE: a value and a sheet id under a composite AttributePK
 * of action id and attribute type. Each column is held in a mapped property that gives both a
 * JavaFX property for binding and the column name used to build queries.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;

public class Attribute extends MappedEntity<AttributePK> {
    private MappedStringProperty value;
    private MappedLongProperty sheetId;

    /**
     * Neither key part is generated by the database, so both are set here through the key's own
     * mapped properties before the entity is used.
     */
    public Attribute(long actionId, String type) {
        MappedLongProperty actionIdMappedProperty = getMappedPK().actionIdMappedProperty();
        getMappedPK().setValueOfNotGeneratedMappedPkProperty(actionIdMappedProperty, actionId);

        MappedStringProperty typeMappedProperty = getMappedPK().typeMappedProperty();
        getMappedPK().setValueOfNotGeneratedMappedPkProperty(typeMappedProperty, type);
    }

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // These column names also appear in the INSERT hard-coded in AttributeDAO.copyAttribute,
        // so a rename must change both places.
        return MappedEntity.mapTable("VV_SQTS_ACTION_ATTRIBUTE", new AttributePK())
                .mapColumn(value = new MappedStringProperty("ATTR_VALUE", null, true))
                .mapColumn(sheetId = new MappedLongProperty("SQTS_DIAGRAM_GROUP_ID"));
    }

    public String getValue() {
        return value.getValue();
    }

    public void setValue(String value) {
        this.value.setValue(value);
    }

    public StringProperty valueProperty() {
        return value.valueProperty();
    }

    public String getValueColumnName() {
        return value.getColumnName();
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
}
