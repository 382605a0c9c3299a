/*
 * Extends the definition mapping with the DISPLAY_ON_NULL column and can hand its values back as a
 * plain AttributeDefinition.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

public class AttributeDefinitionV2 extends AttributeDefinition {
    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // Calling super first keeps all base columns and the ATTR_POSITION ordering, then assigns
        // the field that getDisplayOnNull reads.
        return super.mapTable().mapColumn(displayOnNull = new MappedStringProperty("DISPLAY_ON_NULL"));
    }

    /**
     * Copies references, not values, so the returned object and this one share the same property
     * objects, and an edit through either shows in both.
     */
    public AttributeDefinition toAttributeDefinition() {
        AttributeDefinition attributeDefinition = new AttributeDefinition();
        attributeDefinition.description = description;
        attributeDefinition.dataType = dataType;
        attributeDefinition.displayOnNull = displayOnNull;
        attributeDefinition.name = name;
        attributeDefinition.label = label;
        attributeDefinition.defaultValue = defaultValue;
        attributeDefinition.actionType = actionType;
        attributeDefinition.position = position;
        return attributeDefinition;
    }
}
