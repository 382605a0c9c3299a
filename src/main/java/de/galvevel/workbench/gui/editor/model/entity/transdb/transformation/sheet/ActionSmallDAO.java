/*
 * Loads the reduced name-and-sheet view of every action on one sheet, ordered by action name.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ActionSmallDAO extends MappedEntityDAO<ActionSmall>
{

	/**
	 * Loads all actions of the given sheet, ordered by name.
	 */
	public List<ActionSmall> loadBySheetId( DbConnection db, long sheetId ) throws Exception
	{
		// Filter and sort columns come from the template's inner Action: its sheet ID column and
		// its name column.
		String query	= selectWhere( defaultEntity.getAction().getSheetIdColumnName() ).eqQu().orderBy( defaultEntity.getAction().getNameColumnName() ).get();
		return load( db, query, new MappedLongProperty( defaultEntity.getAction().getSheetIdColumnName(), sheetId ) );
	}

	/**
	 * @see de.galvevel.workbench.db.orm.MappedEntityDAO#newEntity()
	 */
	@Override
	protected ActionSmall newEntity()
	{
		// A null sheet leaves each loaded row's inner Action without a Sheet object.
		return new ActionSmall( null );
	}

	
}
