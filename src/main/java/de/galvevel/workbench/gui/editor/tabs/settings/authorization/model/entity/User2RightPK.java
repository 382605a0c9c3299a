/*
 * Defines a composite key of three long columns, USER_ID, USER_RIGHT_ID and TRANS_DATABASE_ID,
 * each registered via mapColumnNotGenerated. For each column the class offers a value getter and
 * setter, the JavaFX property, the column name and the mapped property object itself.
 * User2Right.resetValuesForInsert works with that last accessor.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import javafx.beans.property.LongProperty;

/**
 * ORM mapped primary key for table VV_SQTS_USER2USER_RIGHT.
 */
@SuppressWarnings("javadoc")
public class User2RightPK extends MappedPrimaryKey
{
	/**
	 * All three are assigned only in mapPrimaryKey and stay null until it runs.
	 */
	private MappedLongProperty userId;
	private MappedLongProperty rightId;
	private MappedLongProperty transDbId;

	@Override
	protected MappedPrimaryKey mapPrimaryKey()
	{
		return MappedPrimaryKey.create().mapColumnNotGenerated(userId = new MappedLongProperty("USER_ID"))
				.mapColumnNotGenerated(rightId = new MappedLongProperty("USER_RIGHT_ID"))
				.mapColumnNotGenerated(transDbId = new MappedLongProperty("TRANS_DATABASE_ID"));
	}

	public long getUserId()
	{
		return userId.getValue();
	}

	public void setUserId(long userId)
	{
		this.userId.setValue(userId);
	}

	/**
	 * Returns the JavaFX property, which callers can bind to or observe.
	 */
	public LongProperty userIdProperty()
	{
		return userId.valueProperty();
	}

	public String getUserIdColumnName()
	{
		return userId.getColumnName();
	}

	/**
	 * Returns the mapped property rather than its value, so User2Right can pass both the property
	 * and its value to setValueOfNotGeneratedMappedPkProperty.
	 */
	public MappedLongProperty getUserIdMappedPropery()
	{
		return userId;
	}

	public long getRightId()
	{
		return rightId.getValue();
	}

	public void setRightId(long rightId)
	{
		this.rightId.setValue(rightId);
	}

	public LongProperty rightIdProperty()
	{
		return rightId.valueProperty();
	}

	public String getRightIdColumnName()
	{
		return rightId.getColumnName();
	}

	public MappedLongProperty getRightIdMappedPropery()
	{
		return rightId;
	}

	/**
	 * Being part of the key, this value tells apart rows that share the same user and right.
	 */
	public long getTransDbId()
	{
		return transDbId.getValue();
	}

	public void setTransDbId(long transDbId)
	{
		this.transDbId.setValue(transDbId);
	}

	public LongProperty transDbIdProperty()
	{
		return transDbId.valueProperty();
	}

	public String getTransDbIdColumnName()
	{
		return transDbId.getColumnName();
	}

	public MappedLongProperty getTransDbIdMappedPropery()
	{
		return transDbId;
	}
}
