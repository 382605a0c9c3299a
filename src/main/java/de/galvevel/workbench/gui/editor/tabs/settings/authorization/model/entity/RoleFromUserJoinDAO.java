package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Role from User Join DAO.
 *
 */
@Component
public class RoleFromUserJoinDAO extends MappedEntityDAO<RoleFromUserJoin> {

	/**
	 * Loads roles by user and trans DB.
	 * @param db {@link DbConnection}.
	 * @param user User
	 * @param tdb Transactional database
	 * @return List of roles from the user join table.
	 * @throws Exception on error.
	 */
	public List<RoleFromUserJoin> loadRolesByUserAndTransDb (final DbConnection db, final User user, final TransDbConnection tdb) throws Exception {
		// The user ID column is qualified with alias u and the trans DB column comes from the join
		// entity. Values are bound in that order: user ID, then trans DB ID.
		final String sql = selectWhere
			("u." + user.getMappedPK().getIdColumnName()).eqQu ()
			.and (defaultEntity.getTransDbIdColumnName ()).eqQu ().get ();
		return load (db, sql, user.getMappedPK().getIdMappedProperty(), tdb.getMappedPK().getIdMappedProperty());
	}

	@Override
	protected RoleFromUserJoin newEntity() {
		return new RoleFromUserJoin();
	}
}
