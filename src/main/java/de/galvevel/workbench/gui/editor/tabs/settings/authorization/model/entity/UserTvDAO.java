package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

/**
 * UserTv DAO
 *
 */
@Component
public class UserTvDAO extends MappedEntityDAO<UserTv> {

	@Override
	protected UserTv newEntity() {
		return new UserTv();
	}
	
	/**
	 * Generates the next database ID.
	 * @param db {@link DbConnection}.
	 * @return ID.
	 * @throws Exception on database error.
	 */
	public int getNextDatabaseId (final DbConnection db) throws Exception {
		// The next ID is the current maximum plus one; for example, a highest ID of 7 yields 8.
		return selectMaxFromTable(db, defaultEntity.getMappedPK().getIdColumnName()) + 1;
	}
}
