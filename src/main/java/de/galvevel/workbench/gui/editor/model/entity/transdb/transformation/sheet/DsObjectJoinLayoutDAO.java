package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DsObjectJoinLayoutDAO extends MappedEntityDAO<DsObjectJoinLayout> {

    /**
     * Load all join layouts by the specified sheetId.
     * 
     * @param db          The db connection to load from.
     * @param sheetId     The id of the sheet.
     * @return            List of join layouts.
     * @throws Exception  If there was an error reading the entities from the db.
     */
    public List<DsObjectJoinLayout> loadBySheetId(DbConnection db, long sheetId) throws Exception {
        // The column name comes from the default entity's own mapping, so the query always follows
        // the mapped sheet id column.
        String sql = selectWhere(defaultEntity.getObject().getSheetIdColumnName()).eqQu().get();
        // The parameter uses the same column name as the WHERE clause. That keeps the query and
        // its bound value on one column.
        return load(db, sql, new MappedLongProperty(defaultEntity.getObject().getSheetIdColumnName(), sheetId));
    }

    @Override
    protected DsObjectJoinLayout newEntity() {
        return new DsObjectJoinLayout(null, Long.MIN_VALUE);
    }
}
