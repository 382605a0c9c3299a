/*
 * Defines the login key from two columns, long USER_ID and string SYSTEM, both registered via
 * mapColumnNotGenerated. Each column exposes value accessors, its JavaFX property, its column name
 * and the mapped property object. UserLogin.resetValuesForInsert reads and clears that object.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;

/**
 * ORM mapped primary key for user logins.
 */
@SuppressWarnings("javadoc")
public class UserLoginPK extends MappedPrimaryKey
{
	/**
	 * Both fields are assigned only in mapPrimaryKey and stay null until it runs.
	 */
	private MappedLongProperty userId;
	private MappedStringProperty system;

	@Override
	protected MappedPrimaryKey mapPrimaryKey()
	{
		return MappedPrimaryKey.create().mapColumnNotGenerated(userId = new MappedLongProperty("USER_ID"))
				.mapColumnNotGenerated(system = new MappedStringProperty("SYSTEM"));
	}

	public long getUserId()
	{
		return userId.getValue();
	}

	public void setUserId(long userId)
	{
		this.userId.setValue(userId);
	}

	public LongProperty userIdProperty()
	{
		return userId.valueProperty();
	}

	public String getUserIdColumnName()
	{
		return userId.getColumnName();
	}

	/**
	 * Returns the mapped property object rather than its value, so UserLogin can read it, hand it
	 * over and then null it.
	 */
	public MappedLongProperty getUserIdMappedProperty()
	{
		return userId;
	}

	public String getSystem()
	{
		return system.getValue();
	}

	public void setSystem(String system)
	{
		this.system.setValue(system);
	}

	public StringProperty systemProperty()
	{
		return system.valueProperty();
	}

	public String getSystemColumnName()
	{
		return system.getColumnName();
	}

	/**
	 * Same role as getUserIdMappedProperty, for the string SYSTEM column that UserLogin also
	 * unbinds.
	 */
	public MappedStringProperty getSystemMappedProperty()
	{
		return system;
	}
}
