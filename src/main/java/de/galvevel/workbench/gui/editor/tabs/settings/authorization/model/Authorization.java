/*
 * Holds the current user's rights per TransDB and the JWT the workbench uses, with ConfigModel
 * choosing between the Auth Server and the classic rights tables at construction. Both paths clear
 * the TransDB id sets held by the Right enum and then refill them. Because of this, isAuthorized
 * and setDisable only ask Right and depend on the constructor having run. The classic path loads
 * rows for the OS system and user and builds a dummy JWT keyed ADMIN, which ensureInstanceInJwt
 * later extends with instance UUIDs. It pushes each token into the primary JwtClient. The Auth
 * Server path refreshes the client's token and maps its permission keys to TransDB ids through the
 * config catalog.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model;

import de.datasqill.entity.domain.Domain;
import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.security.client.TokenProvider;
import de.datasqill.security.jwt.DsJWTPayload;
import de.datasqill.security.jwt.JwtDomain;
import de.datasqill.security.jwt.JwtDomainClaims;
import de.datasqill.serverinterface.ServiceClient;
import de.galvevel.datasqill.entity.instance_uuid.InstanceUuidRequestPayload;
import de.galvevel.datasqill.entity.instance_uuid.InstanceUuidResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.datasource.JwtClient;
import de.galvevel.workbench.domain.DomainService;
import de.galvevel.workbench.gui.App;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.RightFromUserLoginJoin;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.UserLogin;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.os.OSInfo;
import de.galvevel.workbench.security.DummyJwtFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

/**
 * An Authorization class which handles all user rights on TRANSDBs
 * For every operation the TRANSDB of the task must be passed in order to check, if the current user has the sufficient right.
 */
@Component
public class Authorization implements TokenProvider {
	private static final Logger			LOGGER								= Logger.getLogger(Authorization.class.getName());

	private final AuthorizationModel	authModel;

	/**
	 * Rights on the Config DB are filed under this TransDB id, both for classic rows and for the
	 * ADMIN JWT key; dummyForAdminRights is a connection carrying this id.
	 */
	public static final long			CONFIG_DB_ID_FOR_ADMIN_RIGHTS		= 0L;
	public static final String			CONFIG_DB_NAME_FOR_ADMIN_RIGHTS		= "Config DB";
	public static final String			TRANS_DBS_NAME_FOR_ADMIN_RIGHTS		= "Trans DBs";
	public TransDbConnection			dummyForAdminRights;
	private User						user;
	private String						systemSlashUserName;
	/**
	 * Rows of the classic rights join for this user. On the Auth Server path this stays an empty
	 * list, so collectRightsForTransDb finds nothing there.
	 */
	private List<RightFromUserLoginJoin> rights4User;
	/**
	 * Permission map keyed ADMIN or instance UUID, each key holding a set of right ids. Together
	 * with jwtTaRefs, it is the input of every dummy JWT.
	 */
	private final Map<String, Set<Long>> jwtPermissions						= new ConcurrentHashMap<>();
	private final Map<String, JwtDomainClaims.TaRef> jwtTaRefs				= new ConcurrentHashMap<>();
	private volatile String				jwtToken;
	private String						osUserName;

	public Authorization(AuthorizationModel authModel) throws Exception {
		this.authModel = Objects.requireNonNull(authModel, "authModel");
		LOGGER.config("Constructor called");

		dummyForAdminRights = new TransDbConnection(CONFIG_DB_NAME_FOR_ADMIN_RIGHTS, null, null, null);
		dummyForAdminRights.getMappedPK().setId(CONFIG_DB_ID_FOR_ADMIN_RIGHTS);

		// The OS user name is kept as a fallback last name for the dummy JWT and for the Auth
		// Server user.
		final String userName = osUserName = OSInfo.getUserName();
		final String system = OSInfo.getSystem();
		systemSlashUserName = system+"/"+userName;

		if (ConfigModel.getInstance().useAuthServer()) {
			initFromAuth();
		} else {
			initFromClassic(system, userName);
		}
	}

	private void initFromClassic(String system, String userName) throws Exception {
		// The user is built from the first row only.
		rights4User = authModel.loadRightsBySystemAndUser(system, userName);

		List<Right> allEnumRights = Right.getAllRights();

		if (!rights4User.isEmpty()) {
			RightFromUserLoginJoin rightDb = rights4User.get(0);
			user = new User();
			user.getMappedPK().setId(rightDb.getUserId());
			user.setFirstName(rightDb.getFirstName());
			user.setLastName(rightDb.getLastName());

			// One UserLogin is added for the current system and OS user name.
			user.getUserLogins().add(new UserLogin());
			UserLogin userLogin = user.getUserLogins().get(0);
			userLogin.setUserName(userName);
			userLogin.getMappedPK().setSystem(system);
			userLogin.getMappedPK().setUserId(rightDb.getUserId());
		}

		// The Right sets are cleared before refilling, so ids from an earlier load don't survive.
		allEnumRights.forEach(Right::clearTdbIds);
		for (RightFromUserLoginJoin rightDb : rights4User) {
			long tdbId = rightDb.getTransDbId();
			long rightId = rightDb.getMappedPK().getId();
			Optional<Right> rightEnumOptional = Right.findById(rightId);
			if (rightEnumOptional.isPresent()) {
				Right rightEnum = rightEnumOptional.get();
				rightEnum.addOnTransDb(tdbId);
			} else {
				// Unknown right ids are logged and skipped instead of failing the load.
				LOGGER.warning("Ignoring unknown USER_RIGHT_ID=" + rightId + " for USER_ID=" + user.getMappedPK().getId());
			}
		}

		jwtPermissions.clear();
		jwtTaRefs.clear();
		// At first the dummy JWT holds only the ADMIN key. Rows (tdb 0, right 2), (tdb 4, right 9)
		// and (tdb 0, right 3) give ADMIN -> {2, 3}. Right 9 appears only once ensureInstanceInJwt
		// adds TransDB 4 under its UUID.
		jwtPermissions.put("ADMIN", collectRightsForTransDb(CONFIG_DB_ID_FOR_ADMIN_RIGHTS));
		// Needs the primary JwtClient; if it is missing, reissueDummyJwt throws
		// IllegalStateException and construction fails.
		reissueDummyJwt();
	}

	/**
	 * Only forces a token refresh on the primary client; the user and the Right sets are not
	 * rebuilt here. In classic mode it does nothing.
	 */
	public void reloadFromAuthServer() throws Exception {
		if (!ConfigModel.getInstance().useAuthServer()) {
			return;
		}
		JwtClient primaryJwtClient = JwtClient.getInstance();
		if (primaryJwtClient == null) {
			throw new IllegalStateException("Primary JWT client is not initialized");
		}
		primaryJwtClient.getTokenString(true);
		LOGGER.info("Reloaded Auth JWT token");
	}

	/**
	 * Uses the primary JwtClient to refresh the AUTH_JWT
	 * and fills the user and the rights from its JwtPayload
	 * @throws Exception if the JWT client or the payload is missing or the refresh fails
	 */
	private void initFromAuth() throws Exception {
		rights4User = new ArrayList<>();
		JwtClient primaryJwtClient = JwtClient.getInstance();
		if (primaryJwtClient == null) {
			throw new IllegalStateException("Primary JWT client is not initialized");
		}
		/* -> force a refresh so the payload reflects the current state of the server */
		primaryJwtClient.getTokenString(true);
		// A missing payload aborts construction with IllegalStateException.
		DsJWTPayload payload = primaryJwtClient.getJwtPayload();
		if (payload == null) {
			throw new IllegalStateException("Auth JWT payload is missing");
		}

		de.datasqill.entity.permission.User jwtUser = payload.getUser();
		if (jwtUser != null) {
			user = new User();
			if (jwtUser.getUserId() != null) {
				user.getMappedPK().setId(jwtUser.getUserId());
			}
			// A missing first name becomes empty, and a missing last name falls back to the OS
			// user name.
			user.setFirstName(jwtUser.getFirstName() != null ? jwtUser.getFirstName() : "");
			user.setLastName(jwtUser.getLastName() != null ? jwtUser.getLastName() : osUserName);
		}

		List<Right> allEnumRights = Right.getAllRights();
		allEnumRights.forEach(Right::clearTdbIds);

		// Maps each catalog environment's UUID to its TransDB id. Environments with a null or
		// blank UUID can't be matched by any permission key.
		Map<String, Long> uuidToTdbId = new HashMap<>();
		for (TransDbConnection te : ConfigModel.getConfigCatalog().listEnvironments()) {
			String uuid = te.getTransformationEnvironmentUuid();
			if (uuid != null && !uuid.isBlank()) {
				uuidToTdbId.put(uuid, te.getMappedPK().getId());
			}
		}

		Map<String, Set<Long>> permissions = payload.getPermissions();
		if (permissions != null) {
			for (Map.Entry<String, Set<Long>> entry : permissions.entrySet()) {
				String key = entry.getKey();
				Set<Long> rightIds = entry.getValue() == null ? Set.of() : entry.getValue();
				long tdbId;
				// ADMIN -> {3, 5} marks rights 3 and 5 on id 0. A UUID mapped to TransDB 7 with
				// {3} marks right 3 on 7. A UUID missing from the catalog is skipped with a fine
				// log.
				if ("ADMIN".equals(key)) {
					tdbId = CONFIG_DB_ID_FOR_ADMIN_RIGHTS;
				} else {
					Long mapped = uuidToTdbId.get(key);
					if (mapped == null) {
						LOGGER.fine("JWT permission key has no matching TE in catalog: " + key);
						continue;
					}
					tdbId = mapped;
				}
				for (Long rightId : rightIds) {
					if (rightId == null) {
						continue;
					}
					Optional<Right> rightEnumOptional = Right.findById(rightId);
					if (rightEnumOptional.isPresent()) {
						rightEnumOptional.get().addOnTransDb(tdbId);
					} else {
						LOGGER.warning("JWT contains unknown USER_RIGHT_ID=" + rightId
								+ " (not in GUI Right enum — align with UserRight)");
					}
				}
			}
			jwtPermissions.clear();
			// All entries are copied, including keys with no catalog match, and showNoRightsDialog
			// looks at them too.
			jwtPermissions.putAll(permissions);
		}
		jwtTaRefs.clear();
		// Stores the current token without forcing another refresh.
		jwtToken = primaryJwtClient.getTokenString(false);
		LOGGER.info("Initialized Authorization from Auth Server JWT");
	}

	/**
	 * Extends the dummy JWT with the instance of the given connection, unless the Auth Server is used.
	 * @param connection TransDB connection whose instance is added to the JWT
	 */
	public void ensureInstanceInJwt(@NonNull final TransDbConnection connection) {
		// With the Auth Server, the token comes from the server, so no dummy extension is made.
		if (ConfigModel.getInstance().useAuthServer()) {
			return;
		}
		if (connection.getRestUrls() == null || connection.getRestUrls().isEmpty()) {
			LOGGER.warning("Cannot extend JWT: no REST URLs for " + connection.getName());
			return;
		}
		try {
			ServiceClient serviceClient = connection.requireServiceClient();
			serviceClient.getServerVersion(connection.getToken());
			// Instances whose server does not accept a TransDB JWT are left out of the token.
			if (!serviceClient.acceptsTransDbJwt()) {
				LOGGER.info("Skip JWT extension: TransDB JWT not enabled for " + connection.getName());
				return;
			}
			// The instance UUID returned by GET_UUID becomes the permission key for this
			// connection.
			ServerResponse response = connection.callServer(new ServerRequest(ServerCommand.GET_UUID, new InstanceUuidRequestPayload()));
			InstanceUuidResponsePayload payload = response.getPayload(InstanceUuidResponsePayload.class);
			String uuid = payload != null ? payload.getDatasqillInstanceUuid() : null;
			if (uuid == null || uuid.isBlank()) {
				LOGGER.warning("Cannot extend JWT: empty instance UUID from " + connection.getName());
				return;
			}
			// The check and the insert run under the object lock, so each UUID is added, and the
			// token reissued, at most once even when calls overlap.
			synchronized (this) {
				if (jwtPermissions.containsKey(uuid)) {
					return;
				}
				long tdbId = connection.getMappedPK().getId();
				Set<Long> rights = collectRightsForTransDb(tdbId);
				jwtPermissions.put(uuid, rights);
				jwtTaRefs.put(uuid, resolveTaRef(uuid, connection));
				reissueDummyJwt();
				LOGGER.info("Extended dummy JWT with instance " + uuid + " (" + rights.size()
						+ " right(s)) for TransDb " + connection.getName());
			}
		} catch (Exception e) {
			// Any failure is only logged; callers never get an exception from here.
			LOGGER.log(Level.WARNING, "Failed to extend dummy JWT for " + connection.getName(), e);
		}
	}

	/**
	 * Picks the right ids of the rows whose TransDB id matches. A null rights4User yields an empty
	 * set.
	 */
	private Set<Long> collectRightsForTransDb(long tdbId) {
		Set<Long> rights = new HashSet<>();
		if (rights4User != null) {
			for (RightFromUserLoginJoin right : rights4User) {
				if (right.getTransDbId() == tdbId) {
					rights.add(right.getMappedPK().getId());
				}
			}
		}
		return rights;
	}

	/**
	 * Finds domain name and sorting by scanning all loaded domains for the connection's domain id.
	 * With no domain id or a failed lookup, both stay null.
	 */
	private JwtDomainClaims.TaRef resolveTaRef(String uuid, TransDbConnection connection) {
		Long domainId = connection.getDomainId();
		String domainName = null;
		String domainSorting = null;
		if (domainId != null) {
			try {
				DomainService domainLookupService = BeanProvider.getBean(DomainService.class);
				for (Domain domain : domainLookupService.loadDomains()) {
					if (domainId.equals(domain.getDomainId())) {
						domainName = domain.getDomainName();
						domainSorting = domain.getDomainSorting();
						break;
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Could not resolve domain name for id=" + domainId, e);
			}
		}
		return new JwtDomainClaims.TaRef(uuid, connection.getName(), domainId, domainName, domainSorting);
	}

	private void reissueDummyJwt() {
		// Without a user, the token gets id 0 and the OS user name as last name.
		long userId = 0L;
		String firstName = "";
		String lastName = osUserName != null ? osUserName : "";
		if (user != null) {
			userId = user.getMappedPK().getId();
			firstName = user.getFirstName();
			lastName = user.getLastName();
		}
		// The TA references and the permission map are passed to JwtDomainClaims.group to build
		// the domain claims of the token.
		List<JwtDomain> domains = JwtDomainClaims.group(new ArrayList<>(jwtTaRefs.values()), jwtPermissions);
		jwtToken = DummyJwtFactory.createToken(userId, firstName, lastName, jwtPermissions, domains);
		if (!ConfigModel.getInstance().useAuthServer()) {
			jwtToken = DummyJwtFactory.createToken(userId, firstName, lastName, jwtPermissions, domains);
			JwtClient primaryJwtClient = JwtClient.getInstance();
			if (primaryJwtClient == null) {
				throw new IllegalStateException("Primary JWT client is not initialized");
			}
			// In classic mode the new token goes into the primary JwtClient, which is where
			// getToken reads it back.
			primaryJwtClient.setTokenString(jwtToken);
		}
	}

	@Override
	public String getToken() throws DatasqillException {
		JwtClient primaryJwtClient = JwtClient.getInstance();
		if (primaryJwtClient == null) {
			throw new IllegalStateException("Primary JWT client is not initialized");
		}
		return primaryJwtClient.getTokenString(false);
	}

	public void showNoRightsDialog() {
		if (ConfigModel.getInstance().useAuthServer()) {
			// With the Auth Server, the dialog shows only when no permission key holds a non-empty
			// set, which includes an empty map.
			boolean anyRight = jwtPermissions.values().stream().anyMatch(s -> s != null && !s.isEmpty());
			if (!anyRight) {
				Platform.runLater(() -> DialogDefault.infoDialog("You have no rights for the application!\nMaybe \"" + getSystemSlashUserName() +
						"\" is not known to the Auth Server.\nPlease check with your admin."));
			}
			return;
		}
		int userCounts = 0;
		try {
			// A failed count leaves userCounts at 0, so no dialog is shown.
			userCounts = authModel.countUserLogins();
		} catch (Exception e) {
			LOGGER.info("Error counting user logins");
		}
		// In classic mode, warns only when logins exist but no right row was found for this user.
		// With zero logins, showFirstUserDialog handles the first user.
		if (userCounts > 0 && rights4User.isEmpty()) {
			Platform.runLater(() -> DialogDefault.infoDialog("You have no rights for the application!\nMaybe \"" + getSystemSlashUserName() +
					"\" is not known to the application.\nPlease check with your admin."));
		}
	}

	/**
	 * Creates an Info-Dialog popup which indicates the first user and gives that user admin rights on CONFIG DB & all rights on TRANS_DB
	 */
	public void showFirstUserDialog() {
		if (ConfigModel.getInstance().useAuthServer()) {
			return;
		}
		try {
			// The current OS user becomes the first user only when no login exists yet.
			int userCount = authModel.countUserLogins();
			if(userCount==0) {
				String welcomeName = systemSlashUserName+" on "+OSInfo.OS_NAME+" (detected OS: "+OSInfo.getGeneralizedOSName()+")";
				LOGGER.config("Hi "+welcomeName+"!");
				long tdbIdForFirstUser = 1L; // the first user gets all rights on the Trans DB with this id
				String userName = OSInfo.getUserName();
				String system = OSInfo.getSystem();
				// runLater queues the dialog on the JavaFX application thread, so the grant below
				// runs without waiting for it to close.
				Platform.runLater(() -> DialogDefault.infoDialog("Welcome "+welcomeName+"!\n\nYou are the first user to log into "+App.getAppTitle()+
								" and you get\n - admin role on the Config DB\n - all rights on the Trans DB with id="+tdbIdForFirstUser+
								"\n\nPlease go to View -> Admin -> Authorization and administer the users and roles.",
						"Welcome to "+App.getAppTitle()));
				// Grants the admin role on the Config DB and all rights on TransDB 1 to the
				// current system and OS user.
				authModel.applyAdminRoleAndAllRightsOnTransDbToUser(userName, system, tdbIdForFirstUser);
			}
		}
		catch (Exception e) {
			// Errors from counting or granting are only logged.
			LOGGER.severe(e.getMessage());
		}
	}

	public boolean isAuthorized(@NonNull TransDbConnection tdb, Right right) {
		// Delegates to the Right, whose TransDB id set was filled by initFromClassic or
		// initFromAuth.
		return right.isAuthorizedOnTransDb(tdb);
	}

	/**
	 * @param tdb TransDB to check the right on
	 * @param right right to check
	 * @return a new SimpleBooleanProperty which is true if the user is authorized
	 */
	public BooleanProperty isAuthorizedProperty(TransDbConnection tdb, Right right) {
		// The property holds a snapshot and does not follow later changes to the rights.
		return new SimpleBooleanProperty(isAuthorized(tdb, right));
	}

	/**
	 * Disables the given MenuItem, Tab or Node if the user lacks the right on the TransDB.
	 * @param eventTarget MenuItem, Tab or Node to enable or disable
	 * @param tdb TransDB to check the right on
	 * @param right right to check
	 * @throws IllegalArgumentException for any other kind of eventTarget
	 */
	public void setDisable(EventTarget eventTarget, TransDbConnection tdb, Right right) {
		// In JavaFX, MenuItem and Tab are not Node subclasses, so each needs its own branch.
		if (eventTarget instanceof MenuItem) {
			((MenuItem)eventTarget).setDisable(!isAuthorized(tdb, right));
		}
		else if (eventTarget instanceof Tab) {
			((Tab)eventTarget).setDisable(!isAuthorized(tdb, right));
		}
		else if (eventTarget instanceof Node) {
			((Node)eventTarget).setDisable(!isAuthorized(tdb, right));
		}
		else {
			throw new IllegalArgumentException(eventTarget+" is not supported yet -> Code by yourself -> look in "+this.getClass().getSimpleName());
		}
	}

	public void setDisable(EventTarget[] eventTargets, TransDbConnection transDbConnection, Right right) {
		// Targets are handled in order. An unsupported one throws, and the targets after it stay
		// unchanged.
		for (EventTarget eventTarget : eventTargets) {
			setDisable(eventTarget, transDbConnection, right);
		}
	}

	public User getUser() { return user; }

	public String getSystemSlashUserName() {
		return systemSlashUserName;
	}
}
