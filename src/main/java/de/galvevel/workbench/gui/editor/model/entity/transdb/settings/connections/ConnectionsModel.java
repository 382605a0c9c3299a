package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.resourcelock.transdb.TransDbResource;
import de.galvevel.workbench.gui.editor.model.entity.resourcelock.transdb.TransDbResourceLockDAO;

import jakarta.inject.Inject;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Model class encapsulating access to the database configurations
 */
@Component
public class ConnectionsModel {

	@Inject
	ExtDatabaseDAO extDatabaseDAO;
	
	@Inject
	ExtDatabaseTvDAO extDatabaseTvDAO;

	@Inject
	ExtDatabaseSchemaDAO extDatabaseSchemaDAO;

	@Inject
	ExtDatabaseTypeDAO extDatabaseTypeDAO;

	@Inject
	TransDbResourceLockDAO resourceLockDAO;

	/**
	 * Load the databases from the data base
	 * 
	 * @param transDb connection to use
	 * @return database list ordered by sorting
	 * @throws Exception if database-Operationen fails
	 */
	public List<ExtDatabase> loadAllExtDatabases(TransDbConnection transDb) throws Exception {
		// The ordering comes from orderBy("SORTING") in ExtDatabase's table mapping, not from this
		// call.
		return extDatabaseDAO.loadAll(transDb);
	}

	/**
	 * Load the database schemas from the data base
	 * 
	 * @param transDb connection to use
	 * @return schema list
	 * @throws Exception if database-Operationen fails
	 */
	public List<ExtDatabaseSchema> loadAllExtDatabaseSchemas(TransDbConnection transDb) throws Exception {
		return extDatabaseSchemaDAO.loadAll(transDb);
	}

	/**
	 * Load the types of an external database from the data base
	 * 
	 * @param transDb connection to use
	 * @throws Exception if database-Operationen fails
	 */
	public List<ExtDatabaseType> loadAllExtDatabaseTypes(TransDbConnection transDb) throws Exception {
		return extDatabaseTypeDAO.loadAll(transDb);
	}

	/**
	 * Updates the Connection in the DB
	 * 
	 * @param transDb connection to use
	 * @param conn Database connection to update in the database
	 * @throws Exception in case of problems
	 */
	public void saveConnection(TransDbConnection transDb, ExtDatabase conn) throws Exception {
		extDatabaseDAO.save(transDb, conn);
	}
	
	/**
	 * Inserts the a new schema in the DB
	 * 
	 * @param transDb connection to use
	 * @param schema schema to insert in the database
	 */
	public void insertSchema(TransDbConnection transDb, ExtDatabaseSchema schema) throws Exception {
		// Uses the DAO's generic save. The schema's DATABASE_ID must already point at its
		// database.
		extDatabaseSchemaDAO.save(transDb, schema);
	}
	
	/**
	 * Updates the Schema in the DB
	 * 
	 * @param transDb connection to use
	 * @param schema schema to update in the database
	 * @throws Exception in case of problems
	 */
	public void updateSchemaByIdAndName(TransDbConnection transDb, ExtDatabaseSchema schema) throws Exception {
		// Matches the row by database id and current schema name, because DATABASE_ID alone is
		// shared by all schemas of one database.
		extDatabaseSchemaDAO.updateSchemaByIdAndName(transDb, schema);
	}
	
	/**
	 * Deletes a Connection from the DB
	 * 
	 * @param transDb connection to use
	 * @param conn Database connection to delete in the database
	 * @throws Exception in case of problems
	 */
	public void deleteConnection(TransDbConnection transDb, ExtDatabase conn) throws Exception {
		extDatabaseDAO.delete(transDb, conn);
	}

	/**
	 * Deletes a Schema from the DB
	 * 
	 * @param transDb connection to use
	 * @param schema schema to delete in the database
	 * @throws Exception in case of problems
	 */
	public void deleteSchemaByIdAndName(TransDbConnection transDb, ExtDatabaseSchema schema) throws Exception {
		// Removes only the row matching both id and schema name. Other schemas of the same
		// database stay.
		extDatabaseSchemaDAO.deleteSchemaByIdAndName(transDb, schema);
	}
	
	/**
	 * The lock is taken first. If lockResource throws, the connection never enters edit mode.
	 */
	public void lockConnectionResource(TransDbConnection transDb) throws Exception {
		resourceLockDAO.lockResource(transDb, TransDbResource.CONNECTIONS);
		transDb.editSettingsConnectionsMode();
	}

	/**
	 * The mode returns to view only after the commit succeeds. A failed commit leaves edit mode
	 * active.
	 */
	public void transactionCommit(TransDbConnection transDb) throws Exception {
		extDatabaseDAO.transactionCommit(transDb);
		transDb.viewSettingsConnectionsMode();
	}

	/**
	 * Like the commit, view mode is restored only after the rollback returns without error.
	 */
	public void transactionRollback(TransDbConnection transDb) throws Exception {
		extDatabaseDAO.transactionRollback(transDb);
		transDb.viewSettingsConnectionsMode();
	}
	
	/**
	 * Returns the next database id, i.e. the current maximum id plus one.
	 */
	public int getNextDatabaseId(DbConnection db) throws Exception {
		// Reads the maximum from TV_SQTS_DATABASE rather than from the VV_SQTS_DATABASE view.
		return extDatabaseTvDAO.getNextDatabaseId(db) ;
	}
}
