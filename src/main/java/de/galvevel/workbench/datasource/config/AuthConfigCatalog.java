/*
 * Manages domains, transformation environments and permissions on the Auth Server, sending every
 * command through the `run` helper. `run` turns an error in a response into a
 * `DatasqillException`. Each resource kind has a server-side lock whose id lives in a field.
 * Acquiring a lock registers a renew callback with `LockRenewScheduler`, and losing the lock
 * clears the local session. Environments and permissions are edited in a local working copy,
 * loaded after locking and sent in one PUT on commit, followed by UNLOCK. Domains keep no working
 * copy: each save or delete re-reads all domains, PUTs the full map and ends the session, so every
 * change needs a new `beginDomainsEdit`.
 */
package de.galvevel.workbench.datasource.config;

import de.datasqill.entity.domain.Domain;
import de.datasqill.entity.domain.Domains;
import de.datasqill.entity.environment.Environments;
import de.datasqill.entity.environment.TransformationEnvironment;
import de.datasqill.entity.permission.Permissions;
import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.auth.AuthControlRequestPayload;
import de.galvevel.datasqill.entity.auth.AuthControlResponsePayload;
import de.galvevel.datasqill.entity.lock.LockResourceType;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.RightDb;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.RightFromUserLoginJoin;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Role;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.UserLogin;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.lock.LockRenewScheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Auth Manager backend for transformation environments ({@link ServerCommand#GET_ENVIRONMENTS},
 * {@link ServerCommand#LOCK} / {@link ServerCommand#PUT_ENVIRONMENTS} / {@link ServerCommand#UNLOCK}).
 * Domains use {@link ServerCommand#GET_DOMAINS} / {@link ServerCommand#PUT_DOMAINS} with
 * {@link LockResourceType#DOMAINS}. Permissions use {@link ServerCommand#GET_PERMISSIONS} /
 * {@link ServerCommand#PUT_PERMISSIONS} with {@link LockResourceType#PERMISSIONS}.
 */
public final class AuthConfigCatalog implements ConfigCatalog {

	private static final Logger LOGGER = Logger.getLogger(AuthConfigCatalog.class.getName());

	/**
	 * Non-null only during an environments edit session. `environmentsForRead` returns it in place
	 * of a fresh GET, so reads in a session see unsaved edits.
	 */
	private Environments workingEnvironments;
	/**
	 * Lock id from the LOCK response, sent with PUT and UNLOCK. Null means no environments session
	 * is open.
	 */
	private volatile Long environmentsLockId;

	/**
	 * Working copy loaded by `beginPermissionsEdit`. `permissionsForRead` prefers it, so list and
	 * next-id calls reflect uncommitted changes.
	 */
	private Permissions workingPermissions;
	private volatile Long permissionsLockId;

	/**
	 * Only the lock id is kept for domains, because `saveDomain` and `deleteDomain` read the
	 * current server state themselves.
	 */
	private volatile Long domainsLockId;

	// ---------------------------------------------------------------------
	// Domains
	// ---------------------------------------------------------------------

	@Override
	public List<Domain> listDomains() throws Exception {
		// Reads need no lock; an empty payload is sent.
		AuthControlResponsePayload response = run(ServerCommand.GET_DOMAINS);
		Domains domains = response.getDomains();
		List<Domain> result = new ArrayList<>();
		if (domains != null && domains.getDomains() != null) {
			for (Domain domain : domains.getDomains().values()) {
				if (domain == null) {
					continue;
				}
				// Each domain is given the configured auth token URL through `ensureTokenUrl`
				// before it is returned.
				domain.ensureTokenUrl(ConfigModel.getInstance().getAuthTokenUrl());
				result.add(domain);
			}
		}
		LOGGER.info("Loaded " + result.size() + " domains from Auth Server");
		return result;
	}

	/**
	 * Acquires the domains edit lock and starts lock renew (call before the first {@link #saveDomain} in an editor session).
	 */
	@Override
	public synchronized void beginDomainsEdit() throws Exception {
		// A lock id left from an earlier session is unlocked on the server and its renew stopped
		// first, so this instance holds at most one domains lock.
		if (domainsLockId != null) {
			LOGGER.warning("Clearing stale domains edit session lockId=" + domainsLockId);
			endDomainsEditSession(true);
		}
		AuthControlResponsePayload lockResponse = run(ServerCommand.LOCK,
				AuthControlRequestPayload.forLock(LockResourceType.DOMAINS));
		domainsLockId = lockResponse.getLockId();
		// A LOCK response without a lock id leaves the field null, so no session is open and no
		// renew is registered.
		if (domainsLockId == null) {
			throw new IllegalStateException("Could not lock domains on Auth Server (already locked?)");
		}
		startDomainsLockRenew();
		LOGGER.info("Started Auth domains edit session lockId=" + domainsLockId);
	}

	/**
	 * Discards domains edit session without PUT (unlocks lock if held).
	 */
	@Override
	public synchronized void rollbackDomainsEdit() {
		// Without a lock there is nothing to release, and this call is a no-op.
		if (domainsLockId == null) {
			return;
		}
		endDomainsEditSession(true);
		LOGGER.info("Rolled back Auth domains edit session");
	}

	@Override
	public synchronized void saveDomain(Domain domain) throws Exception {
		// Input is validated before the session check, so a bad domain throws without releasing
		// the lock.
		if (domain == null) {
			throw new IllegalArgumentException("domain");
		}
		if (domain.getDomainName() == null || domain.getDomainName().isBlank()) {
			throw new IllegalArgumentException("Domain name is required");
		}
		requireDomainsEditSession();
		// Kept in a local variable because `clearDomainsEditSession` nulls the field inside the
		// catch, before `finally` still needs the id for UNLOCK.
		Long lockId = domainsLockId;
		stopDomainsLockRenew();
		boolean putSucceeded = false;
		try {
			// Re-reads the server state under the lock, so the PUT carries every other domain as
			// the server currently holds it together with this change.
			AuthControlResponsePayload getResponse = run(ServerCommand.GET_DOMAINS);
			Domains container = getResponse.getDomains();
			Map<Long, Domain> map = new HashMap<>();
			if (container != null && container.getDomains() != null) {
				for (Map.Entry<Long, Domain> entry : container.getDomains().entrySet()) {
					Domain src = entry.getValue();
					if (src == null) {
						continue;
					}
					// Null values are dropped. Each kept entry is copied and passed through
					// `forPersist` before it goes into the outgoing map.
					map.put(entry.getKey(), copyDomain(src).forPersist());
				}
			}
			Long id = domain.getDomainId();
			// A null id or an id below 1 marks a new domain. For example, existing keys 3 and 7
			// give 8, which is written back so the caller sees the assigned id.
			if (id == null || id < 1L) {
				id = nextDomainId(map);
				domain.setDomainId(id);
			}
			// An existing key is overwritten, which turns the save into an update.
			map.put(id, copyDomain(domain).forPersist());
			Domains toPut = new Domains();
			toPut.setDomains(map);
			AuthControlRequestPayload put = AuthControlRequestPayload.withLockId(lockId);
			put.setDomains(toPut);
			run(ServerCommand.PUT_DOMAINS, put);
			putSucceeded = true;
			LOGGER.info("Saved domain id=" + id + " name=" + domain.getDomainName());
		} catch (DatasqillException e) {
			// A not-locked error clears the session at once. The error is still rethrown, and
			// `finally` tries UNLOCK with the saved id.
			if (isDomainsLockLost(e)) {
				clearDomainsEditSession();
			}
			throw e;
		} finally {
			// UNLOCK is sent here only when the PUT did not succeed.
			if (!putSucceeded) {
				unlockDomainsQuietly(lockId);
			}
			// The session ends in every case, so a second change needs another `beginDomainsEdit`.
			clearDomainsEditSession();
		}
	}

	@Override
	public synchronized void deleteDomain(Domain domain) throws Exception {
		if (domain == null || domain.getDomainId() == null) {
			throw new IllegalArgumentException("domain with id is required");
		}
		requireDomainsEditSession();
		Long id = domain.getDomainId();
		Long lockId = domainsLockId;
		stopDomainsLockRenew();
		boolean putSucceeded = false;
		try {
			AuthControlResponsePayload getResponse = run(ServerCommand.GET_DOMAINS);
			Domains container = getResponse.getDomains();
			Map<Long, Domain> map = new HashMap<>();
			if (container != null && container.getDomains() != null) {
				for (Map.Entry<Long, Domain> entry : container.getDomains().entrySet()) {
					Domain src = entry.getValue();
					if (src == null) {
						continue;
					}
					map.put(entry.getKey(), copyDomain(src).forPersist());
				}
			}
			// Thrown inside the try, so the `finally` block still unlocks and clears the session.
			if (!map.containsKey(id)) {
				throw new IllegalStateException("Domain id=" + id + " not found");
			}
			map.remove(id);
			Domains toPut = new Domains();
			toPut.setDomains(map);
			AuthControlRequestPayload put = AuthControlRequestPayload.withLockId(lockId);
			put.setDomains(toPut);
			run(ServerCommand.PUT_DOMAINS, put);
			putSucceeded = true;
			LOGGER.info("Deleted domain id=" + id);
		} catch (DatasqillException e) {
			if (isDomainsLockLost(e)) {
				clearDomainsEditSession();
			}
			throw e;
		} finally {
			if (!putSucceeded) {
				unlockDomainsQuietly(lockId);
			}
			clearDomainsEditSession();
		}
	}

	/**
	 * Largest key plus one, skipping null keys. An empty map gives 1, and keys 2 and 9 give 10.
	 */
	private static long nextDomainId(Map<Long, Domain> map) {
		long max = 0L;
		for (Long id : map.keySet()) {
			if (id != null && id > max) {
				max = id;
			}
		}
		return max + 1L;
	}

	/**
	 * Field-by-field copy, including the `tokenUrlSet` flag, so `forPersist` is applied to a new
	 * object rather than to the caller's or the response's domain.
	 */
	private static Domain copyDomain(Domain src) {
		return new Domain(
				src.getDomainId(),
				src.getDomainName(),
				src.getDomainDescription(),
				src.getTokenUrl(),
				src.isTokenUrlSet(),
				src.getDomainSorting(),
				src.getDomainCode(),
				src.getIcon());
	}

	/**
	 * Checks only the lock id, because domain edits keep no working copy.
	 */
	private void requireDomainsEditSession() {
		if (domainsLockId == null) {
			throw new IllegalStateException("No open domains edit session — call beginDomainsEdit() first");
		}
	}

	private void endDomainsEditSession(boolean unlockOnServer) {
		// The id is read before the clear below nulls the field.
		Long lockId = domainsLockId;
		stopDomainsLockRenew();
		if (unlockOnServer) {
			unlockDomainsQuietly(lockId);
		}
		clearDomainsEditSession();
	}

	private void clearDomainsEditSession() {
		stopDomainsLockRenew();
		domainsLockId = null;
	}

	private void startDomainsLockRenew() {
		// The callback ignores its arguments and only clears the local session.
		LockRenewScheduler.getInstance().registerAuth(authControlUrl(), LockResourceType.DOMAINS, domainsLockId,
				(url, command, lockId) -> onDomainsLockLostFromRenew());
	}

	private void stopDomainsLockRenew() {
		LockRenewScheduler.getInstance().unregisterAuth(authControlUrl(), LockResourceType.DOMAINS);
	}

	/**
	 * Synchronized so the clear cannot interleave with a running save or delete.
	 */
	private synchronized void onDomainsLockLostFromRenew() {
		LOGGER.warning("Auth domains lock lost during renew — clearing local edit session");
		clearDomainsEditSession();
	}

	/**
	 * A null id is a no-op. A not-locked error clears the session; other failures are logged at
	 * FINE and swallowed, so cleanup never throws.
	 */
	private void unlockDomainsQuietly(Long lockId) {
		if (lockId == null) {
			return;
		}
		try {
			run(ServerCommand.UNLOCK, AuthControlRequestPayload.forLock(LockResourceType.DOMAINS, lockId));
		}
		catch (Exception e) {
			if (isDomainsLockLost(e)) {
				clearDomainsEditSession();
			}
			else {
				LOGGER.log(Level.FINE, "Auth domains unlock for lockId=" + lockId + " (may already be free)", e);
			}
		}
	}

	private static boolean isDomainsLockLost(Throwable error) {
		return hasErrorId(error, DatasqillErrorID.ERR_CTL_DOMAIN_NOT_LOCKED);
	}

	private static boolean hasErrorId(Throwable error, DatasqillErrorID expected) {
		// Walks the cause chain. A wrapper exception whose cause is a `DatasqillException`
		// carrying the expected id still matches.
		for (Throwable current = error; current != null; current = current.getCause()) {
			if (current instanceof DatasqillException datasqillException) {
				DatasqillError datasqillError = datasqillException.getDatasqillError();
				if (datasqillError != null && datasqillError.getDatasqillErrorID() == expected) {
					return true;
				}
			}
		}
		return false;
	}

	// ---------------------------------------------------------------------
	// Environments
	// ---------------------------------------------------------------------

	@Override
	public List<TransDbConnection> listEnvironments() throws Exception {
		// During an edit session this lists the working copy, including unsaved changes.
		Environments environments = environmentsForRead();
		List<TransDbConnection> result = mapEnvironments(environments);
		LOGGER.info("Loaded " + result.size() + " transformation environments from Auth Server");
		return result;
	}

	/**
	 * Acquires the environments edit lock and loads working Environments from Auth Server.
	 */
	@Override
	public synchronized void lockEnvironments() throws Exception {
		// Same stale-session cleanup as for domains: unlock, stop renew, then clear the working
		// copy.
		if (environmentsLockId != null) {
			LOGGER.warning("Clearing stale TransDB edit session lockId=" + environmentsLockId);
			endEnvironmentsEditSession(true);
		}
		AuthControlResponsePayload lockResponse = run(ServerCommand.LOCK,
				AuthControlRequestPayload.forLock(LockResourceType.ENVIRONMENTS));
		environmentsLockId = lockResponse.getLockId();
		if (environmentsLockId == null) {
			throw new IllegalStateException(
					"Could not lock environments on Auth Server (already locked?)");
		}
		// The GET comes after the lock, so the working copy reflects the state the lock protects.
		AuthControlResponsePayload getResponse = run(ServerCommand.GET_ENVIRONMENTS);
		Environments environments = getResponse.getEnvironments();
		// The copy gets new maps, so edits change only the working copy's maps, while the element
		// objects remain the ones from the response.
		workingEnvironments = copyEnvironments(environments);
		startEnvironmentsLockRenew();
		LOGGER.info("Started Auth TransDB edit session lockId=" + environmentsLockId);
	}

	/**
	 * Inserts or updates {@code te} in the locked working Environments.
	 */
	@Override
	public synchronized void saveEnvironments(TransDbConnection te) throws Exception {
		requireEnvironmentsEditSession();
		TransformationEnvironment env = TransformationEnvironmentMapper.toTransformationEnvironment(te);
		// An id that is null or below 1 means a new row. `nextEnvironmentId` reads the working
		// copy, so ids 1, 2 and 5 give 6, which is also written into the connection's mapped key.
		if (env.getId() == null || env.getId() < 1L) {
			long nextId = nextEnvironmentId();
			env.setId(nextId);
			te.getMappedPK().setId(nextId);
		}
		Map<String, TransformationEnvironment> map = workingEnvironments.getTransformationEnvironments();
		Long id = env.getId();
		String newUuid = env.getTransformationEnvironmentUUID();
		if (id != null) {
			// Drops any entry with the same id under a different UUID key. If id 4 sits under "a"
			// and is saved with UUID "b", "a" is removed and "b" added, so the row is not
			// duplicated.
			map.entrySet().removeIf(entry -> {
				TransformationEnvironment existing = entry.getValue();
				return existing != null && Objects.equals(existing.getId(), id)
						&& !Objects.equals(entry.getKey(), newUuid);
			});
		}
		// The map is keyed by UUID, so saving an existing UUID replaces that entry.
		map.put(newUuid, env);
	}

	/**
	 * Removes the environment row for {@code te} from working Environments (requires lock).
	 */
	@Override
	public synchronized void deleteEnvironments(TransDbConnection te) throws Exception {
		requireEnvironmentsEditSession();
		String uuid = te.getTransformationEnvironmentUuid();
		if (uuid == null || uuid.isBlank()) {
			throw new IllegalArgumentException("Cannot delete TransDB without transformationEnvironmentUuid");
		}
		Map<String, TransformationEnvironment> map = workingEnvironments.getTransformationEnvironments();
		// Refuses to remove the only remaining entry. Removing a UUID that is absent is a silent
		// no-op.
		if(map.size()<=1 && map.containsKey(uuid))
			throw new IllegalStateException("Cannot delete the last transformation environment (Auth PUT_ENVIRONMENTS rejects an empty map)");
		map.remove(uuid);
	}

	/**
	 * PUT environments then UNLOCK.
	 */
	@Override
	public synchronized boolean commitEnvironments() throws Exception {
		requireEnvironmentsEditSession();
		Long lockId = environmentsLockId;
		// Renew is stopped before the network calls; both exit paths below clear the session
		// anyway.
		stopEnvironmentsLockRenew();
		Map<String, TransformationEnvironment> map = workingEnvironments.getTransformationEnvironments();
		// An empty map still ends the session: unlock, clear, then throw, so the caller must lock
		// again.
		if (map == null || map.isEmpty()) {
			try {
				unlockEnvironmentsQuietly(lockId);
			}
			finally {
				clearEnvironmentsEditSession();
			}
			throw new IllegalStateException(
					"Cannot commit empty transformation environments (Auth PUT_ENVIRONMENTS rejects an empty map)");
		}
		try {
			AuthControlRequestPayload put = AuthControlRequestPayload.withLockId(lockId);
			put.setEnvironments(workingEnvironments);
			AuthControlResponsePayload response = run(ServerCommand.PUT_ENVIRONMENTS, put);
			LOGGER.info("Committed Auth TransDB edit session");
			// True only when the response explicitly sets `jwtReloadRequired` to TRUE; null gives
			// false.
			return Boolean.TRUE.equals(response.getJwtReloadRequired());
		}
		finally {
			// Runs whether or not the PUT threw, so a failed commit also discards the working
			// edits and releases the lock.
			unlockEnvironmentsQuietly(lockId);
			clearEnvironmentsEditSession();
		}
	}

	/**
	 * Discards edit session without PUT (unlocks lock if held).
	 */
	@Override
	public synchronized void rollbackEnvironments() throws Exception {
		// Unconditional. With no session the unlock sees a null id and does nothing, and the clear
		// is harmless.
		endEnvironmentsEditSession(true);
		LOGGER.info("Rolled back Auth TransDB edit session");
	}

	/**
	 * Next primary key for a new transformation environment (max Auth {@code id} + 1).
	 */
	@Override
	public synchronized long nextEnvironmentId() throws Exception {
		// Uses the working copy during a session, so ids assigned by earlier saves in the same
		// session are counted.
		Environments environments = environmentsForRead();
		long max = 0L;
		if (environments.getTransformationEnvironments() != null) {
			for (TransformationEnvironment env : environments.getTransformationEnvironments().values()) {
				if (env.getId() != null && env.getId() > max) {
					max = env.getId();
				}
			}
		}
		// An empty or missing map gives 1.
		return max + 1L;
	}

	// ---------------------------------------------------------------------
	// Permissions (users, roles, rights)
	// ---------------------------------------------------------------------

	/**
	 * Acquires the permissions edit lock and loads a working copy from Auth Server.
	 */
	@Override
	public synchronized void beginPermissionsEdit() throws Exception {
		// Same lock-then-load pattern as environments. A leftover lock is released first.
		if (permissionsLockId != null) {
			LOGGER.warning("Clearing stale permissions edit session lockId=" + permissionsLockId);
			endPermissionsEditSession(true);
		}
		AuthControlResponsePayload lockResponse = run(ServerCommand.LOCK,
				AuthControlRequestPayload.forLock(LockResourceType.PERMISSIONS));
		permissionsLockId = lockResponse.getLockId();
		if (permissionsLockId == null) {
			throw new IllegalStateException(
					"Could not lock permissions on Auth Server (already locked?)");
		}
		AuthControlResponsePayload getResponse = run(ServerCommand.GET_PERMISSIONS);
		// A deep copy is taken, so edits through `PermissionsMapper` change only the working copy
		// until commit.
		workingPermissions = PermissionsMapper.deepCopy(getResponse.getPermissions());
		startPermissionsLockRenew();
		LOGGER.info("Started Auth permissions edit session lockId=" + permissionsLockId);
	}

	/**
	 * PUT working permissions then UNLOCK.
	 */
	@Override
	public synchronized void commitPermissionsEdit() throws Exception {
		requirePermissionsEditSession();
		Long lockId = permissionsLockId;
		stopPermissionsLockRenew();
		// The user list must be non-empty; otherwise the session is ended and the call throws, the
		// same way `commitEnvironments` handles an empty map.
		if (workingPermissions.getUserList() == null || workingPermissions.getUserList().isEmpty()) {
			try {
				unlockPermissionsQuietly(lockId);
			}
			finally {
				clearPermissionsEditSession();
			}
			throw new IllegalStateException(
					"Cannot commit empty user list (Auth PUT_PERMISSIONS rejects an empty map)");
		}
		try {
			AuthControlRequestPayload put = AuthControlRequestPayload.withLockId(lockId);
			put.setPermissions(workingPermissions);
			run(ServerCommand.PUT_PERMISSIONS, put);
			LOGGER.info("Committed Auth permissions edit session");
		}
		finally {
			// Unlock and clear run even when the PUT throws, so uncommitted permission edits are
			// then lost.
			unlockPermissionsQuietly(lockId);
			clearPermissionsEditSession();
		}
	}

	/**
	 * Discards permissions edit without PUT (unlocks lock if held).
	 */
	@Override
	public synchronized void rollbackPermissionsEdit() throws Exception {
		endPermissionsEditSession(true);
		LOGGER.info("Rolled back Auth permissions edit session");
	}

	/**
	 * Next surrogate id for a new user.
	 */
	@Override
	public synchronized long nextUserId() throws Exception {
		// The largest user key plus one, taken from the working copy during a session, else from a
		// fresh GET.
		Permissions permissions = permissionsForRead();
		long max = 0L;
		if (permissions.getUserList() != null) {
			for (Long id : permissions.getUserList().keySet()) {
				if (id != null && id > max) {
					max = id;
				}
			}
		}
		return max + 1L;
	}

	/**
	 * Next surrogate id for a new role.
	 */
	@Override
	public synchronized long nextRoleId() throws Exception {
		// Same rule over role keys: no roles give 1, and keys 4 and 11 give 12.
		Permissions permissions = permissionsForRead();
		long max = 0L;
		if (permissions.getRoleList() != null) {
			for (Long id : permissions.getRoleList().keySet()) {
				if (id != null && id > max) {
					max = id;
				}
			}
		}
		return max + 1;
	}

	/**
	 * Total count of all userLogins.
	 */
	@Override
	public synchronized int countUserLogins() throws Exception {
		// Sums the login list sizes across all users, counting a user with a null list as 0. It
		// goes through `listUsers`, so session edits are included.
		return listUsers().stream().mapToInt(u -> u.getUserLogins() != null ? u.getUserLogins().size() : 0).sum();
	}

	/**
	 * Not supported; always returns an empty list.
	 */
	@Override
	public synchronized List<RightFromUserLoginJoin> listRightsBySystemAndUser(String system, String userName) {
		return List.of();
	}

	/**
	 * Lists all users from the permissions map.
	 */
	@Override
	public synchronized List<User> listUsers() throws Exception {
		// Outside a session each list call performs its own GET; nothing is cached.
		return PermissionsMapper.toGuiUsers(permissionsForRead());
	}

	/**
	 * Login rows for DataSQill user.
	 */
	@Override
	public synchronized List<UserLogin> listUserLogins(User user) throws Exception {
		long userId = PermissionsMapper.entityId(user);
		return PermissionsMapper.toGuiUserLogins(permissionsForRead(), userId);
	}

	/**
	 * Lists all roles from the permissions map.
	 */
	@Override
	public synchronized List<Role> listRoles() throws Exception {
		return PermissionsMapper.toGuiRoles(permissionsForRead());
	}

	/**
	 * All defined rights.
	 */
	@Override
	public synchronized List<RightDb> listRights() {
		// Comes from the enum in the mapper and does not contact the server.
		return PermissionsMapper.allRightsFromEnum();
	}

	/**
	 * Roles assigned to a user for a transformation environment.
	 */
	@Override
	public synchronized List<Role> listRolesByUserAndTransDb(User user, TransDbConnection tdb) throws Exception {
		// The user is reduced to its entity id and the connection to its environment UUID; these
		// two keys select the rows.
		return PermissionsMapper.rolesForUserAndTe(
				permissionsForRead(),
				PermissionsMapper.entityId(user),
				PermissionsMapper.toEnvironmentUuid(tdb));
	}

	/**
	 * Direct rights (not via role) for a user and TDB.
	 */
	@Override
	public synchronized List<RightDb> listSingleRightsByUserAndTransDb(User user, TransDbConnection tdb) throws Exception {
		return PermissionsMapper.singleRightsForUserAndTe(
				permissionsForRead(),
				PermissionsMapper.entityId(user),
				PermissionsMapper.toEnvironmentUuid(tdb));
	}

	/**
	 * Rights bundled in a role definition.
	 */
	@Override
	public synchronized List<RightDb> listRightsByRole(Role role) throws Exception {
		return PermissionsMapper.rightsForRole(permissionsForRead(), PermissionsMapper.entityId(role));
	}

	/**
	 * Creates or updates a user in the working permissions map (requires {@link #beginPermissionsEdit()}).
	 */
	@Override
	public synchronized void saveUserWithUserLogins(User user) throws Exception {
		requirePermissionsEditSession();
		// Like every mutator below, this only changes `workingPermissions` and reaches the server
		// at `commitPermissionsEdit`.
		PermissionsMapper.putUserWithLogins(workingPermissions, user);
	}

	/**
	 * Removes a user and all dependent data from the working permissions map.
	 */
	@Override
	public synchronized void deleteUserCascade(User user) throws Exception {
		requirePermissionsEditSession();
		PermissionsMapper.removeUserCascade(workingPermissions, PermissionsMapper.entityId(user));
	}

	/**
	 * Creates or updates a role in the working permissions map.
	 */
	@Override
	public synchronized void saveRole(Role role) throws Exception {
		requirePermissionsEditSession();
		PermissionsMapper.putRole(workingPermissions, role);
	}

	/**
	 * Removes a role and its references from the working permissions map.
	 */
	@Override
	public synchronized void deleteRoleCascading(Role role) throws Exception {
		requirePermissionsEditSession();
		PermissionsMapper.removeRoleCascade(workingPermissions, PermissionsMapper.entityId(role));
	}

	/**
	 * Replaces role assignments for user + TE in the working permissions map.
	 */
	@Override
	public synchronized void saveRolesForUser(User user, TransDbConnection tdb, List<Role> roles) throws Exception {
		requirePermissionsEditSession();
		PermissionsMapper.replaceRolesForUserAndTe(
				workingPermissions,
				PermissionsMapper.entityId(user),
				PermissionsMapper.toEnvironmentUuid(tdb),
				roles);
	}

	/**
	 * Replaces single rights for user + TE in the working permissions map.
	 */
	@Override
	public synchronized void saveSingleRightsForUser(User user, TransDbConnection tdb, List<RightDb> rights) throws Exception {
		requirePermissionsEditSession();
		PermissionsMapper.replaceSingleRightsForUserAndTe(
				workingPermissions,
				PermissionsMapper.entityId(user),
				PermissionsMapper.toEnvironmentUuid(tdb),
				rights);
	}

	/**
	 * Replaces rights in a role definition in the working permissions map.
	 */
	@Override
	public synchronized void saveRightsForRole(Role role, List<RightDb> rights) throws Exception {
		requirePermissionsEditSession();
		PermissionsMapper.replaceRightsForRole(
				workingPermissions,
				PermissionsMapper.entityId(role),
				rights);
	}

	/**
	 * Returns the working copy when present. Otherwise it fetches, and a missing permissions body
	 * yields an empty `Permissions`.
	 */
	private Permissions permissionsForRead() throws Exception {
		if (workingPermissions != null) {
			return workingPermissions;
		}
		AuthControlResponsePayload response = run(ServerCommand.GET_PERMISSIONS);
		Permissions permissions = response.getPermissions();
		return permissions != null ? permissions : new Permissions();
	}

	private void requirePermissionsEditSession() {
		// Both fields are needed, because a lock without a loaded working copy cannot be edited.
		if (permissionsLockId == null || workingPermissions == null) {
			throw new IllegalStateException(
					"No open permissions edit session — call beginPermissionsEdit() first");
		}
	}

	/**
	 * Stops renew before nulling the fields, so no renew runs for a session that no longer exists.
	 */
	private void clearPermissionsEditSession() {
		stopPermissionsLockRenew();
		permissionsLockId = null;
		workingPermissions = null;
	}

	private void startEnvironmentsLockRenew() {
		// On a lost lock the callback drops the working copy together with the lock id.
		LockRenewScheduler.getInstance().registerAuth(authControlUrl(), LockResourceType.ENVIRONMENTS, environmentsLockId,
				(url, command, lockId) -> onEnvironmentsLockLostFromRenew());
	}

	private void stopEnvironmentsLockRenew() {
		LockRenewScheduler.getInstance().unregisterAuth(authControlUrl(), LockResourceType.ENVIRONMENTS);
	}

	private synchronized void onEnvironmentsLockLostFromRenew() {
		LOGGER.warning("Auth environments lock lost during renew — clearing local edit session");
		clearEnvironmentsEditSession();
	}

	private void startPermissionsLockRenew() {
		LockRenewScheduler.getInstance().registerAuth(authControlUrl(), LockResourceType.PERMISSIONS, permissionsLockId,
				(url, command, lockId) -> onPermissionsLockLostFromRenew());
	}

	private void stopPermissionsLockRenew() {
		LockRenewScheduler.getInstance().unregisterAuth(authControlUrl(), LockResourceType.PERMISSIONS);
	}

	/**
	 * Synchronized like the other lost-lock handlers, so it waits for any running edit or commit.
	 */
	private synchronized void onPermissionsLockLostFromRenew() {
		LOGGER.warning("Auth permissions lock lost during renew — clearing local edit session");
		clearPermissionsEditSession();
	}

	private static String authControlUrl() {
		// Read from `ConfigModel` on every call, so register and unregister use the URL configured
		// at that moment.
		ConfigModel configModel = ConfigModel.getInstance();
		return configModel.getAuthControlUrl();
	}

	private Environments environmentsForRead() throws Exception {
		if (workingEnvironments != null) {
			return workingEnvironments;
		}
		AuthControlResponsePayload response = run(ServerCommand.GET_ENVIRONMENTS);
		Environments environments = response.getEnvironments();
		return environments != null ? environments : new Environments();
	}

	/**
	 * Environments that map to null are skipped. The rest are sorted by mapped primary key id,
	 * ascending, with null ids last; the cast expects a `MappedLongPrimaryKey`.
	 */
	private static List<TransDbConnection> mapEnvironments(Environments environments) {
		List<TransDbConnection> result = new ArrayList<>();
		if (environments != null && environments.getTransformationEnvironments() != null) {
			for (TransformationEnvironment env : environments.getTransformationEnvironments().values()) {
				TransDbConnection mapped = TransformationEnvironmentMapper.toTransDbConnection(env);
				if (mapped != null) {
					result.add(mapped);
				}
			}
		}
		result.sort(Comparator.comparing(d -> ((MappedLongPrimaryKey) d.getMappedPK()).getId(),
				Comparator.nullsLast(Long::compareTo)));
		return result;
	}

	private void requireEnvironmentsEditSession() {
		// Both the lock id and the working copy are required, matching what `lockEnvironments`
		// sets.
		if (environmentsLockId == null || workingEnvironments == null) {
			throw new IllegalStateException(
					"No open TransDB edit session — call beginTransDbEdit() first");
		}
	}

	private void endEnvironmentsEditSession(boolean unlockOnServer) {
		// The id is read before the clear nulls it, so UNLOCK gets the real id.
		Long lockId = environmentsLockId;
		stopEnvironmentsLockRenew();
		if (unlockOnServer) {
			unlockEnvironmentsQuietly(lockId);
		}
		clearEnvironmentsEditSession();
	}

	/**
	 * Unlike the domains variant, every failure here is only logged at FINE; a lost-lock error
	 * does not clear the session.
	 */
	private void unlockEnvironmentsQuietly(Long lockId) {
		if (lockId == null) {
			return;
		}
		try {
			run(ServerCommand.UNLOCK, AuthControlRequestPayload.forLock(LockResourceType.ENVIRONMENTS, lockId));
		}
		catch (Exception e) {
			LOGGER.log(Level.FINE, "Auth environments unlock for lockId=" + lockId + " (may already be free)", e);
		}
	}

	/**
	 * Stops renew, then drops the lock id and the working copy together.
	 */
	private void clearEnvironmentsEditSession() {
		stopEnvironmentsLockRenew();
		environmentsLockId = null;
		workingEnvironments = null;
	}

	private void endPermissionsEditSession(boolean unlockOnServer) {
		Long lockId = permissionsLockId;
		stopPermissionsLockRenew();
		if (unlockOnServer) {
			unlockPermissionsQuietly(lockId);
		}
		clearPermissionsEditSession();
	}

	/**
	 * A null id is a no-op; any failure is logged at FINE and swallowed.
	 */
	private void unlockPermissionsQuietly(Long lockId) {
		if (lockId == null) {
			return;
		}
		try {
			run(ServerCommand.UNLOCK, AuthControlRequestPayload.forLock(LockResourceType.PERMISSIONS, lockId));
		}
		catch (Exception e) {
			LOGGER.log(Level.FINE, "Auth permissions unlock for lockId=" + lockId + " (may already be free)", e);
		}
	}

	/**
	 * A null source yields a fresh `Environments` with neither map set. Otherwise both maps are
	 * new `HashMap`s holding the source's element objects.
	 */
	private static Environments copyEnvironments(Environments source) {
		Environments copy = new Environments();
		if (source == null) {
			return copy;
		}
		if (source.getDomains() != null) {
			copy.setDomains(new HashMap<>(source.getDomains()));
		}
		Map<String, TransformationEnvironment> teCopy = new HashMap<>();
		if (source.getTransformationEnvironments() != null) {
			teCopy.putAll(source.getTransformationEnvironments());
		}
		copy.setTransformationEnvironments(teCopy);
		return copy;
	}
	private static AuthControlResponsePayload run(ServerCommand command) throws Exception {
		// Commands with no arguments send an empty payload.
		return run(command, AuthControlRequestPayload.empty());
	}

	private static AuthControlResponsePayload run(ServerCommand command, AuthControlRequestPayload payload)
			throws Exception {
		Objects.requireNonNull(command, "command");
		ServerResponse response = AuthServerClient.getInstance().execute(new ServerRequest(command, payload));
		// A server-reported error becomes a `DatasqillException`, the type `hasErrorId` inspects
		// for lost-lock detection.
		if (response.getDatasqillError() != null) {
			throw new DatasqillException(response.getDatasqillError());
		}
		try {
			AuthControlResponsePayload body = response.getPayload(AuthControlResponsePayload.class);
			// A missing body becomes an empty payload, so callers null-check its getters rather
			// than the payload itself.
			return body != null ? body : new AuthControlResponsePayload();
		}
		catch (Exception e) {
			// Deserialization failures are wrapped with the command name so the log shows which
			// call failed.
			throw new IllegalStateException("Auth control payload for " + command.getCommand(), e);
		}
	}

}
