/*
 * Caches tree metadata (folder types, artifact types, folder attribute types and element icons)
 * fetched from a server over a DbConnection. Each load method derives a key with
 * iconLibraryCacheKey and refetches only when its cached map is absent or was loaded under a
 * different key. The three type caches hold one connection's data at a time, while icon maps are
 * kept per key in a concurrent map. Folder types fall back to a fixed set of seven ids when the
 * server does not report project support. Folder and artifact type failures are logged, shown in a
 * dialog and yield an empty map; folder attribute type failures propagate to the caller.
 */
package de.galvevel.workbench.rest;

import com.fasterxml.jackson.core.type.TypeReference;

import de.datasqill.entity.tree.ElementIcon;
import de.datasqill.entity.tree.FolderAttributeType;
import de.datasqill.entity.tree.FolderType;
import de.datasqill.entity.tree.artifact.ArtifactType;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.tree.LoadArtifactTypesRequestPayload;
import de.galvevel.datasqill.entity.tree.LoadFolderAttributeTypeRequestPayload;
import de.galvevel.datasqill.entity.tree.LoadFolderTypeRequestPayload;
import de.galvevel.datasqill.entity.tree.LoadIconsRequestPayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.log.LogUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * The Client to load metadata for the tree.
 *
 */
@Component
public class TreeMetadataServiceClient {

    private static final Logger LOGGER = Logger.getLogger(TreeMetadataServiceClient.class.getName());

    /**
     * Each type cache is a single slot. Loading for a connection with a different key replaces it,
     * so alternating between two connections refetches on every switch.
     */
    private Map<Long, FolderType> folderTypes;
    private Map<Long, ArtifactType> artifactTypes;
    private Map<Long, FolderAttributeType> folderAttributeTypes;
    /**
     * Key under which the matching map above was last requested; it is compared with the current
     * connection's key to decide whether to reload.
     */
    private String folderTypesCacheKey;
    private String artifactTypesCacheKey;
    private String folderAttributeTypesCacheKey;
    /** Icon maps cached per {@link #iconLibraryCacheKey(DbConnection)}. */
    private final Map<String, Map<Long, ElementIcon>> elementIconMaps = new ConcurrentHashMap<>();

    /**
     * Fixed folder type ids used as map keys when the server cannot read projects.
     */
    private static final Long FOLDER_TYPE_ROOT = 1L;
    private static final Long FOLDER_TYPE_ARTIFACTS = 2L;
    private static final Long FOLDER_TYPE_BATCHES = 3L;
    private static final Long FOLDER_TYPE_RUNS = 4L;
    private static final Long FOLDER_TYPE_SETTINGS = 5L;
    /** Domain folder type id. */
    private static final Long FOLDER_TYPE_DOMAIN = 6L;
    /** Projects folder type id. */
    private static final Long FOLDER_TYPE_PROJECTS = 7L;


    /**
     * Loads folder types.
     * @param dbConnection     DbConnection to connect to.
     * @return Map&lt;Long, FolderType&gt; Map of folder types.
     */
    public Map<Long, FolderType> loadFolderTypes(DbConnection dbConnection) {
        // For example, a connection with id 5 gives "id:5". Switching to a connection with id 7 no
        // longer equals the stored key, so the map is rebuilt.
        String cacheKey = iconLibraryCacheKey(dbConnection);
        if(folderTypes == null || !cacheKey.equals(folderTypesCacheKey)) {
            // Cleared before fetching so that a failed request leaves null. The caller then gets
            // an empty map rather than the previous connection's types, and the next call retries
            // because the null map forces a reload.
            folderTypes = null;
            folderTypesCacheKey = cacheKey;
            boolean projectsSupported = false;
            try {
                // If the probe throws, projectsSupported stays false and the fixed folder types
                // below are used.
                projectsSupported = dbConnection.supportsService(ServerCommand.READ_PROJECTS);
            } catch (DatasqillException e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Project features probe", e);
            }
            if (projectsSupported) {
                ServerRequest serverRequest = new ServerRequest(ServerCommand.LOAD_FOLDER_TYPE, new LoadFolderTypeRequestPayload());
                try {
                    ServerResponse serverResponse = dbConnection.callServer(serverRequest);
                    // A null payload leaves folderTypes null, which is returned as an empty map
                    // and reloaded on the next call.
                    folderTypes = serverResponse.getMapPayload(new TypeReference<>() {});
                } catch (Exception e) {
                    LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load folder types", e);
                }
            } else {
                // Server without project support: use fixed folder type ids.
                FolderType transformations = new FolderType(FOLDER_TYPE_ROOT, "Transformations");
                FolderType artifacts = new FolderType(FOLDER_TYPE_ARTIFACTS, "Artifacts");
                FolderType batches = new FolderType(FOLDER_TYPE_BATCHES, "Batches");
                FolderType runs = new FolderType(FOLDER_TYPE_RUNS, "Runs");
                FolderType settings = new FolderType(FOLDER_TYPE_SETTINGS, "Settings");
                FolderType domain = new FolderType(FOLDER_TYPE_DOMAIN, "Domain");
                FolderType projects = new FolderType(FOLDER_TYPE_PROJECTS, "Projects");
                // Map.of builds an immutable map, and it is handed to callers as is.
                folderTypes = Map.of(
                        FOLDER_TYPE_ROOT, transformations,
                        FOLDER_TYPE_ARTIFACTS, artifacts,
                        FOLDER_TYPE_BATCHES, batches,
                        FOLDER_TYPE_RUNS, runs,
                        FOLDER_TYPE_SETTINGS, settings,
                        FOLDER_TYPE_DOMAIN, domain,
                        FOLDER_TYPE_PROJECTS, projects);
            }
        }
        // Callers never receive null, even after a failed load.
        return folderTypes != null ? folderTypes : Map.of();
    }

    /**
     * Loads list of artifact types.
     * @param dbConnection     DbConnection to connect to.
     * @return List&lt;ArtifactType&gt; List of artifact types.
     */
    public List<ArtifactType> loadArtifactTypeList(DbConnection dbConnection) {
        // A fresh list on each call; its order follows the cached map's iteration order.
        return new ArrayList<>(loadArtifactTypes(dbConnection).values());
    }

    /**
     * Loads artifact types.
     * @param dbConnection     DbConnection to connect to.
     * @return Map&lt;Long, ArtifactType&gt; Map of artifact types.
     */
    public Map<Long, ArtifactType> loadArtifactTypes(DbConnection dbConnection) {
        String cacheKey = iconLibraryCacheKey(dbConnection);
        if(artifactTypes == null || !cacheKey.equals(artifactTypesCacheKey)) {
            artifactTypes = null;
            artifactTypesCacheKey = cacheKey;
            ServerRequest serverRequest = new ServerRequest(ServerCommand.LOAD_ARTIFACT_TYPES, new LoadArtifactTypesRequestPayload());
            try {
                ServerResponse serverResponse = dbConnection.callServer(serverRequest);
                List<ArtifactType> artifactTypeList = serverResponse.getPayload(new TypeReference<>() {});
                // Collectors.toMap throws IllegalStateException on a duplicate artifact type id,
                // and a null list throws NullPointerException. Both are caught below, leaving
                // artifactTypes null, so an empty map is returned and the load is retried next
                // time.
                artifactTypes = artifactTypeList.stream().collect(Collectors.toMap(ArtifactType::getArtifactTypeId, artifactType -> artifactType));
            } catch (Exception e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load artifact types", e);
            }
        }
        return artifactTypes != null ? artifactTypes : Map.of();
    }

    /**
     * Returns the specified artifact type.
     * @param dbConnection          DbConnection to connect to.
     * @param artifactTypeId        Long with the artifact type id.
     * @return ArtifactType with the artifact type.
     */
    public ArtifactType getArtifactType(DbConnection dbConnection, Long artifactTypeId) {
        // Returns null when the id is unknown or when loading failed and produced an empty map.
        return loadArtifactTypes(dbConnection).get(artifactTypeId);
    }

    /**
     * Loads folder attribute types from the server.
     *
     * @param dbConnection DbConnection to connect to
     * @return Map&lt;Long, FolderAttributeType&gt; Map of folder attribute types
     */
    public Map<Long, FolderAttributeType> loadFolderAttributeTypes(DbConnection dbConnection) throws Exception {
        String cacheKey = iconLibraryCacheKey(dbConnection);
        if (folderAttributeTypes == null || !cacheKey.equals(folderAttributeTypesCacheKey)) {
            // Unlike the other loaders, nothing here is caught. The key is already updated but the
            // map stays null on failure, so a later call retries.
            folderAttributeTypes = null;
            folderAttributeTypesCacheKey = cacheKey;
            ServerRequest serverRequest = new ServerRequest(ServerCommand.LOAD_FOLDER_ATTRIBUTE_TYPE,
                    new LoadFolderAttributeTypeRequestPayload());
            ServerResponse serverResponse = dbConnection.callServer(serverRequest);
            List<FolderAttributeType> folderAttributeTypeList = serverResponse.getPayload(new TypeReference<>() {});
            // A duplicate id makes Collectors.toMap throw IllegalStateException, which reaches the
            // caller.
            folderAttributeTypes = folderAttributeTypeList.stream()
                    .collect(Collectors.toMap(FolderAttributeType::getId, type -> type));
        }
        return folderAttributeTypes;
    }

    /**
     * Loads the element icon library for this connection once per distinct library (see {@link #iconLibraryCacheKey(DbConnection)}).
     *
     * @param dbConnection DbConnection to connect to
     * @return Map&lt;Long, ElementIcon&gt; icons by id; never {@code null}
     */
    public Map<Long, ElementIcon> loadElementIcons(DbConnection dbConnection) throws Exception {
        String cacheKey = iconLibraryCacheKey(dbConnection);
        // A cached empty map counts as a hit, so after a failed fetch the icons stay empty for
        // this key until invalidateElementIcons removes the entry.
        Map<Long, ElementIcon> cached = elementIconMaps.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Map<Long, ElementIcon> loaded = fetchElementIcons(dbConnection);
        // The result of a failed fetch is stored as well, because fetchElementIcons returns an
        // empty map instead of throwing.
        elementIconMaps.put(cacheKey, loaded);
        return loaded;
    }

    private Map<Long, ElementIcon> fetchElementIcons(DbConnection dbConnection) {
        ServerRequest serverRequest = new ServerRequest(ServerCommand.LOAD_ICONS, new LoadIconsRequestPayload());
        try {
            ServerResponse serverResponse = dbConnection.callServer(serverRequest);
            Map<Long, ElementIcon> map = serverResponse.getMapPayload(new TypeReference<>() {});
            // A null payload is turned into an empty map, so the cache never stores null.
            return map != null ? map : Map.of();
        } catch (DatasqillException e) {
            // Only the server error message is logged for DatasqillException. Any other exception
            // is logged with its stack trace below.
            LOGGER.warning("Failed to load element icons: " + e.getDatasqillError().getMessage());
            return Map.of();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to load element icons via REST", e);
            return Map.of();
        }
    }

    /**
     * Drops the cached icon map for this connection.
     *
     * @param dbConnection DbConnection whose cached icons are dropped
     */
    public void invalidateElementIcons(DbConnection dbConnection) {
        // The next loadElementIcons call for a connection with the same key fetches the icons
        // again.
        elementIconMaps.remove(iconLibraryCacheKey(dbConnection));
    }

    /** Cache key: connection id, else REST URL list, else connection name. */
    private static String iconLibraryCacheKey(DbConnection dbConnection) {
        // Every null connection shares this one key.
        if (dbConnection == null) {
            return "null";
        }
        // Precedence example: id 9 gives "id:9" whatever the URLs are. With no id and URLs [a, b],
        // the key is "url:a|b". With no id and no URLs, the key is "name:" followed by the
        // connection name.
        Long id = dbConnection.getId();
        if (id != null) {
            return "id:" + id;
        }
        if (dbConnection.getRestUrls() != null && !dbConnection.getRestUrls().isEmpty()) {
            return "url:" + String.join("|", dbConnection.getRestUrls());
        }
        return "name:" + dbConnection.getName();
    }
}
