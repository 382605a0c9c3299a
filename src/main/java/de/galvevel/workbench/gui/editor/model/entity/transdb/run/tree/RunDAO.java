package de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class RunDAO extends MappedEntityDAO<Run> {

	@Override
	protected Run newEntity() {
		return new Run();
	}

	/**
	 * Formulate SQL like {@code where CATEGORY = ? }
	 * 
	 * @param db connection to the database accessed
	 * @param category as filter value
	 * @return result of the data fetch query
	 * @throws Exception in case of any problem
	 */
	public List<Run> loadByCategory(DbConnection db, String category) throws Exception {
		// The category is bound to the single placeholder, and results are ordered by CONF_ORDER.
		// defaultEntity supplies only the column names.
		return load(db, selectWhere(defaultEntity.getCategoryColumnName()).eqQu().orderBy(defaultEntity.getConfigOrderColumnName()).get(),
				new MappedStringProperty(defaultEntity.getCategoryColumnName(), category));
	}
}
