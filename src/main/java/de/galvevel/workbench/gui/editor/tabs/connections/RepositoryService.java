package de.galvevel.workbench.gui.editor.tabs.connections;

import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.serverinterface.ServiceClient;
import de.galvevel.datasqill.deployment.DeployOptions;
import de.galvevel.datasqill.deployment.DeployRepositoryRequestPayload;
import de.galvevel.datasqill.deployment.DeployRepositoryResponsePayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportConnectionScriptRequestPayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportSheetScriptResponsePayload;
import de.galvevel.datasqill.entity.lock.LockRequestPayload;
import de.galvevel.datasqill.entity.lock.LockResourceType;
import de.galvevel.datasqill.entity.lock.LockResponsePayload;
import de.galvevel.datasqill.repository.DsRepository;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.hjson.JsonValue;
import org.springframework.stereotype.Component;

/**
 * Loading a connection Editor Data Set
 */
@Component
public class RepositoryService {

    /**
     * Load the repository
     *
     * @param transDbConnection the live connection
     * @return the Repository object
     * @throws Exception if anything goes wrong
     */
    public DsRepository getRepository(TransDbConnection transDbConnection) throws Exception {
        // The connections repository arrives as an Hjson sheet script. It is converted to plain
        // JSON before DsRepository parses it.
        final ServerRequest serverRequest = new ServerRequest(ServerCommand.EXPORT_CONNECTIONS_SCRIPT,
                new ExportConnectionScriptRequestPayload());
        final ServerResponse response = transDbConnection.callServer(serverRequest);

        final ExportSheetScriptResponsePayload payload = response.getPayload(ExportSheetScriptResponsePayload.class);
        // A missing payload or script raises a DatasqillException, so this method never returns
        // null.
        if (payload != null && payload.getSheetScript() != null) {
            return DsRepository.fromJSONString(JsonValue.readHjson(payload.getSheetScript()).toString());
        } else {
            throw new DatasqillException(new DatasqillError(
                    DatasqillErrorID.ERR_REST_UNKNOWN_ERROR,
                    "gui",
                    "Load connections repository",
                    "RepositoryService.getRepository",
                    "Empty repository payload from server"));
        }
    }

    /**
     * Deploy a datasqill script to this server with VALIDATE immediately.
     *
     * @param transDbConnection the live connection
     * @param dsRepository the repository deployable
     * @throws Exception if anything goes wrong
     */
    public void deployRepository(TransDbConnection transDbConnection, DsRepository dsRepository) throws Exception {
        // The default deploy sets only the validate option, as the string "true".
        final Map<String, String> optionsMap = new HashMap<>();
        optionsMap.put("validate", "true");
        deployRepository(transDbConnection, dsRepository, optionsMap);
    }

    /**
     * Deploy a datasqill script to this server with options immediately.
     *
     * @param transDbConnection the live connection
     * @param dsRepository the repository deployable
     * @param optionsMap the options for deployment
     * @throws Exception if anything goes wrong
     */
    public void deployRepository(TransDbConnection transDbConnection, DsRepository dsRepository, Map<String, String> optionsMap) throws Exception {
        final DeployOptions deployOptions = new DeployOptions(optionsMap);
        final DeployRepositoryRequestPayload payload;
        // Both branches send the same command. Servers offering DEPLOY_REPOSITORY get the
        // repository in a one-element list, and others get the single-repository payload.
        if (transDbConnection.supportsService(ServerCommand.DEPLOY_REPOSITORY)) {
            payload = new DeployRepositoryRequestPayload(List.of(dsRepository), deployOptions);
        } else {
            payload = new DeployRepositoryRequestPayload(dsRepository, deployOptions);
        }
        final ServerRequest serverRequest = new ServerRequest(ServerCommand.DEPLOY_REPOSITORY, payload);
        final ServerResponse serverResponse = transDbConnection.callServer(serverRequest);

        final DeployRepositoryResponsePayload responsePayload = serverResponse
                .getPayload(DeployRepositoryResponsePayload.class);
        // A structured error takes precedence. Only without one is the raw resultLists.error array
        // checked.
        if (responsePayload.getDatasqillError() != null) {
            final DatasqillError datasqillError = responsePayload.getDatasqillError();
            throw new DatasqillException(datasqillError);
        } else {
            if (serverResponse.getPayload().get("resultLists") != null && serverResponse.getPayload().get("resultLists").get("error") != null) {
                // Literal backslash-n sequences inside each entry become line breaks, and the
                // entries are joined by line separators. For example, entries "a\nb" and "c" give
                // three lines: a, b, c.
                throw new Exception(StreamSupport.stream(serverResponse.getPayload().get("resultLists")
                                .get("error").spliterator(), false)
                        .map(ii -> ii.asText().replace("\\n", System.lineSeparator()))
                        .collect(Collectors.joining(System.lineSeparator())));
            }
        }
    }

    /**
     * Lock connections for GUI work and return the lock ID.
     *
     * @param transDbConnection the live connection
     * @return the lock ID, or null if missing in response
     * @throws Exception if anything goes wrong
     */
    public Long lockConnections(TransDbConnection transDbConnection) throws Exception {
        // A null lock ID makes executeLockCommand build a plain lock request.
        ServerResponse response = executeLockCommand(transDbConnection, ServerCommand.LOCK, null);
        return readLockId(response);
    }

    /**
     * Renew connection lock.
     *
     * @param transDbConnection the live connection
     * @param lockId the lock ID to renew
     * @return the potentially new lock ID, or null if missing in response
     * @throws Exception if anything goes wrong
     */
    public Long renewLockConnections(TransDbConnection transDbConnection, Long lockId) throws Exception {
        // The server may return a different ID, so callers should keep the returned value.
        ServerResponse response = executeLockCommand(transDbConnection, ServerCommand.RENEW_LOCK, lockId);
        return readLockId(response);
    }

    /**
     * Unlock connections.
     *
     * @param transDbConnection the live connection
     * @param lockId the lock ID to release
     * @throws Exception if anything goes wrong
     */
    public void unlockConnections(TransDbConnection transDbConnection, Long lockId) throws Exception {
        executeLockCommand(transDbConnection, ServerCommand.UNLOCK, lockId);
    }

    /**
     * Checks whether the active endpoint provides REST connections LOCK support.
     */
    public boolean supportsRestConnectionsLock(TransDbConnection transDbConnection) {
        // Any failure, including a missing service client, counts as "not supported". Server
        // version and info are loaded before the check.
        try {
            ServiceClient serviceClient = transDbConnection.requireServiceClient();
            String token = transDbConnection.getToken();
            serviceClient.loadServerVersion(token);
            serviceClient.loadServerInfo(token);
            return serviceClient.serviceIsActual(ServerCommand.LOCK.getCommand(), token);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Build request payload and call server for a lock-related command.
     */
    private ServerResponse executeLockCommand(TransDbConnection transDbConnection, ServerCommand command, Long lockId)
            throws Exception {
        // Every lock command targets the CONNECTIONS resource. The ID is sent only when one is
        // given, as for renew and unlock.
        LockRequestPayload payload = lockId == null
                ? LockRequestPayload.forLock(LockResourceType.CONNECTIONS)
                : LockRequestPayload.forLock(LockResourceType.CONNECTIONS, lockId);
        return transDbConnection.callServer(new ServerRequest(command, payload));
    }

    /**
     * Extract lock ID from lock response payload.
     */
    private static Long readLockId(ServerResponse response) throws IOException {
        LockResponsePayload payload = response.getPayload(LockResponsePayload.class);
        // A missing payload gives null instead of an exception.
        return payload != null ? payload.getLockId() : null;
    }

    /**
     * Computes a stable key for a connection endpoint.
     */
    public static String renewEndpointKey(TransDbConnection transDbConnection) {
        // The key uses the first REST URL if present, then "tdb:<id>", then "name:<name>". A null
        // connection yields the string "null". For example, id 42 with no REST URLs gives
        // "tdb:42".
        if (transDbConnection == null) {
            return "null";
        }

        List<String> restUrls = transDbConnection.getRestUrls();
        if (restUrls != null && !restUrls.isEmpty()) {
            return restUrls.get(0);
        }

        Long id = transDbConnection.getId();
        String endpoint = id != null ? "tdb:" + id : "name:" + transDbConnection.getName();
        return endpoint;
    }

    /**
     * Returns the command identifier for renewing the connections lock.
     */
    public static String renewCommand() {
        // The command and resource type are joined with '#'.
        return ServerCommand.RENEW_LOCK.getCommand() + "#" + LockResourceType.CONNECTIONS.getResourceType();
    }
}
