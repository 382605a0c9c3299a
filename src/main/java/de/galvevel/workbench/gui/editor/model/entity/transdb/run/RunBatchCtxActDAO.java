/*
 * Loads the context actions of one batch instance, filtering on the entity's primary-key column
 * and sorting by CONF_SORT.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.run;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * {@link RunBatchCtxAct} data access object.
 *
 */
@Component
public class RunBatchCtxActDAO extends MappedEntityDAO<RunBatchCtxAct> {

	@Override
	protected RunBatchCtxAct newEntity() {
		return new RunBatchCtxAct();
	}

	public List<RunBatchCtxAct> loadByBatchInstanceId(final DbConnection dbConnection, final long batchInstanceId) throws Exception {

		// The id is bound as a string property named after the key column, so 17 becomes "17",
		// unlike the other DAOs here, which bind a long.
		return load(dbConnection, 
				selectWhere(defaultEntity.getMappedPK().getIdColumnName()).
				eqQu().
				orderBy(defaultEntity.getConfigSortColumnName()).
				get(),
				new MappedStringProperty(defaultEntity.getMappedPK().getIdColumnName(), batchInstanceId + ""));
	}
}
