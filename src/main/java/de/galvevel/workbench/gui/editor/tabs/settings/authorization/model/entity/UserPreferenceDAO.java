package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

/**
 * User Preference DAO class.
 *
 */
@Component
public class UserPreferenceDAO extends MappedEntityDAO<UserPreference> {

	@Override
	protected UserPreference newEntity() {
		return new UserPreference();
	}
	
	/**
	 * Deletes all preferences of a given user.
	 * @param configDb Configuration DB. Connection.
	 * @param user User.
	 * @throws Exception on database error.
	 */
	public void deleteByUserId (final DbConnection configDb, final User user) throws Exception {
		// The column name is taken from the User key, so the preference table must use the same
		// user ID column name. Removes all of the user's preferences.
		final String sql = deleteWhere (user.getMappedPK().getIdColumnName()).eqQu ().get ();
		preparedDML (configDb, sql, user.getMappedPK().getIdMappedProperty());
	}
}
