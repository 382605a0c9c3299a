package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;

/**
 * Reduced view of an action holding only its name and sheet ID.
 */
public class ActionSmall extends MappedEntity<MappedLongPrimaryKey>
{
	
	/**
	 * This field is assigned only in mapTable(), which must have run before the constructor body
	 * dereferences it. An initializer here would reset it after super().
	 */
	private Action	action;
		
	/**
	 * Standard constructor that initializes the internally kept Action instance.
	 * 
	 * @param sheet Optional: Either a Sheet or null. This value replicates the value present in the normal Action usage.
	 */
	public ActionSmall( Sheet sheet )
	{
		// Initiate action values.
		action.setSheetInit( sheet );
	}
	
	/**
	 * @see de.galvevel.workbench.db.orm.MappedEntity#mapTable()
	 */
	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		MappedEntity<MappedPrimaryKey>								me;

		action	= new Action( new Sheet( null ) );
		
		// Only the key, the name and the sheet ID are read. The other getters of the inner Action
		// return their defaults, such as "-" and "Virtual", and never the stored values.
		me	= MappedEntity.mapTable( "VV_SQTS_ACTION", action.getMappedPK() )
				.mapColumn( action.getNameMappedProperty() )
				.mapColumn( action.getSheetIdMappedProperty() )
		;

		return me;
	}

	/**
	 * @return Content of attribute action
	 */
	public Action getAction()
	{
		// The inner Action is given this instance's connection on every call.
		action.setDbConnection( getDbConnection() );
		return action;
	}

}
