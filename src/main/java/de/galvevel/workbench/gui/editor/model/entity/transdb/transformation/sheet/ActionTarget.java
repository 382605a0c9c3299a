package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import javafx.beans.property.LongProperty;

/**
 * This links an action to a database object on a sheet, as one row of VV_SQTS_ACTION_TARGET.
 */
public class ActionTarget extends MappedEntity<MappedLongPrimaryKey>
{
	/**
	 * Action.createVNode() uses this string as the type of the node's main output connector.
	 */
	public static final String ACTION_TARGET = "ActionTarget";
	private MappedLongProperty		actionId;
	private MappedLongProperty		objectId;
	private MappedLongProperty		sheetId;

	/**
	 * @see de.galvevel.workbench.db.orm.MappedEntity#mapTable()
	 */
	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		MappedEntity<MappedPrimaryKey>								me;

		// The key shares the SQ_SQTS_OBJ generator with Action and ActionSource. The properties
		// exist only after this method has run.
		me	= MappedEntity.mapTable( "VV_SQTS_ACTION_TARGET", new MappedLongPrimaryKey( "SQTS_ACTION_TARGET_ID", MappedPrimaryKey.Generator.SQ_SQTS_OBJ ) )
				.mapColumn( actionId = new MappedLongProperty( "SQTS_ACTION_ID" ) )
				.mapColumn( objectId = new MappedLongProperty( "SQTS_OBJECT_ID" ) )
				.mapColumn( sheetId = new MappedLongProperty( "SQTS_DIAGRAM_GROUP_ID" ) )
		;

		return me;
	}

	/**
	 * @return Content of property actionId from the set value or loaded from database
	 */
	public long getActionId()
	{
		return actionId.getValue();
	}

	/**
	 * @param actionId Value to set into property actionId
	 */
	public void setActionId( long actionId )
	{
		this.actionId.setValue( actionId );
	}

	/**
	 * @return Property actionId
	 */
	public LongProperty actionIdProperty()
	{
		return actionId.valueProperty();
	}

	/**
	 * Returns the database column name of the property actionId.
	 * 
	 * @return The database column name.
	 */
	public String getActionIdColumnName()
	{
		return actionId.getColumnName();
	}

	/**
	 * @return Content of property objectId from the set value or loaded from database
	 */
	public long getObjectId()
	{
		return objectId.getValue();
	}

	/**
	 * @param objectId Value to set into property objectId
	 */
	public void setObjectId( long objectId )
	{
		this.objectId.setValue( objectId );
	}

	/**
	 * @return Property objectId
	 */
	public LongProperty objectIdProperty()
	{
		return objectId.valueProperty();
	}

	/**
	 * Returns the database column name of the property objectId.
	 * 
	 * @return The database column name.
	 */
	public String getObjectIdColumnName()
	{
		return objectId.getColumnName();
	}

	/**
	 * @return Content of property sheetId from the set value or loaded from database
	 */
	public long getSheetId()
	{
		return sheetId.getValue();
	}

	/**
	 * @param sheetId Value to set into property sheetId
	 */
	public void setSheetId( long sheetId )
	{
		this.sheetId.setValue( sheetId );
	}

	/**
	 * @return Property sheetId
	 */
	public LongProperty sheetIdProperty()
	{
		return sheetId.valueProperty();
	}

	/**
	 * Returns the database column name of the property sheetId.
	 * 
	 * @return The database column name.
	 */
	public String getSheetIdColumnName()
	{
		return sheetId.getColumnName();
	}

	/**
	 * A utility function to set all values of an ActionTarget instance in order to persist the instance.
	 * 
	 * @param sheetId The sheet ID of the object (the sheet ID field).
	 * @param actionId The ID of the action.
	 * @param objectId The ID of the database object.
	 */
	public void setData( long sheetId, long actionId, long objectId )
	{
		// All three parameters are long, so swapped arguments compile without any warning. The
		// order is sheet, action, object.
		setSheetId( sheetId );
		setActionId( actionId );
		setObjectId( objectId );
	}

}
