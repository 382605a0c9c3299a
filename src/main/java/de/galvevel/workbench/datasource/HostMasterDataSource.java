/*
 * Serves configuration and icon master data for one TransDbConnection. Configuration reads, icon
 * locks and icon saves are sent as server commands through callServerThrow, which turns any
 * server-side error into a DatasqillException. Icons are read through the tree-metadata client,
 * and the icon-library client clears caches after a save. A caller takes a lock with lockIcons and
 * passes its id to renewLockIcons, saveIcons and unlockIcons.
 */
package de.galvevel.workbench.datasource;

import com.fasterxml.jackson.core.type.TypeReference;

import de.datasqill.entity.tree.ElementIcon;
import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.config.ReadConfigDataRequestPayload;
import de.galvevel.datasqill.entity.config.ReadConfigDataResponsePayload;
import de.galvevel.datasqill.entity.icon.SaveIconsRequestPayload;
import de.galvevel.datasqill.entity.lock.LockRequestPayload;
import de.galvevel.datasqill.entity.lock.LockResourceType;
import de.galvevel.datasqill.entity.lock.LockResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.rest.IconLibraryServiceClient;
import de.galvevel.workbench.rest.ResponseErrorHandler;
import de.galvevel.workbench.rest.TreeMetadataServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Zugriff auf Master-Daten (Konfiguration, Icons) über eine TransDbConnection.
 */
public class HostMasterDataSource implements MasterDataSource {

	private final TransDbConnection connection;
	private final TreeMetadataServiceClient treeMetadataServiceClient;
	private final IconLibraryServiceClient iconLibraryServiceClient;
	/**
	 * Optional override; when it is unset, getDomainInstance falls back to the connection's domain
	 * instance.
	 */
	private DomainInstance domainInstance;

	public HostMasterDataSource(TransDbConnection connection,
			TreeMetadataServiceClient treeMetadataServiceClient,
			IconLibraryServiceClient iconLibraryServiceClient) throws DatasqillException {
		// The connection is checked for null before getServiceClient is called on it, so a null
		// connection fails with a NullPointerException instead of a wrong error.
		this.connection = Objects.requireNonNull(connection, "connection");
		if (connection.getServiceClient() == null) {
			// Names the connection in the error, or uses "TransDbConnection" when it has no name.
			throw new DatasqillException(DatasqillErrorID.ERR_REST_CONNECTION_ERROR, "gui", "No ServiceClient for connection",
					connection.getName() != null ? connection.getName() : "TransDbConnection");
		}
		this.treeMetadataServiceClient = Objects.requireNonNull(treeMetadataServiceClient, "treeMetadataServiceClient");
		this.iconLibraryServiceClient = Objects.requireNonNull(iconLibraryServiceClient, "iconLibraryServiceClient");
	}

	public void setDomainInstance(DomainInstance domainInstance) {
		this.domainInstance = domainInstance;
	}

	public DomainInstance getDomainInstance() {
		if (domainInstance != null) {
			return domainInstance;
		}
		return connection.getDomainInstance();
	}

	@Override
	public String readConfigValue(String configGroup, String configKey, String configLang, String userId)
			throws Exception {
		ServerResponse response = callServerThrow(new ServerRequest(ServerCommand.READ_CONFIG_DATA,
				new ReadConfigDataRequestPayload(configGroup, configKey, configLang, userId)));
		ReadConfigDataResponsePayload payload = response.getPayload(ReadConfigDataResponsePayload.class);
		// Returns null when no payload comes back or it holds no values; otherwise only the first
		// matching value counts.
		if (payload == null || payload.getConfigValues() == null || payload.getConfigValues().isEmpty()) {
			return null;
		}
		return payload.getConfigValues().get(0).config_value();
	}

	@Override
	public Map<Long, ElementIcon> loadIcons() throws Exception {
		Map<Long, ElementIcon> fromMongo = treeMetadataServiceClient.loadElementIcons(connection);
		// Turns a null result into an immutable empty map, so callers never get null but cannot
		// change the result.
		return fromMongo != null ? fromMongo : Map.of();
	}

	@Override
	public void invalidateIconLibrary() {
		iconLibraryServiceClient.invalidateCaches(connection);
	}

	@Override
	public Long lockIcons() throws Exception {
		ServerResponse response = callServerThrow(new ServerRequest(ServerCommand.LOCK,
				LockRequestPayload.forLock(LockResourceType.ICONS)));
		return readLockId(response);
	}

	@Override
	public Long renewLockIcons(Long lockId) throws Exception {
		ServerResponse response = callServerThrow(new ServerRequest(ServerCommand.RENEW_LOCK,
				LockRequestPayload.forLock(LockResourceType.ICONS, lockId)));
		return readLockId(response);
	}

	@Override
	public void unlockIcons(Long lockId) throws Exception {
		callServerThrow(new ServerRequest(ServerCommand.UNLOCK,
				LockRequestPayload.forLock(LockResourceType.ICONS, lockId)));
	}

	@Override
	public Map<Long, ElementIcon> saveIcons(Long lockId, List<ElementIcon> icons) throws Exception {
		// A null icon list is sent as an empty list, not as null.
		List<ElementIcon> list = icons != null ? icons : new ArrayList<>();
		ServerResponse response = callServerThrow(new ServerRequest(ServerCommand.SAVE_ICONS,
				new SaveIconsRequestPayload(lockId, list)));
		Map<Long, ElementIcon> saved = response.getMapPayload(new TypeReference<Map<Long, ElementIcon>>() {
		});
		// Runs only after a successful save, so the next loadIcons sees the new data; if the
		// server call throws, the caches stay as they are.
		invalidateIconLibrary();
		return saved != null ? saved : Map.of();
	}

	/**
	 * Returns the response only when the server reports no error. The server's own DatasqillError
	 * is rethrown as it is when present; otherwise a readable message is built from the response
	 * and wrapped as ERR_UNKNOWN with the command name.
	 */
	private ServerResponse callServerThrow(ServerRequest serverRequest) throws DatasqillException {
		ServerResponse serverResponse = connection.callServer(serverRequest);
		if (serverResponse.hasErrorOnServerOccurred()) {
			if (serverResponse.getDatasqillError() != null) {
				throw new DatasqillException(serverResponse.getDatasqillError());
			}
			String detail = ResponseErrorHandler.readableServerErrorMessage(serverResponse);
			DatasqillError datasqillError = new DatasqillError(DatasqillErrorID.ERR_UNKNOWN, "gui",
					"Request " + serverRequest.getCommand(), getClass().getSimpleName() + ".callServerThrow", detail);
			throw new DatasqillException(datasqillError);
		}
		return serverResponse;
	}

	/**
	 * Returns null when the response has no lock payload.
	 */
	private static Long readLockId(ServerResponse response) throws Exception {
		LockResponsePayload payload = response.getPayload(LockResponsePayload.class);
		return payload != null ? payload.getLockId() : null;
	}
}
