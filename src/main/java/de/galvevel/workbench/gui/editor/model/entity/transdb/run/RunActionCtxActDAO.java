/*
 * Loads RunActionCtxAct rows for one queue through the shared MappedEntityDAO query builder. It
 * filters on SQTS_QUEUE_ID and sorts by the entity's config sort column.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.run;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * {@link RunActionCtxAct} data access object.
 *
 */
@Component
public class RunActionCtxActDAO extends MappedEntityDAO<RunActionCtxAct> {

	@Override
	protected RunActionCtxAct newEntity() {
		return new RunActionCtxAct();
	}

	public List<RunActionCtxAct> loadByQueueId(final DbConnection dbConnection, final long queueId) throws Exception {
		// The queue id is bound to the single placeholder as a long-typed property with no column
		// name, so 7 is passed as the number 7.
		return load(dbConnection,
				selectWhere("SQTS_QUEUE_ID").eqQu().orderBy(defaultEntity.getConfigSortColumnName()).get(),
				new MappedLongProperty(null, Long.valueOf(queueId)));
	}
}
