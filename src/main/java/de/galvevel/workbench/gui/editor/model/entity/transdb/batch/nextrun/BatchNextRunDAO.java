/*
 * Spring component that adds batch-scoped load and delete for BatchNextRun on top of
 * MappedEntityDAO. Both operations read the batch id column name from defaultEntity's primary key
 * and build a statement with selectWhere or deleteWhere followed by eqQu. They pass the id wrapped
 * in a MappedLongProperty named after that column.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch.nextrun;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class BatchNextRunDAO extends MappedEntityDAO<BatchNextRun> {

    public List<BatchNextRun> loadByBatchId(DbConnection db, long batchId) throws Exception {
        // The column name comes from the key mapping, so a rename in BatchNextRunPK carries
        // through to this query.
        final String batchIdColumnName = defaultEntity.getMappedPK()
                                                      .getBatchIdColumnName();

        @SuppressWarnings("unchecked")
        List<BatchNextRun> load =
                load(db, selectWhere(batchIdColumnName).eqQu()
                                                       .get(),
                     new MappedLongProperty(batchIdColumnName, batchId));
        return load;
    }

    @Override
    protected BatchNextRun newEntity() {
        // Template entity with batch id 0 and no name.
        return new BatchNextRun(0, null);
    }

    public void deleteByBatchId(DbConnection db, long batchId) throws Exception {
        final String batchIdColumnName = defaultEntity.getMappedPK()
                                                      .getBatchIdColumnName();
        final String sql = deleteWhere(batchIdColumnName).eqQu()
                                                         .get();
        // Matches on batch id alone.
        preparedDML(db, sql, new MappedLongProperty(batchIdColumnName, batchId));
    }
}
