/*
 * Maps a resource lock onto the datasqill_resource_lock table, keyed by the single resource-name
 * column from ResourceLockPK.
 */
package de.galvevel.workbench.gui.editor.model.entity.resourcelock;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;

public class ResourceLock extends MappedEntity<ResourceLockPK> {

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        return mapTable("datasqill_resource_lock", new ResourceLockPK());
    }

}
