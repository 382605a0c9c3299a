package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Default loader for Action instances.
 */
@Component
public class ActionDAO extends MappedEntityDAO<Action> implements SheetLoader<Action>
{
	/**
	 * Spring creates this DAO as a component, so it needs a public no-argument constructor.
	 */
	public ActionDAO()
	{
	}
	
	/**
	 * Loads all actions from the given sheet.
	 * 
	 * @param db An open DbConnection.
	 * @param sheetId The ID of a sheet to load from.
	 * @return A list of actions.
	 * @throws Exception
	 */
	@Override
	public List<Action> loadBySheetId( DbConnection db, long sheetId ) throws Exception
	{
		// The column name is taken from the entity, so a renamed column in Action.mapTable() is
		// picked up here too.
		String 	sheetIdColumnName	= defaultEntity.getSheetIdColumnName();
		String 	query	= selectWhere( sheetIdColumnName ).eqQu().get();
		
		// The parameter property must use the same column name as the WHERE clause. That is why
		// both use sheetIdColumnName.
		return load( db, query, new MappedLongProperty( sheetIdColumnName, sheetId ) );
	}

	/**
	 * @see de.galvevel.workbench.db.orm.MappedEntityDAO#newEntity()
	 */
	@Override
	protected Action newEntity()
	{
		// Loaded actions hold a new Sheet built from null, not the sheet they were queried by.
		// Callers that need the real Sheet must set it with setSheet().
		return new Action( new Sheet( null ) );
	}
	
}
