/*
 * Lets the mapped-entity base class create new RightDb instances; the data access itself is
 * inherited from it.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

/**
 * Database based DAO for Right.
 *
 */
@Component
public class RightDbDAO extends MappedEntityDAO<RightDb> {

	@Override
	protected RightDb newEntity() {
		return new RightDb();
	}
}
