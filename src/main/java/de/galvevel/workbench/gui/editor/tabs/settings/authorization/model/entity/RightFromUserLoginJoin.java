/*
 * Read-only view entity keyed by USER_RIGHT_ID that adds the user's id, first and last name, login
 * user name, system and TransDB id as plain columns. AuthorizationModel gets lists of it from the
 * catalog, filtered by system and user name. Besides the values, two getters expose column names.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

/**
 * ORM mapped entity of the view VW_SQTS_GUI_USER_LOGIN2RIGHT: one right of a user login on a TransDB (directly
 * or through a role). The primary key is the USER_RIGHT_ID.
 */
@SuppressWarnings("javadoc")
public class RightFromUserLoginJoin extends MappedEntity<MappedLongPrimaryKey>
{
	/**
	 * These property fields have no initializer and are null until mapTable has run; every getter
	 * and setter below depends on that.
	 */
	private MappedLongProperty userId;
	private MappedStringProperty firstName;
	private MappedStringProperty lastName;
	private MappedStringProperty userName;
	private MappedStringProperty system;
	private MappedLongProperty transDbId;

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		// Each field is assigned inline as it is passed to mapColumn, so the field and the
		// registered column are the same object.
		return MappedEntity.mapTable("VW_SQTS_GUI_USER_LOGIN2RIGHT", new MappedLongPrimaryKey("USER_RIGHT_ID"))
				.mapColumn(userId = new MappedLongProperty("USER_ID"))
				.mapColumn(firstName = new MappedStringProperty("FIRST_NAME"))
				.mapColumn(lastName = new MappedStringProperty("LAST_NAME"))
				.mapColumn(userName = new MappedStringProperty("USER_NAME"))
				.mapColumn(system = new MappedStringProperty("SYSTEM"))
				.mapColumn(transDbId = new MappedLongProperty("TRANS_DATABASE_ID"));
	}

	public long getUserId()
	{
		return userId.getValue();
	}

	public void setUserId(long userId)
	{
		this.userId.setValue(userId);
	}

	public String getFirstName()
	{
		return firstName.getValue();
	}

	public void setFirstName(String firstName)
	{
		this.firstName.setValue(firstName);
	}

	public String getLastName()
	{
		return lastName.getValue();
	}

	public void setLastName(String lastName)
	{
		this.lastName.setValue(lastName);
	}

	public String getUserName()
	{
		return userName.getValue();
	}

	public void setUserName(String userName)
	{
		this.userName.setValue(userName);
	}

	/**
	 * Returns the mapped column name rather than the value; it is mapped above as USER_NAME.
	 */
	public String getUserNameColumnName()
	{
		return userName.getColumnName();
	}

	public String getSystem()
	{
		return system.getValue();
	}

	public void setSystem(String system)
	{
		this.system.setValue(system);
	}

	/**
	 * Returns the column name mapped above as SYSTEM, not the login's system value.
	 */
	public String getSystemColumnName()
	{
		return system.getColumnName();
	}

	public long getTransDbId()
	{
		return transDbId.getValue();
	}

	public void setTransDbId(long transDbId)
	{
		this.transDbId.setValue(transDbId);
	}
}
