/*
 * Maps VV_SQTS_USER_LOGIN with the composite UserLoginPK, made of user id and system, plus one
 * extra column, USER_NAME. resetValuesForInsert reworks both key properties.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.StringProperty;

/**
 * ORM mapped entity for user logins.
 */
@SuppressWarnings("javadoc")
public class UserLogin extends MappedEntity<UserLoginPK>
{
	/**
	 * Assigned only in mapTable, so it is null until mapTable has run.
	 */
	private MappedStringProperty userName;

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		return MappedEntity.mapTable("VV_SQTS_USER_LOGIN", new UserLoginPK()).mapColumn(userName = new MappedStringProperty("USER_NAME"));
	}

	public String getUserName()
	{
		return userName.getValue();
	}

	public void setUserName(String userName)
	{
		this.userName.setValue(userName);
	}

	public StringProperty userNameProperty()
	{
		return userName.valueProperty();
	}

	public String getUserNameColumnName()
	{
		return userName.getColumnName();
	}

	public void resetValuesForInsert()
	{
		// The user id is passed to setValueOfNotGeneratedMappedPkProperty before it is cleared,
		// because after setValueNull the value would no longer be there.
		MappedLongProperty userIdMP = getMappedPK().getUserIdMappedProperty();
		getMappedPK().setValueOfNotGeneratedMappedPkProperty(userIdMP, userIdMP.getValue());
		userIdMP.setValueNull();

		MappedStringProperty systemMP = getMappedPK().getSystemMappedProperty();
		getMappedPK().setValueOfNotGeneratedMappedPkProperty(systemMP, systemMP.getValue());
		// A bound JavaFX property throws when it is set directly, so the system property is
		// released from any binding before setValueNull clears it.
		systemMP.valueProperty().unbind();
		systemMP.setValueNull();
	}
}
