package de.galvevel.workbench.gui.editor.model.entity.transdb.batch.dependency;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * DAO for batch dependencies.
 *
 */
@Component
public class BatchDependencyDAO extends MappedEntityDAO<BatchDependency> {

    /**
     * Load data.
     *
     * @param db the db connection to use.
     * @param batchId the batch id to use for loading data.
     * @return the list with found values.
     * @throws Exception if errors occur.
     */
    public List<BatchDependency> loadByBatchId(DbConnection db, final long batchId) throws Exception {
        // This filters on SQTS_BATCH_ID only. Rows in which the batch appears only as
        // SQTS_BATCH_ID_PRIOR are not returned. The id is bound as a parameter, not concatenated
        // into the SQL.
        String columnName = defaultEntity.getMappedPK().getBatchIdColumnName();
        return load(db, selectWhere(columnName).eqQu().get(), new MappedLongProperty(columnName, batchId));
    }

    @Override
    protected BatchDependency newEntity() {
        // Both key columns start at 0 for a blank entity.
        return new BatchDependency(0, 0);
    }

    /**
     * Delete all dependencies referencing a particular batch.
     *
     * @param db the db connection to use for deleting data.
     * @param batchId the batch id to use for deleting data.
     * @throws Exception if batch dependencies could not be deleted.
     */
    public void deleteByBatchId(DbConnection db, final long batchId) throws Exception {
        // This deletes only rows whose SQTS_BATCH_ID matches. Rows that hold the batch only as
        // SQTS_BATCH_ID_PRIOR are left in place.
        String columnName = defaultEntity.getMappedPK().getBatchIdColumnName();
        String deleteSTMT = deleteWhere(columnName).eqQu().get();
        preparedDML(db, deleteSTMT, new MappedLongProperty(columnName, batchId));
    }
}
