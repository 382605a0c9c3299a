/*
 * Spring-managed DAO that locks a TransDb resource by loading its ResourceLock row through the
 * inherited loadWithLock, keyed by the resource's name.
 */
package de.galvevel.workbench.gui.editor.model.entity.resourcelock.transdb;

import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.resourcelock.ResourceLock;

import org.springframework.stereotype.Component;

@Component
public class TransDbResourceLockDAO extends MappedEntityDAO<ResourceLock> {

    @Override
    protected ResourceLock newEntity() {
        return new ResourceLock();
    }

    public void lockResource(TransDbConnection db, TransDbResource resource) throws Exception {
        String resourceName = resource.getName();
        // The property carries only the key value with a null column name; any failure in
        // loadWithLock reaches the caller as the declared Exception.
        loadWithLock(db, new MappedStringProperty(null, resourceName));
    }
}
