/*
 * Spring component giving mapped-entity database access to TransDbTv rows, plus the next free
 * database id.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

/**
 * DAO class for accessing the definition data of a transformation database.
 */
@Component
public class TransDbTvDAO extends MappedEntityDAO<TransDbTv> {

	@Override
	protected TransDbTv newEntity() {
		return new TransDbTv();
	}

	public int getNextDatabaseId(final DbConnection db) throws Exception {
		// Takes the highest value in the primary key column and adds one, so a maximum of 41
		// yields 42.
		return selectMaxFromTable(db, defaultEntity.getMappedPK().getIdColumnName()) + 1;
	}
}
