/*
 * Spring component that adds batch-scoped load and delete for BatchNotification on top of
 * MappedEntityDAO. The batch id column name is read from the default entity's key, and the id
 * travels as a MappedLongProperty under that name.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch.notification;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class BatchNotificationDAO extends MappedEntityDAO<BatchNotification> {

    public List<BatchNotification> loadByBatchId(DbConnection db, long batchId) throws Exception {
        final String batchIdColumnName = defaultEntity.getMappedPK()
                                                      .getBatchIdColumnName();
        // Unlike the next-run DAO, this load appends the entity's own orderBy clause to the
        // select.
        @SuppressWarnings("unchecked")
        List<BatchNotification> load =
                load(db, selectWhere(batchIdColumnName).eqQu()
                                                       .orderBy(defaultEntity.getOrderBy())
                                                       .get(),
                     new MappedLongProperty(batchIdColumnName, batchId));
        return load;
    }

    @Override
    protected BatchNotification newEntity() {
        // Template entity with batch id Long.MIN_VALUE and a null event.
        return new BatchNotification(Long.MIN_VALUE, null);
    }

    public void deleteByBatchId(DbConnection db, long batchId) throws Exception {
        final String batchIdColumnName = defaultEntity.getMappedPK()
                                                      .getBatchIdColumnName();
        // Filters on batch id alone, so the rows for every event of that batch match one
        // statement.
        final String sql = deleteWhere(batchIdColumnName).eqQu()
                                                         .get();
        preparedDML(db, sql, new MappedLongProperty(batchIdColumnName, batchId));
    }
}
