package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

/**
 * DAO class for accessing the TV_SQTS_DATABASE table
 */
@Component
public class ExtDatabaseTvDAO extends MappedEntityDAO<ExtDatabaseTv> {

	@Override
	protected ExtDatabaseTv newEntity() {
		return new ExtDatabaseTv();
	}
	
	/**
	 * Returns the next database id, i.e. the current maximum id in the table plus one.
	 */
	public int getNextDatabaseId(DbConnection db) throws Exception {
		// Example: a largest DATABASE_ID of 41 yields 42.
		return selectMaxFromTable(db, defaultEntity.getMappedPK().getIdColumnName()) + 1;
	}
}
