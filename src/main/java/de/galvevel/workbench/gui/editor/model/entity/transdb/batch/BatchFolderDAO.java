/*
 * Spring-managed DAO for BatchFolder rows with two lookups: the child folders of a parent, sorted
 * by folder order, and one folder by id.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class BatchFolderDAO extends MappedEntityDAO<BatchFolder> {

    /**
     * Filters the parent id column for equality with parentId, supplied as a property named after
     * that column, and sorts by the default entity's order column.
     */
    public List<BatchFolder> loadByParentId(DbConnection db, long parentId) throws Exception {
        String parentIdColumnName = defaultEntity.getParentIdColumnName();
        return load(db, selectWhere(parentIdColumnName).eqQu().orderBy(defaultEntity.getOrderBy()).get(), new MappedLongProperty(parentIdColumnName, parentId));
    }

    @Override
    protected BatchFolder newEntity() {
        return new BatchFolder();
    }

    public BatchFolder loadById(DbConnection db, Long batchFolderId) throws Exception {
        // The key column name is written out here rather than read from the mapping, so it has to
        // match mapTable; a null batchFolderId throws NullPointerException at longValue.
        MappedLongProperty mappedLongProperty = new MappedLongProperty("SQTS_BATCH_FOLDER_ID", batchFolderId.longValue());
        return load(db, mappedLongProperty);
    }
}
