/*
 * Maps TV_SQTS_DATABASE through its DATABASE_ID key alone, with no further columns. Its DAO reads
 * that key column to find the highest id.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;

/**
 * Java object representation of a row in table TV_SQTS_DATABASE
 */
public class ExtDatabaseTv extends MappedEntity<MappedLongPrimaryKey> {

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable() {
		return MappedEntity.mapTable("TV_SQTS_DATABASE", new MappedLongPrimaryKey("DATABASE_ID"));
	}
}
