package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;

import org.springframework.stereotype.Component;

/**
 * User to Right DAO class.
 *
 */
@Component
public class User2RightDAO extends MappedEntityDAO<User2Right> {

	@Override
	protected User2Right newEntity() {
		return new User2Right();
	}
	
	/**
	 * Deletes all entries with a given user ID and trans DB ID from the mapping table.
	 * @param configDb Configuration DB connection.
	 * @param user User.
	 * @param tdb Trans DB
	 * @throws Exception on error.
	 */
	public void deleteByUserAndTransDb (final DbConnection configDb, final User user, final TransDbConnection tdb) throws Exception {
		// Deletes only rows matching both the user ID and the trans DB ID. Both column names come
		// from the User and TransDbConnection keys, so the mapping table must use those names.
		final String sql = deleteWhere (user.getMappedPK().getIdColumnName ()).eqQu ()
				.and (tdb.getMappedPK().getIdColumnName ()).eqQu ().get ();
				preparedDML (configDb, sql, user.getMappedPK().getIdMappedProperty(), tdb.getMappedPK().getIdMappedProperty ());
	}

	/**
	 * Deletes all entries with a given user ID from the mapping table.
	 * @param configDb Configuration DB connection.
	 * @param user User.
	 * @throws Exception on error.
	 */
	public void deleteByUserId (final DbConnection configDb, final User user) throws Exception {
		// Removes the user's rows for every trans DB.
		final String sql = deleteWhere (user.getMappedPK().getIdColumnName()).eqQu ().get ();
		preparedDML (configDb, sql, user.getMappedPK().getIdMappedProperty());
	}
}
