/*
 * Spring component giving mapped-entity database access to DbIcon rows through blank DbIcon
 * instances.
 */
package de.galvevel.workbench.gui.img.entity;

import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

@Component
public class DbIconDAO extends MappedEntityDAO<DbIcon> {

	@Override
	protected DbIcon newEntity() {
		return new DbIcon();
	}
}
