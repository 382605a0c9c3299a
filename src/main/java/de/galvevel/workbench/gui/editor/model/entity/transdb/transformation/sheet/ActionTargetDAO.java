/*
 * Loads the action target rows whose sheet ID column matches one sheet, in the same way as the
 * action source loader.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ActionTargetDAO extends MappedEntityDAO<ActionTarget> implements SheetLoader<ActionTarget>
{

	/**
	 * Loads all action targets of the given sheet.
	 */
	@Override
	public List<ActionTarget> loadBySheetId(DbConnection db, long sheetId) throws Exception {
		// The sheet ID column name is read from the template instance rather than written out
		// here.
		String query = selectWhere(defaultEntity.getSheetIdColumnName()).eqQu().get();
		return load(db, query, new MappedLongProperty(defaultEntity.getSheetIdColumnName(), sheetId));
	}

	/**
	 * @see de.galvevel.workbench.db.orm.MappedEntityDAO#newEntity()
	 */
	@Override
	protected ActionTarget newEntity()
	{
		// Needs no sheet or node argument, unlike the Action-based entities.
		return new ActionTarget();
	}

}
