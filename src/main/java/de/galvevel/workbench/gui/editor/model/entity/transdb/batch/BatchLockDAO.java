/*
 * Spring-managed DAO for BatchLock that adds only the creation of new BatchLock instances.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch;

import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

@Component
public class BatchLockDAO extends MappedEntityDAO<BatchLock> {

    @Override
    protected BatchLock newEntity() {
        return new BatchLock();
    }

}
