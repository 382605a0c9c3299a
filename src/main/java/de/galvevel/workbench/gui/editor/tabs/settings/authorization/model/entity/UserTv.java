/*
 * Maps table TV_SQTS_USER with a single long primary key, USER_ID, and registers no other columns,
 * so only the user id is carried.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;

/**
 * ORM mapped entity for table TV_SQTS_USER.
 */
@SuppressWarnings("javadoc")
public class UserTv extends MappedEntity<MappedLongPrimaryKey>
{
	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		return MappedEntity.mapTable("TV_SQTS_USER", new MappedLongPrimaryKey("USER_ID"));
	}
}
