/*
 * Supplies the object dialog with lookup data for each transformation database connection and with
 * server calls for table scripts and object refresh. Object types, external databases and their
 * schemas are cached in maps keyed by connection and filled lazily on first request. Interface
 * types are held in one list that all connections share. resetTransDbCaches drops one connection's
 * map entries. Refreshing asks the server to re-read the objects of an external database, clears
 * the DAO cache and then reloads. Template script export falls back to the default export when the
 * server raises a DatasqillException.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.exporttablescript.ExportTableScriptRequestPayload;
import de.galvevel.datasqill.entity.exporttablescript.ExportTableScriptResponsePayload;
import de.galvevel.datasqill.entity.exporttablescript.ExportTableTemplateScriptRequestPayload;
import de.galvevel.datasqill.entity.exporttablescript.ExportTableTemplateScriptResponsePayload;
import de.galvevel.datasqill.entity.refreshdbobjects.RefreshDbObjectsRequestPayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ConnectionsModel;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ExtDatabase;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ExtDatabaseSchema;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity.ExtDatabaseObject;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity.ExtDatabaseObjectDAO;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity.InterfaceType;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity.InterfaceTypeDAO;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity.ObjectType;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity.ObjectTypeDAO;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ObjectDialogModel {
	private final static Logger LOGGER = Logger.getLogger(ObjectDialogModel.class.getName());

	/**
	 * These fields are injected after construction, so the constructor only prepares the cache
	 * maps.
	 */
	@Inject
	ConnectionsModel connectionsModel;
	@Inject
	ObjectTypeDAO objectTypeDao;
	@Inject
	ExtDatabaseObjectDAO extDbObjectDao;
	@Inject
	InterfaceTypeDAO interfaceTypeDAO;

	/**
	 * An entry stays cached until resetTransDbCaches removes it for that connection.
	 */
	private Map<TransDbConnection, List<ObjectType>> objectTypes;
	/**
	 * Not keyed by connection, and resetTransDbCaches does not clear it.
	 */
	private List<InterfaceType> interfaceTypes;
	private Map<TransDbConnection, List<ExtDatabase>> extDatabases;
	private Map<TransDbConnection, List<ExtDatabaseSchema>> extDatabaseSchemas;

	public ObjectDialogModel() {
		LOGGER.config("Constructor called");
		objectTypes = new HashMap<>();
		extDatabases = new HashMap<>();
		extDatabaseSchemas = new HashMap<>();
	}

	public void rollbackToSavepoint(TransDbConnection transDb) throws Exception {
		objectTypeDao.rollbackToSavepoint(transDb);
	}

	/**
	 * Sends the template export command with the given config string and returns the script from
	 * the typed response payload.
	 */
	public String callExportTableTemplateScript(TransDbConnection db, long objectDatabaseId, String schemaName,
			String objectName, String config) throws Exception {
		ServerResponse response = db.callServer(new ServerRequest(ServerCommand.EXPORT_TABLE_TEMPLATE_SCRIPT,
				new ExportTableTemplateScriptRequestPayload(objectDatabaseId, schemaName, objectName, config)));
		ExportTableTemplateScriptResponsePayload runElementsResponse = (ExportTableTemplateScriptResponsePayload) response
				.getPayload(ExportTableTemplateScriptResponsePayload.class);
		return runElementsResponse.getTableScript();
	}

	/**
	 * Sends the default export command, passing the local platform's line separator with the
	 * request.
	 */
	public String callExportTableScript(TransDbConnection db, long objectDatabaseId, String schemaName,
			String objectName) throws Exception {
		ServerResponse response = db
				.callServer(new ServerRequest(ServerCommand.EXPORT_TABLE_SCRIPT,
						new ExportTableScriptRequestPayload(Long.valueOf(objectDatabaseId), schemaName, objectName,
								System.lineSeparator())));
		ExportTableScriptResponsePayload runElementsResponse = (ExportTableScriptResponsePayload) response
				.getPayload(ExportTableScriptResponsePayload.class);
		return runElementsResponse.getTableScript();
	}

	/**
	 * Tries the template export with config "EXPORT". On a DatasqillException it logs two warnings
	 * and uses the default export. Other exceptions propagate, and so does a failure in the
	 * fallback.
	 */
	public String callExportTableTemplateScript(TransDbConnection db, long objectDatabaseId, String schemaName,
			String objectName) throws Exception {
		String export = null;
		try {
			export = callExportTableTemplateScript(db, objectDatabaseId, schemaName, objectName, "EXPORT");
		} catch (DatasqillException e) {
			LOGGER.warning("No export table template script found for " + objectName + " in schema " + schemaName);
			LOGGER.warning("Trying to use default script");
			export = callExportTableScript(db, objectDatabaseId, schemaName, objectName);
		}
		return export;
	}

	public List<ExtDatabaseObject> refreshData(TransDbConnection transDb, ExtDatabase extDb,
			ExtDatabaseSchema extDbSchema) throws Exception {
		// The payload carries only the external database id, so the server refresh covers the
		// whole database even when a schema is given. The schema only narrows the list that is
		// reloaded.
		RefreshDbObjectsRequestPayload payload = new RefreshDbObjectsRequestPayload(extDb.getMappedPK().getId());
		transDb.callServer(new ServerRequest(ServerCommand.REFRESH_DB_OBJECTS, payload));
		// Passing true clears the DAO cache, so the objects the server just refreshed are read
		// again rather than served from the cache.
		return getExtDatabaseObjectsByExtDbAndSchema(transDb, extDb, extDbSchema, true);
	}

	/**
	 * Passes null as the schema.
	 */
	public List<ExtDatabaseObject> refreshData(TransDbConnection transDb, ExtDatabase extDb) throws Exception {
		return refreshData(transDb, extDb, null);
	}

	public List<InterfaceType> getInterfaceTypes() {
		// A null result from the DAO is not cached, so the next call loads again.
		if (interfaceTypes == null) {
			interfaceTypes = interfaceTypeDAO.loadAllInterFaceTypes();
		}
		return interfaceTypes;
	}

	public List<ObjectType> getObjectTypes(TransDbConnection transDb) throws Exception {
		List<ObjectType> list = objectTypes.get(transDb);
		// If the load throws, nothing is stored and the next call retries.
		if (list == null) {
			list = loadAllObjectTypes(transDb);
			objectTypes.put(transDb, list);
		}
		return list;
	}

	public List<ExtDatabase> getExtDatabases(TransDbConnection transDb) throws Exception {
		List<ExtDatabase> list = extDatabases.get(transDb);
		if (list == null) {
			list = connectionsModel.loadAllExtDatabases(transDb);
			extDatabases.put(transDb, list);
		}
		return list;
	}

	public List<ExtDatabaseSchema> getExtDatabaseSchemasByExtDb(TransDbConnection transDb, ExtDatabase extDb)
			throws Exception {
		// The cache holds every schema of the connection. Filtering runs on each call and returns
		// a new list. Example: cached schemas with ids 1, 1 and 2 and a database with id 1 give
		// two schemas.
		List<ExtDatabaseSchema> list = extDatabaseSchemas.get(transDb);
		if (list == null) {
			list = connectionsModel.loadAllExtDatabaseSchemas(transDb);
			extDatabaseSchemas.put(transDb, list);
		}
		return list.stream().filter(schema -> schema.getMappedPK().getId() == extDb.getMappedPK().getId())
				.collect(Collectors.toList());
	}

	public List<ExtDatabaseObject> getExtDatabaseObjectsByExtDbAndSchema(TransDbConnection transDb, ExtDatabase extDb,
			ExtDatabaseSchema extDbSchema) throws Exception {
		return getExtDatabaseObjectsByExtDbAndSchema(transDb, extDb, extDbSchema, false);
	}

	private List<ExtDatabaseObject> getExtDatabaseObjectsByExtDbAndSchema(TransDbConnection transDb, ExtDatabase extDb,
			ExtDatabaseSchema extDbSchema, boolean resetCache) throws Exception {
		// Clears the DAO's cache for the connection before loading.
		if (resetCache) {
			extDbObjectDao.resetCache(transDb);
		}
		List<ExtDatabaseObject> extDatabaseObjects = extDbObjectDao.loadByExtDbAndSchema(transDb, extDb, extDbSchema);
		// Names are lowercased in place on the returned objects. A null name would throw a
		// NullPointerException.
		extDatabaseObjects.forEach(dbObj -> dbObj.setName(dbObj.getName().toLowerCase()));
		return extDatabaseObjects;
	}

	private List<ObjectType> loadAllObjectTypes(TransDbConnection transDb) throws Exception {
		return objectTypeDao.loadAll(transDb);
	}

	/**
	 * Only the three connection-keyed maps are cleared. Interface types and the DAO caches are
	 * kept.
	 */
	public void resetTransDbCaches(TransDbConnection transDb) {
		extDatabases.remove(transDb);
		extDatabaseSchemas.remove(transDb);
		objectTypes.remove(transDb);
	}

}
