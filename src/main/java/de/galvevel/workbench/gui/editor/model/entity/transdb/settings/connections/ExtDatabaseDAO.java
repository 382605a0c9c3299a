package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections;

import de.galvevel.workbench.db.orm.MappedEntityDAO;

import org.springframework.stereotype.Component;

/**
 * DAO class to access and change the data from VV_SQTS_DATABASE-Table
 */
@Component
public class ExtDatabaseDAO extends MappedEntityDAO<ExtDatabase> {

	@Override
	protected ExtDatabase newEntity() {
		// There are no custom queries. All access goes through inherited operations such as
		// loadAll, save and delete.
		return new ExtDatabase();
	}
}
