/*
 * Gives the mapped-entity base class new User instances; its data access comes from that base
 * class.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

/**
 * User DAO class.
 *
 */
@Component
public class UserDAO extends MappedEntityDAO<User> {
	
	@Override
	protected User newEntity() {
		return new User();
	}
}
