package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Right from user login join DAO.
 *
 */
@Component
public class RightFromUserLoginJoinDAO extends MappedEntityDAO<RightFromUserLoginJoin> {

	/**
	 * Loads user rights by system and user name.
	 * @param db DBConnection
	 * @param system System
	 * @param user User Name
	 * @return List of rights of the login.
	 * @throws Exception on error.
	 */
	public List<RightFromUserLoginJoin> loadBySystemAndUser (final DbConnection db, final String system, final String user) throws Exception {
		// Two placeholders: system first, then user name. The values passed to load must keep this
		// order. Both column names come from the join entity's own mapping.
		final String sql = selectWhere 
				(defaultEntity.getSystemColumnName()).eqQu ()
				.and (defaultEntity.getUserNameColumnName ()).eqQu ().get ();
		return load (db, sql, new MappedStringProperty (null, system), new MappedStringProperty (null, user));
	}

	@Override
	protected RightFromUserLoginJoin newEntity() {
		return new RightFromUserLoginJoin();
	}
}
