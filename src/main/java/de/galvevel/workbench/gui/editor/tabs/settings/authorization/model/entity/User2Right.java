/*
 * Maps link table VV_SQTS_USER2USER_RIGHT, keyed by the three-column User2RightPK;
 * resetValuesForInsert reworks those three key properties.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

/**
 * ORM mapped entity for table VV_SQTS_USER2USER_RIGHT.
 */
@SuppressWarnings("javadoc")
public class User2Right extends MappedEntity<User2RightPK>
{
	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		return MappedEntity.mapTable("VV_SQTS_USER2USER_RIGHT", new User2RightPK());
	}

	/**
	 * Takes the user, right and trans-database id in turn. Each current value goes to
	 * setValueOfNotGeneratedMappedPkProperty, and only then is the property cleared, because
	 * reading it after setValueNull would no longer give the value.
	 */
	public void resetValuesForInsert()
	{
		MappedLongProperty userIdMP = getMappedPK().getUserIdMappedPropery();
		getMappedPK().setValueOfNotGeneratedMappedPkProperty(userIdMP, userIdMP.getValue());
		userIdMP.setValueNull();

		MappedLongProperty rightIdMP = getMappedPK().getRightIdMappedPropery();
		getMappedPK().setValueOfNotGeneratedMappedPkProperty(rightIdMP, rightIdMP.getValue());
		rightIdMP.setValueNull();

		MappedLongProperty transDbIdMP = getMappedPK().getTransDbIdMappedPropery();
		getMappedPK().setValueOfNotGeneratedMappedPkProperty(transDbIdMP, transDbIdMP.getValue());
		transDbIdMP.setValueNull();
	}
}
