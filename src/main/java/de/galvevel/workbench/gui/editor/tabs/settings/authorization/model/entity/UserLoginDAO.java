package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * User Login DAO class.
 *
 */
@Component
public class UserLoginDAO extends MappedEntityDAO<UserLogin> {

	/**
	 * Loads all logins of a given user.
	 * @param db DB. Connection.
	 * @param user User.
	 * @return Resulting user logins.
	 * @throws Exception on database error.
	 */
	public List<UserLogin> loadUserLoginByUser (final DbConnection db, final User user) throws Exception {
		// Filters on the user ID column of the login's own key, bound to the given user's ID.
		final String sql = selectWhere (defaultEntity.getMappedPK().getUserIdColumnName()).eqQu ().get ();
		return load (db, sql, user.getMappedPK().getIdMappedProperty());
	}
	
	/**
	 * Deletes all logins of a given user.
	 * @param configDb Configuration DB. Connection.
	 * @param user User.
	 * @throws Exception on database error.
	 */
	public void deleteByUserId (final DbConnection configDb, final User user) throws Exception {
		// Here the column name comes from the User key rather than the login key, so both must
		// name the same column for the delete to match.
		final String sql = deleteWhere (user.getMappedPK().getIdColumnName()).eqQu ().get ();
		preparedDML (configDb, sql, user.getMappedPK().getIdMappedProperty());
	}
	
	@Override
	protected UserLogin newEntity() {
		return new UserLogin();
	}
}
