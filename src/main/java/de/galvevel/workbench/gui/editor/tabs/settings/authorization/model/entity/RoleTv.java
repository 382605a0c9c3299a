/*
 * Maps table TV_SQTS_ROLE with a single long primary key, ROLE_ID, and no further columns, so the
 * entity carries only the role id.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;

/**
 * ORM mapped entity for table TV_SQTS_ROLE.
 */
@SuppressWarnings("javadoc")
public class RoleTv extends MappedEntity<MappedLongPrimaryKey>
{
	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		return MappedEntity.mapTable("TV_SQTS_ROLE", new MappedLongPrimaryKey("ROLE_ID"));
	}
}
