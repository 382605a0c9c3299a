/*
 * Binds a transformation-database entity to the table tv_sqts_trans_database, identified by the
 * long key column trans_database_id, through the MappedEntity base.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;

public class TransDbTv extends MappedEntity<MappedLongPrimaryKey> {

   @Override
   protected MappedEntity<MappedPrimaryKey> mapTable() {
      // Only the table name and its single primary-key column are declared here; no other columns
      // are mapped in this class.
      return MappedEntity.mapTable("tv_sqts_trans_database",
                                   new MappedLongPrimaryKey("trans_database_id"));
   }
}
