package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;

/**
 * This is a joined selection of SQTS_ACTION and SQTS_LAYOUT. The join is performed by SQTS_ACTION.ID=SQTS_LAYOUT.ID
 */
public class ActionJoinLayout extends MappedEntity<MappedLongPrimaryKey>
{
	// Table aliases used in join expression.
	private static final String ACTION_ALIAS	= "a";
	/**
	 * The alias values "a" and "l" must match the aliases written into the join string in
	 * mapTable(). Changing one without the other breaks the query.
	 */
	private static final String ACTION_ALIAS_DOT	= ACTION_ALIAS + ".";
	private static final String LAYOUT_ALIAS	= "l";
	private static final String LAYOUT_ALIAS_DOT	= LAYOUT_ALIAS + ".";

	/**
	 * Both fields are assigned only in mapTable(), and the constructor body already dereferences
	 * them. They have no initializer, because one would overwrite them after super().
	 */
	private Action	action;
	private Layout	layout;
	
	/**
	 * Standard constructor that initializes the internally kept Action and Layout instances.
	 * 
	 * @param sheet Optional: Either a Sheet or null. This value replicates the value present in the normal Action usage.
	 * @param nodeId The ID of the node that shall be set into the contained Layout instance.
	 */
	public ActionJoinLayout( Sheet sheet, long nodeId )
	{
		// Initiate action values.
		action.setSheetInit( sheet );

		// Initiate layout values.
		layout.setNodeIdInit( nodeId, action );
	}

	/**
	 * @see de.galvevel.workbench.db.orm.MappedEntity#mapTable()
	 */
	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		// The primary key of the joined row is the action's key. The layout ID is read as an
		// ordinary column.
		MappedEntity<MappedPrimaryKey>								me;

		action	= new Action( new Sheet( null ) );
		// Long.MIN_VALUE is the marker getLayout() tests for. It means the left join found no
		// layout row.
		layout	= new Layout( Long.MIN_VALUE, action );
		
		// Rename the column names for multiple table usage in join.
		action.getSheetIdMappedProperty().setColumnName( ACTION_ALIAS_DOT + action.getSheetIdMappedProperty().getColumnName() );
		// Both tables have a sheet ID column, so each one is qualified with its alias to keep the
		// select list and the WHERE clause unambiguous.
		layout.getSheetIdMappedProperty().setColumnName( LAYOUT_ALIAS_DOT + layout.getSheetIdMappedProperty().getColumnName() );

		// A left join is used, so an action without a layout row is still returned. Its layout
		// values then stay at the values set up in this method.
		me	= MappedEntity.mapTable( "VV_SQTS_ACTION a left join VV_SQTS_LAYOUT l on a.SQTS_ACTION_ID=l.SQTS_LAYOUT_ID", action.getMappedPK() )
				.mapColumn( action.getNameMappedProperty() )
				.mapColumn( action.getTypeMappedProperty() )
				.mapColumn( action.getActionMappedProperty() )
				.mapColumn( action.getDocumentationMappedProperty() )
				.mapColumn( action.getSheetIdMappedProperty() )
				.mapColumn( layout.getMappedPK().getIdMappedProperty() )
				.mapColumn( layout.getLayoutTypeMappedProperty() )
				.mapColumn( layout.getXMappedProperty() )
				.mapColumn( layout.getYMappedProperty() )
				.mapColumn( layout.getHeightMappedProperty() )
				.mapColumn( layout.getWidthMappedProperty() )
				.mapColumn( layout.getSheetIdMappedProperty() )
		;

		return me;
	}

	/**
	 * @return Content of attribute action
	 */
	public Action getAction()
	{
		// The inner entities are given this row's connection on every call, so that they persist
		// through the same connection the join was loaded with.
		action.setDbConnection( getDbConnection() );
		return action;
	}

	/**
	 * @return Content of attribute layout
	 */
	public Layout getLayout()
	{
		layout.setDbConnection( getDbConnection() );
		
		// If no layout entry has been found, initialize it.
		if( layout.getMappedPK().getId() == Long.MIN_VALUE )
		{
			// This strips the "l." prefix (two characters) so the standalone Layout writes to its
			// own table with the plain column name. The stripping is not idempotent: a second pass
			// would cut two more characters.
			layout.getSheetIdMappedProperty().setColumnName( layout.getSheetIdMappedProperty().getColumnName().substring( LAYOUT_ALIAS_DOT.length() ) );
			layout.setNodeIdInit( action.getMappedPK().getId(), action );
			// A new layout entry gets a default size of 150 wide and 30 high.
			layout.setHeight( 30.0 );
			layout.setWidth( 150.0 );
			layout.setLayoutType( 0L );
		}
		
		return layout;
	}

}
