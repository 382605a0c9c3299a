package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * DAO for the joined selection of SQTS_ACTION and SQTS_LAYOUT. The join is performed by SQTS_ACTION.ID=SQTS_LAYOUT.ID
 */
@Component
public class ActionJoinLayoutDAO extends MappedEntityDAO<ActionJoinLayout>
{
	/**
	 * This function loads all actions on a certain sheet.
	 * 
	 * @param db An open DbConnection.
	 * @param sheetId The ID of the sheet (SQTS_DIAGRAM_GROUP_ID).
	 * @return A list of actions that resides in the given sheet.
	 * @throws Exception
	 */
	public List<ActionJoinLayout> loadBySheetId( DbConnection db, long sheetId ) throws Exception
	{
		// The filter column is the alias-qualified action sheet ID, because mapTable() renamed it.
		// The layout sheet ID is not used for filtering.
		String query = selectWhere(defaultEntity.getAction().getSheetIdColumnName()).eqQu().get();
		return load( db, query, new MappedLongProperty( defaultEntity.getAction().getSheetIdColumnName(), sheetId ) );
	}

	/**
	 * @see de.galvevel.workbench.db.orm.MappedEntityDAO#newEntity()
	 */
	@Override
	protected ActionJoinLayout newEntity()
	{
		// Long.MIN_VALUE is the same value mapTable() gives the Layout and getLayout() tests for.
		return new ActionJoinLayout( null, Long.MIN_VALUE );
	}

}
