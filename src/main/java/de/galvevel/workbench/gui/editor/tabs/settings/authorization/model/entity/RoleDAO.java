/*
 * Gives the mapped-entity base class new Role instances; its data access comes from that base
 * class.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

/**
 * Role DAO class
 *
 */
@Component
public class RoleDAO extends MappedEntityDAO<Role> {

	@Override
	protected Role newEntity() {
		return new Role();
	}

}
