package de.galvevel.workbench.gui.editor.model.entity.transdb.batch;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class BatchDAO extends MappedEntityDAO<Batch> {

    /**
     * This returns the batches of one folder, sorted by BATCH_ORDER. folderId is bound as the
     * single query parameter.
     */
    public List<Batch> loadByFolderId(DbConnection db, long folderId) throws Exception {
        return load(db, selectWhere(defaultEntity.getBatchFolderIdColumnName()).eqQu().orderBy(defaultEntity.getOrderBy()).get(),
                new MappedLongProperty(defaultEntity.getBatchFolderIdColumnName(), folderId));
    }

    @Override
    protected Batch newEntity() {
        return new Batch();
    }

}
