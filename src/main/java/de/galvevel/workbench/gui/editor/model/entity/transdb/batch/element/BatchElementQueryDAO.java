/*
 * Runs the joined batch element query for one batch id and returns its rows as BatchElementQuery
 * entities.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class BatchElementQueryDAO extends MappedEntityDAO<BatchElementQuery> {
	public List<BatchElementQuery> loadByBatchId(DbConnection db, long batchId) throws Exception {
		// The prefix contains no is_element_found text, so the replaceFirst below hits that column
		// in the generated select list.
		String sql = BatchElementQuery.QUERY_PREFIX + selectWhere(BatchElementQuery.QUERY_WHERE_CONDITION).get();
		// compute the found flag from the outer join instead of reading a column
		sql = sql.replaceFirst("is_element_found", "DECODE(all_elements.element_id, NULL, 'N', 'Y') is_element_found");
		// batchId fills the single ? in QUERY_WHERE_CONDITION.
		return load(db, sql, new MappedLongProperty("NOT_USED", batchId));
	}

	@Override
	protected BatchElementQuery newEntity() {
		return new BatchElementQuery();
	}
}
