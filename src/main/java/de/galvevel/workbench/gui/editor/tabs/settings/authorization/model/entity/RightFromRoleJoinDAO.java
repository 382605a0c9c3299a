package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Right from Role Join DAO class.
 *
 */
@Component
public class RightFromRoleJoinDAO extends MappedEntityDAO<RightFromRoleJoin> {

	/**
	 * Loads rights by role.
	 * @param db DBConnection.
	 * @param role Role.
	 * @return List of rights.
	 * @throws Exception on error.
	 */
	public List<RightFromRoleJoin> loadRightsByRole (final DbConnection db, final Role role) throws Exception {
		// The role ID column is qualified with alias r, so the join's SQL must use that alias. The
		// single placeholder is bound to the role's ID.
		final String sql = selectWhere ("r." + role.getMappedPK().getIdColumnName()).eqQu ().get ();
		return load (db, sql, role.getMappedPK().getIdMappedProperty());
	}

	
	@Override
	protected RightFromRoleJoin newEntity() {
		return new RightFromRoleJoin();
	}

}
