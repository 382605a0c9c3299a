/*
 * Reads and changes schema rows for external databases. DATABASE_ID alone does not pick out one
 * row, so delete and update match on the key columns plus SCHEMA_NAME. Parameters are bound by
 * position and must follow the placeholder order of each built statement.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * DAO class for accessing the VV_SQTS_DATABASE_SCHEMA view
 */
@Component
public class ExtDatabaseSchemaDAO extends MappedEntityDAO<ExtDatabaseSchema> {

	/**
	 * Formulate SQL like {@code where DATABASE_ID = ? order by SCHEMA_NAME }
	 * 
	 * @param transDb which DB is used
	 * @param extDb for filtering rows
	 * @return list of schema entities ordered by schema name
	 * @throws Exception in case of problems
	 */
	public List<ExtDatabaseSchema> loadByExtDb(DbConnection transDb, ExtDatabase extDb) throws Exception {
		// The given database's own id property is bound as the only parameter, so all schemas of
		// that database come back sorted by name.
		return load (transDb, 
				selectWhere(defaultEntity.getMappedPK().getIdColumnName()).eqQu().
				orderBy(defaultEntity.getSchemaColumnName()).get(), 
				extDb.getMappedPK().getIdMappedProperty());
	}

	public void deleteSchemaByIdAndName(DbConnection transDb, ExtDatabaseSchema schema) throws Exception {

		// The where clause is the key columns joined with and, followed by SCHEMA_NAME = ?, so the
		// id is bound first and the name second.
		String sql = deleteWhere(defaultEntity.getMappedPK().getColumnsAsAndSV()).
				and(defaultEntity.getSchemaColumnName()).eqQu().get();
		preparedDML(transDb, sql,
				new MappedLongProperty(defaultEntity.getMappedPK().getIdColumnName(), schema.getMappedPK().getId()),
				new MappedStringProperty(defaultEntity.getSchemaColumnName(), schema.getSchema()));
	}

	@Override
	protected ExtDatabaseSchema newEntity() {
		return new ExtDatabaseSchema();
	}
	
	public void updateSchemaByIdAndName(DbConnection transDb, ExtDatabaseSchema schema) throws Exception {

		String sql = updateWhere(defaultEntity.getMappedPK().getColumnsAsAndSV()).
				and(defaultEntity.getSchemaColumnName()).eqQu().get();
		// Values are bound as schema name, grant flag, id, schema name; the last two fill the
		// where clause built above. Both names come from the same entity, so only a row already
		// holding that name is matched.
		preparedDML(transDb, sql, 
				new MappedStringProperty(defaultEntity.getSchemaColumnName(), schema.getSchema()),
				new MappedStringProperty(defaultEntity.getIsGrantAllowedColumnName(), schema.getIsGrantAllowed()),
				new MappedLongProperty(defaultEntity.getMappedPK().getIdColumnName(), schema.getMappedPK().getId()),
				new MappedStringProperty(defaultEntity.getSchemaColumnName(), schema.getSchema()));
	}
}
