package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

/**
 * Role to Right DAO class.
 *
 */
@Component
public class Role2RightDAO extends MappedEntityDAO<Role2Right> {

	@Override
	protected Role2Right newEntity() {
		return new Role2Right();
	}
	
	/**
	 * Deletes all entries with a given role ID from the mapping table.
	 * @param configDb Configuration DB connection.
	 * @param role Role.
	 * @throws Exception on error.
	 */
	public void deleteByRoleId (final DbConnection configDb, final Role role) throws Exception {
		// Removes every right mapping of the role. The column name comes from the Role key, so the
		// mapping table must use the same name.
		final String sql = deleteWhere (role.getMappedPK().getIdColumnName()).eqQu ().get ();
		preparedDML (configDb, sql, role.getMappedPK().getIdMappedProperty());
	}
}
