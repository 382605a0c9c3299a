/*
 * Link entity whose composite key of ROLE_ID and USER_RIGHT_ID is its whole content; no other
 * columns are mapped, so a row only pairs one role with one right.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

/**
 * ORM mapped entity for table VV_SQTS_ROLE2USER_RIGHT (primary key ROLE_ID, USER_RIGHT_ID).
 */
@SuppressWarnings("javadoc")
public class Role2Right extends MappedEntity<MappedPrimaryKey>
{
	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		return MappedEntity.mapTable("VV_SQTS_ROLE2USER_RIGHT", MappedPrimaryKey.create()
				.mapColumnNotGenerated(new MappedLongProperty("ROLE_ID"))
				.mapColumnNotGenerated(new MappedLongProperty("USER_RIGHT_ID")));
	}
}
