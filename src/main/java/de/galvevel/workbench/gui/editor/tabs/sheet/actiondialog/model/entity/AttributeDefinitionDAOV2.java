/*
 * Reads attribute definitions, including DISPLAY_ON_NULL, with the same two queries as
 * AttributeDefinitionDAO. The model uses it only after the metadata check has found that column.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AttributeDefinitionDAOV2 extends MappedEntityDAO<AttributeDefinitionV2> {
    /**
     * The values bind in placeholder order: attributeName for the name filter, then actionType for
     * the action type filter.
     */
    public List<AttributeDefinitionV2> loadAttributeDefinition(DbConnection db, String attributeName, String actionType)
            throws Exception {
        return load(db, this.selectWhere(defaultEntity.getNameColumnName()).eqQu()
                .and(defaultEntity.getActionTypeColumnName()).eqQu()
                .orderBy(defaultEntity.getOrderBy()).get(),
                new MappedStringProperty(defaultEntity.getNameColumnName(), attributeName),
                new MappedStringProperty(defaultEntity.getNameColumnName(), actionType));
    }

    public List<AttributeDefinitionV2> loadAttributeDefinitionByActionType(DbConnection db, String actionType)
            throws Exception {
        // Filters on action type alone and returns every definition of that type, sorted by the
        // base class ordering.
        return load(db, this.selectWhere(defaultEntity.getActionTypeColumnName()).eqQu()
                .orderBy(defaultEntity.getOrderBy()).get(),
                new MappedStringProperty(defaultEntity.getNameColumnName(), actionType));
    }

    /**
     * Supplies the V2 default entity, so column names and mapping include DISPLAY_ON_NULL.
     */
    @Override
    protected AttributeDefinitionV2 newEntity() {
        return new AttributeDefinitionV2();
    }
}
