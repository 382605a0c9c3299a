/*
 * Defines a key of two columns, long USER_ID and string PREF_NAME, both registered via
 * mapColumnNotGenerated. Each column offers value accessors, its JavaFX property and its column
 * name. Unlike User2RightPK, User2RolePK and UserLoginPK, this class does not expose the mapped
 * property objects themselves.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;

/**
 * ORM mapped primary key for user preferences.
 */
@SuppressWarnings("javadoc")
public class UserPreferencePK extends MappedPrimaryKey
{
	/**
	 * Both fields are assigned only in mapPrimaryKey and stay null until it runs.
	 */
	private MappedLongProperty userId;
	/**
	 * Named key in code but bound to column PREF_NAME, so getKeyColumnName reports that column's
	 * name.
	 */
	private MappedStringProperty key;

	@Override
	protected MappedPrimaryKey mapPrimaryKey()
	{
		return MappedPrimaryKey.create().mapColumnNotGenerated(userId = new MappedLongProperty("USER_ID"))
				.mapColumnNotGenerated(key = new MappedStringProperty("PREF_NAME"));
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

	public String getKey()
	{
		return key.getValue();
	}

	public void setKey(String key)
	{
		this.key.setValue(key);
	}

	public StringProperty keyProperty()
	{
		return key.valueProperty();
	}

	public String getKeyColumnName()
	{
		return key.getColumnName();
	}
}
