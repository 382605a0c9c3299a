/*
 * Loads and deletes BatchElement rows by batch id, binding the id as a long parameter against the
 * key's batch id column.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class BatchElementDAO extends MappedEntityDAO<BatchElement> {
	public List<BatchElement> loadByBatchId(DbConnection db, long batchId)
			throws Exception {
		String batchIdColumnName = defaultEntity.getMappedPK()
				.getBatchIdColumnName();
		// Builds a WHERE clause on the batch id column with one ? placeholder, ordered by the
		// entity's order columns; the MappedLongProperty supplies batchId for that placeholder.
		String sql = selectWhere(batchIdColumnName).eqQu()
				.orderBy(defaultEntity.getOrderBy()).get();
		return load(db, sql,
				new MappedLongProperty(batchIdColumnName, batchId));
	}

	public void deleteByBatchId(DbConnection db, long batchId) throws Exception {
		String batchIdColumnName = defaultEntity.getMappedPK()
				.getBatchIdColumnName();
		String sql = deleteWhere(batchIdColumnName).eqQu().get();
		preparedDML(db, sql,
				new MappedLongProperty(batchIdColumnName, batchId));
	}

	@Override
	protected BatchElement newEntity() {
		// The constructor writes these zero ids and the null type straight into the key
		// properties.
		return new BatchElement(0, null, 0, null);
	}
}
