package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

/**
 * ORM mapped entity for table VV_SQTS_USER_PREF: one preference (PREF_NAME, PREF_VALUE) of a user.
 */
@SuppressWarnings("javadoc")
public class UserPreference extends MappedEntity<UserPreferencePK>
{
	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		return MappedEntity.mapTable("VV_SQTS_USER_PREF", new UserPreferencePK())
				.mapColumn(new MappedStringProperty("PREF_VALUE", null, true));
	}
}
