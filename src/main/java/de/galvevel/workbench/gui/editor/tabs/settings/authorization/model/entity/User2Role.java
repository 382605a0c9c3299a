/*
 * Maps link table VV_SQTS_USER2ROLE, keyed by the three-column User2RolePK; resetValuesForInsert
 * reworks those three key properties.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

/**
 * ORM mapped entity for table VV_SQTS_USER2ROLE.
 */
@SuppressWarnings("javadoc")
public class User2Role extends MappedEntity<User2RolePK>
{
	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		return MappedEntity.mapTable("VV_SQTS_USER2ROLE", new User2RolePK());
	}

	/**
	 * Takes the user, role and trans-database id in turn. Each current value goes to
	 * setValueOfNotGeneratedMappedPkProperty, and only then is the property cleared, because
	 * reading it after setValueNull would no longer give the value.
	 */
	public void resetValuesForInsert()
	{
		MappedLongProperty userIdMP = getMappedPK().getUserIdMappedPropery();
		getMappedPK().setValueOfNotGeneratedMappedPkProperty(userIdMP, userIdMP.getValue());
		userIdMP.setValueNull();

		MappedLongProperty roleIdMP = getMappedPK().getRoleIdMappedPropery();
		getMappedPK().setValueOfNotGeneratedMappedPkProperty(roleIdMP, roleIdMP.getValue());
		roleIdMP.setValueNull();

		MappedLongProperty transDbIdMP = getMappedPK().getTransDbIdMappedPropery();
		getMappedPK().setValueOfNotGeneratedMappedPkProperty(transDbIdMP, transDbIdMP.getValue());
		transDbIdMP.setValueNull();
	}
}
