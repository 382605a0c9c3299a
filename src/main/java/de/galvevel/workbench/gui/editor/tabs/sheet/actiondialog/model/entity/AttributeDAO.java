/*
 * Loads, deletes and copies rows of VV_SQTS_ACTION_ATTRIBUTE. The filter queries take their column
 * name from the default entity's key, and the copy writes its own INSERT.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AttributeDAO extends MappedEntityDAO<Attribute> {
    /**
     * Builds an equality filter with one placeholder on the action id column and binds actionId to
     * it, so the query follows whatever column AttributePK maps.
     */
    public List<Attribute> loadAttributesByActionId(DbConnection db, long actionId) throws Exception {
        String actionIdColumnName = defaultEntity.getMappedPK().getActionIdColumnName();
        return load(db, this.selectWhere(actionIdColumnName).eqQu().get(),
                new MappedLongProperty(actionIdColumnName, actionId));
    }

    public void deleteAttributesByActionId(DbConnection db, long actionId) throws Exception {
        String actionIdColumnName = defaultEntity.getMappedPK().getActionIdColumnName();
        // Removes every attribute row of the action in one statement, using the same filter as the
        // load above.
        String sql = this.deleteWhere(actionIdColumnName).eqQu().get();
        preparedDML(db, sql,
                new MappedLongProperty(actionIdColumnName, actionId));
    }

    public void copyAttribute(Attribute attribute, DbConnection targetConnection, long toActionId, long toSheetId)
            throws Exception {
        // The properties carry no column names; their values go in order to the four placeholders:
        // action id, type, value, sheet id.
        String sql = "INSERT INTO VV_SQTS_ACTION_ATTRIBUTE (SQTS_ACTION_ID, ATTR_TYPE, ATTR_VALUE, "
                + "SQTS_DIAGRAM_GROUP_ID) VALUES(?, ?, ?, ?)";
        String type = attribute.getMappedPK().getType();
        String value = attribute.getValue();
        preparedDML(targetConnection, sql,
                new MappedLongProperty(null, toActionId),
                new MappedStringProperty(null, type),
                new MappedStringProperty(null, value),
                new MappedLongProperty(null, toSheetId));
    }

    @Override
    protected Attribute newEntity() {
        // The default entity from here is what the queries above read their key column names from.
        return new Attribute(Long.MIN_VALUE, "type of default entity");
    }
}
