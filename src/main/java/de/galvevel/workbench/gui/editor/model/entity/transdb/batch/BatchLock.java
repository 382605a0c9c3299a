/*
 * Maps only the SQTS_BATCH_ID key of TV_SQTS_BATCH, with null as generator and no other columns.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;

public class BatchLock extends MappedEntity<MappedLongPrimaryKey> {
    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        return mapTable("TV_SQTS_BATCH", new MappedLongPrimaryKey("SQTS_BATCH_ID", null));
    }
}
