package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Single Right from User Join DAO.
 *
 */
@Component
public class SingleRightFromUserJoinDAO extends MappedEntityDAO<SingleRightFromUserJoin> {

	/**
	 * Loads all single rights from the joined table for a given user and trans DB.
	 * @param db {@link DbConnection}
	 * @param user User
	 * @param tdb Trans DB
	 * @return List of all single rights.
	 * @throws Exception on error.
	 */
	public List<SingleRightFromUserJoin> loadSingleRightsByUserAndTransDb (final DbConnection db, final User user, final TransDbConnection tdb) throws Exception {
		// Same filter as the role join: user ID under alias u, then the join entity's trans DB
		// column. The bound values must follow that order.
		final String sql = selectWhere
			("u." + user.getMappedPK().getIdColumnName()).eqQu ()
			.and (defaultEntity.getTransDbIdColumnName ()).eqQu ().get ();
		return load (db, sql, user.getMappedPK().getIdMappedProperty(), tdb.getMappedPK().getIdMappedProperty());
	}

	
	@Override
	protected SingleRightFromUserJoin newEntity() {
		return new SingleRightFromUserJoin();
	}

}
