package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;

import org.springframework.stereotype.Component;

/**
 * User to Role DAO class.
 *
 */
@Component
public class User2RoleDAO extends MappedEntityDAO<User2Role> {

	@Override
	protected User2Role newEntity() {
		return new User2Role();
	}
	
	/**
	 * Deletes all entries with a given user ID and trans DB ID from the mapping table.
	 * @param configDb Configuration DB connection.
	 * @param user User.
	 * @param tdb Trans DB
	 * @throws Exception on error.
	 */
	public void deleteByUserAndTransDb (final DbConnection configDb, final User user, final TransDbConnection tdb) throws Exception {
		// Deletes only rows matching both user and trans DB. Column names come from the User and
		// TransDbConnection keys, and values are bound in the same order.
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
		// Removes the user's role mappings for every trans DB.
		final String sql = deleteWhere (user.getMappedPK().getIdColumnName()).eqQu ().get ();
		preparedDML (configDb, sql, user.getMappedPK().getIdMappedProperty());
	}
	
	/**
	 * Deletes all entries with a given role ID from the mapping table.
	 * @param configDb Configuration DB connection.
	 * @param role {@link Role} whose entries are deleted.
	 * @throws Exception on error.
	 */
	public void deleteByRoleId (final DbConnection configDb, final Role role) throws Exception {
		// The column name comes from the Role key, so the mapping table's role column must carry
		// the same name.
		final String sql = deleteWhere (role.getMappedPK().getIdColumnName()).eqQu ().get ();
		preparedDML (configDb, sql, role.getMappedPK().getIdMappedProperty());
	}
}
