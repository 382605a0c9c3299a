/*
 * Loads the single RunBatch row for a batch instance with SELECT * on SQTS_BATCH_INSTANCE_ID,
 * reading its columns through loadWithDynamicalColumns.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.run;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * {@link RunBatch} data access object.
 *
 */
@Component
public class RunBatchDAO extends MappedEntityDAO<RunBatch> {

	public RunBatch loadByBatchInstanceId(final DbConnection dbConnection, final long batchInstanceId) throws Exception {
		final String whereColumn = "SQTS_BATCH_INSTANCE_ID";
		final String sql = selectAsteriskWhere(whereColumn).eqQu().get();
		List<RunBatch> list = loadWithDynamicalColumns(dbConnection, sql, 
				new MappedLongProperty(null, Long.valueOf(batchInstanceId))); //<- enforce long type
		// No row raises IllegalStateException naming the table, the column and the id. With
		// several rows only the first is returned, and no ORDER BY decides which one that is.
		if (list.isEmpty()) {
			throw new IllegalStateException("found no RunBatch in " + defaultEntity.getTableName() + " with " + whereColumn + "=" + batchInstanceId); //if there is no result!
		} else {
			return list.get(0); //expect 1 result
		}
	}

	@Override
	protected RunBatch newEntity() {
		return new RunBatch();
	}
}
