/*
 * Reads attribute definitions for the table layout without a DISPLAY_ON_NULL column, either by
 * name and action type or by action type alone, sorted by the entity's ordering. The model uses
 * this DAO only when that column is missing.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AttributeDefinitionDAO extends MappedEntityDAO<AttributeDefinition> {
    /**
     * The two values follow the order of the placeholders: attributeName for the name filter, then
     * actionType for the action type filter.
     */
    public List<AttributeDefinition> loadAttributeDefinition(DbConnection db, String attributeName, String actionType)
            throws Exception {
        return load(db, this.selectWhere(defaultEntity.getNameColumnName()).eqQu()
                .and(defaultEntity.getActionTypeColumnName()).eqQu()
                .orderBy(defaultEntity.getOrderBy()).get(),
                new MappedStringProperty(defaultEntity.getNameColumnName(), attributeName),
                new MappedStringProperty(defaultEntity.getNameColumnName(), actionType));
    }

    public List<AttributeDefinition> loadAttributeDefinitionByActionType(DbConnection db, String actionType)
            throws Exception {
        // A single equality filter on action type returns all definitions of that type in position
        // order.
        return load(db, this.selectWhere(defaultEntity.getActionTypeColumnName()).eqQu()
                .orderBy(defaultEntity.getOrderBy()).get(),
                new MappedStringProperty(defaultEntity.getNameColumnName(), actionType));
    }

    @Override
    protected AttributeDefinition newEntity() {
        return new AttributeDefinition();
    }
}
