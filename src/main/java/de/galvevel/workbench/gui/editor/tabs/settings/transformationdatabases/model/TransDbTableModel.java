package de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.model;

import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.instance_uuid.InstanceUuidRequestPayload;
import de.galvevel.datasqill.entity.instance_uuid.InstanceUuidResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.datasource.config.ConfigCatalog;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.ConfigDbConnectionEditState;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.springframework.stereotype.Component;

@Component
public class TransDbTableModel {

   private static final Logger LOGGER = Logger.getLogger(TransDbTableModel.class.getName());

   @Inject
   ConfigDbConnectionEditState configDbConnectionEditState;

   private List<TransDbConnection> cachedTransDbConnections;

   /**
    * Always queries the catalog and refreshes the cache.
    */
   public ObservableList<TransDbConnection> loadTransDbConnections() throws DatasqillException {
      return loadTransDbConnections(true);
   }

   /**
    * Sends a query to the config catalog for all {@link TransDbConnection} entities. If the cache is not
    * initialized, a query is performed. If {@code forceReload} is set {@code true}, a query is performed regardless
    * of the cache state.
    *
    * @param forceReload
    *           If set {@code true}, a query is performed regardless of the cache state. Otherwise, data is obtained
    *           from the cache, if populated, or from the catalog.
    *
    * @return An {@link ObservableList} containing all {@link TransDbConnection} entities, or {@code null} if loading
    *         failed.
    */
   public ObservableList<TransDbConnection> loadTransDbConnections(boolean forceReload) throws DatasqillException {
      ConfigCatalog catalog = catalog();
      // A missing catalog is thrown to the caller, while any other load failure is logged, shown
      // in a dialog and returned as null.
      if (catalog == null) {
         throw new DatasqillException(DatasqillErrorID.ERR_GUI_CONFIG_CATALOG_MISSING,
                                      "gui",
                                      "Load transformation environments",
                                      "TransDbTableModel.loadTransDbConnections");
      }
      try {
         if (cachedTransDbConnections == null || forceReload) {
            List<TransDbConnection> loaded = catalog.listEnvironments();
            // The returned observable list is a new copy, so changes to it do not alter the cache.
            cachedTransDbConnections = Collections.synchronizedList(loaded);
         }
         return FXCollections.observableArrayList(cachedTransDbConnections);
      } catch (Exception e) {
         LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load transformation environments", e);
         return null;
      }
   }

   /**
    * Removes the {@link TransDbConnection} from the config catalog.
    *
    * @param transDb
    *           the {@link TransDbConnection} to delete
    *
    * @throws Exception
    *            on catalog error
    */
   public void deleteTdbInDb(TransDbConnection transDb) throws Exception {
      // The cache is cleared only when the catalog call returns normally; if it throws, the cached
      // list stays.
      catalog().deleteEnvironments(transDb);
      invalidateCache();
   }

   /**
    * Persists an additional or changed {@link TransDbConnection}.
    *
    * @param transDb
    *           The {@link TransDbConnection} to be stored
    * @throws Exception
    *            on catalog error
    */
   public void saveTdbInDb(TransDbConnection transDb) throws Exception {
      catalog().saveEnvironments(transDb);
      invalidateCache();
   }

   /**
    * Fetches the datasqill instance UUID for a transformation database by probing its REST endpoint.
    *
    * <p>
    * The returned UUID is not persisted.
    * </p>
    *
    * @param transDb
    *           The {@link TransDbConnection} to query
    *
    * @return The detected UUID if a valid UUID could be fetched
    */
   public Optional<String> fetchInstanceUuid(TransDbConnection transDb) {
      if (transDb == null) {
         return Optional.empty();
      }

      List<String> restUrls = transDb.getRestUrls();
      if (restUrls == null || restUrls.isEmpty()) {
         LOGGER.warning("Skip instance UUID fetch: no REST URLs for " + transDb.getName());
         return Optional.empty();
      }

      try {
         // The service client is attached before the call; any failure on the way, like a blank
         // UUID, gives an empty result with a warning.
         transDb.attachServiceClient();
         ServerResponse response = transDb.callServer(new ServerRequest(ServerCommand.GET_UUID,
                                                                        new InstanceUuidRequestPayload()));
         InstanceUuidResponsePayload payload = response.getPayload(InstanceUuidResponsePayload.class);
         String uuid = payload != null ? payload.getDatasqillInstanceUuid() : null;
         if (uuid == null || uuid.isBlank()) {
            LOGGER.warning("Skip instance UUID fetch: empty UUID from " + transDb.getName());
            return Optional.empty();
         }
         return Optional.of(uuid);
      } catch (Exception e) {
         LOGGER.log(Level.WARNING, "Failed to fetch instance UUID for " + transDb.getName(), e);
         return Optional.empty();
      }
   }

   /**
    * Locks the environments resource for editing and sets the global edit state.
    *
    * @param domainId
    *           The domain ID for domain-scoped editing
    *
    * @throws Exception
    *            on catalog error
    */
   public void lockTransDbsResource(Long domainId) throws Exception {
      // If the lock fails, the edit state stays unchanged.
      catalog().lockEnvironments();
      configDbConnectionEditState.setEditModeOnTransDbs(domainId);
   }

   /**
    * Commits changes to the transformation database resources.
    *
    * @return {@code true} when the commit requires a JWT reload
    *
    * @throws Exception
    *            on catalog error
    */
   public boolean transactionCommit() throws Exception {
      // Order: commit, return to view mode, clear this cache, then refresh the shared
      // TransDbModel. A failed refresh is only logged and does not fail the commit.
      boolean jwtReloadRequired = catalog().commitEnvironments();
      configDbConnectionEditState.setViewModeOnTransDbs();
      invalidateCache();
      refreshTransDbModel();
      return jwtReloadRequired;
   }

   /**
    * Rolls back transformation database resources without saving changes.
    *
    * @throws Exception
    *            on catalog error
    */
   public void transactionRollback() throws Exception {
      // Unlike the commit, this does not refresh the shared TransDbModel.
      catalog().rollbackEnvironments();
      configDbConnectionEditState.setViewModeOnTransDbs();
      invalidateCache();
   }

   public int getNextTdbDatabaseId() throws Exception {
      // The long id is narrowed to int, so values above Integer.MAX_VALUE wrap around.
      return (int) catalog().nextEnvironmentId();
   }

   /**
    * Returns the source database for a transformation database.
    *
    * @param targetEnvironment
    *           the transformation database (target environment)
    *
    * @return the matching source database, or {@code targetEnvironment} if not found
    */
   public TransDbConnection getSourceDbConnection(TransDbConnection targetEnvironment) {
      // Reads through the cache. When the load fails or no entry has the parent id, the target
      // itself is returned as its own source.
      try {
         return Optional.ofNullable(loadTransDbConnections(false)).stream().flatMap(List::stream)
                                             .filter(tr -> Objects.equals(tr.getId(),
                                                                                            targetEnvironment.getDatabaseParentId()))
                                             .findFirst()
                                             .orElse(targetEnvironment);
      } catch (DatasqillException e) {
         LOGGER.log(Level.SEVERE, "Load transformation environments", e);
         return targetEnvironment;
      }
   }

   /**
    * Gives "Unknown" when the id is not found or loading fails.
    */
   public String getDbName(Long id) {
      try {
         return Optional.ofNullable(loadTransDbConnections(false)).stream().flatMap(List::stream)
                                             .filter(tr -> Objects.equals(tr.getId(), id))
                                             .findFirst()
                                             .map(DbConnection::getName)
                                             .orElse("Unknown");
      } catch (DatasqillException e) {
         LOGGER.log(Level.SEVERE, "Load transformation environments", e);
         return "Unknown";
      }
   }

   /**
    * Gives null when the id is not found or loading fails.
    */
   public TransDbConnection getTransDbConnection(Long id) {
      try {
         return Optional.ofNullable(loadTransDbConnections(false)).stream().flatMap(List::stream)
                                             .filter(tr -> Objects.equals(tr.getId(), id))
                                             .findFirst()
                                             .orElse(null);
      } catch (DatasqillException e) {
         LOGGER.log(Level.SEVERE, "Load transformation environments", e);
         return null;
      }
   }

   private ConfigCatalog catalog() {
      return ConfigModel.getConfigCatalog();
   }

   private void invalidateCache() {
      cachedTransDbConnections = null;
   }

   /**
    * Refreshes the TransDbModel cache after a TransDB commit is performed.
    * <p>
    * Called after transactionCommit() to ensure shared TransDbModel cache is updated.
    * </p>
    */
   private void refreshTransDbModel() {
      try {
         TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);
         transDbModel.getTransDbConnections(true);
      } catch (Exception e) {
         LOGGER.warning("Could not refresh TransDbModel after TransDB commit: " + e.getMessage());
      }
   }
}
