/*
 * Reads RunAction rows for one batch instance with SELECT * filtered on SQTS_BATCH_INSTANCE_ID,
 * ordered by the default entity's getOrderBy() value.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.run;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * {@link RunAction} data access object.
 *
 */
@Component
public class RunActionDAO extends MappedEntityDAO<RunAction> {
	
	public List<RunAction> loadByBatchInstanceId(final DbConnection dbConnection, final long batchInstanceId) throws Exception {
		// All columns are selected, and the rows go through loadWithDynamicalColumns rather than
		// the load call used by the context-action DAOs, with the id bound as a long.
		final String sql = selectAsteriskWhere("SQTS_BATCH_INSTANCE_ID").eqQu().orderBy(defaultEntity.getOrderBy()).get();
		return loadWithDynamicalColumns(dbConnection, sql, 
				new MappedLongProperty(null, Long.valueOf(batchInstanceId))); //<- enforce long type
	}

	@Override
	protected RunAction newEntity() {
		return new RunAction();
	}
}
