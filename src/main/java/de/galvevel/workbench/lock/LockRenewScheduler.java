package de.galvevel.workbench.lock;

import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.galvevel.datasqill.entity.auth.AuthControlRequestPayload;
import de.galvevel.datasqill.entity.auth.AuthControlResponsePayload;
import de.galvevel.datasqill.entity.lock.LockResourceType;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.datasource.config.AuthServerClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Periodically renews registered cell locks.
 * Includes the default Auth server renew handler ({@link #registerAuth(String, LockResourceType, long, LockLostListener)}),
 * which uses {@link de.galvevel.workbench.datasource.config.AuthServerClient} and is cell-type agnostic.
 */
public final class LockRenewScheduler {

	private static final Logger LOGGER = Logger.getLogger(LockRenewScheduler.class.getName());

	/**
	 * Used as both the initial delay and the period, so the first renew runs 60 s after the first
	 * registration, not right away.
	 */
	private static final long LOCK_RENEW_INTERVAL_SECONDS = 60L;

	private static final LockRenewScheduler INSTANCE = new LockRenewScheduler();

	private final ConcurrentHashMap<RegistrationKey, Registration> registrations = new ConcurrentHashMap<>();
	/**
	 * A single daemon thread runs renewals one at a time and does not keep the JVM alive on
	 * shutdown.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "lock-renew");
		t.setDaemon(true);
		return t;
	});

	private volatile ScheduledFuture<?> tickTask;

	private LockRenewScheduler() {
	}

	/**
	 * Returns the singleton scheduler instance.
	 *
	 * @return singleton instance
	 */
	public static LockRenewScheduler getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers an active lock using the default Auth-backed renew handler (RENEW_LOCK).
	 *
	 * @param controlUrl control URL of the Auth server
	 * @param resourceType lock resource type
	 * @param lockId active lock id
	 * @param onLockLost notified when the lock cannot be renewed
	 */
	public void registerAuth(String controlUrl, LockResourceType resourceType, long lockId, LockLostListener onLockLost) {
		Objects.requireNonNull(resourceType, "resourceType");
		// The key joins RENEW_LOCK with the resource type, so each resource type has one
		// registration per URL; registering the same type again replaces the earlier lock id.
		String registrationKey = authRenewRegistrationKey(resourceType);
		register(controlUrl, registrationKey, lockId, onLockLost,
				authGenericRenewFunction(resourceType));
	}

	/**
	 * Removes a previously registered Auth renew for this resource type.
	 *
	 * @param controlUrl control URL of the Auth server
	 * @param resourceType lock resource type
	 */
	public void unregisterAuth(String controlUrl, LockResourceType resourceType) {
		if (resourceType == null) {
			return;
		}
		unregister(controlUrl, authRenewRegistrationKey(resourceType));
	}

	/**
	 * Registers an active lock using a specific Auth server renew command.
	 *
	 * @param controlUrl control URL of the server
	 * @param renewCommand server command for renew
	 * @param lockId active lock id
	 * @param onLockLost notified when the lock cannot be renewed
	 */
	public void register(String controlUrl, String renewCommand, long lockId, LockLostListener onLockLost) {
		// The command is resolved here, so an unknown command throws IllegalStateException before
		// anything is registered.
		register(controlUrl, renewCommand, lockId, onLockLost, authRenewFunction(controlUrl, renewCommand));
	}

	private static String authRenewRegistrationKey(LockResourceType resourceType) {
		return ServerCommand.RENEW_LOCK.getCommand() + "#" + resourceType.getResourceType();
	}

	/**
	 * Registers an active lock with a custom renew implementation.
	 *
	 * @param endpointUrl URL of the server
	 * @param renewCommand server command identifier
	 * @param lockId active lock id
	 * @param onLockLost notified when the lock cannot be renewed
	 * @param renewFunction renew implementation
	 */
	public void register(String endpointUrl, String renewCommand, long lockId, LockLostListener onLockLost,
			LockRenewFunction renewFunction) {
		Objects.requireNonNull(endpointUrl, "endpointUrl");
		Objects.requireNonNull(renewCommand, "renewCommand");
		Objects.requireNonNull(renewFunction, "renewFunction");
		RegistrationKey key = new RegistrationKey(endpointUrl, renewCommand);
		// put replaces any registration with the same URL and command, so there is at most one
		// lock per key; onLockLost may be null.
		registrations.put(key, new Registration(key, lockId, onLockLost, renewFunction));
		ensureTickRunning();
		LOGGER.info("Registered lock renew for " + key + " lockId=" + lockId);
	}

	/**
	 * Removes a registered lock when the connection is closed.
	 *
	 * @param controlUrl control URL of the server
	 * @param renewCommand server command identifier
	 */
	public void unregister(String controlUrl, String renewCommand) {
		if (controlUrl == null || renewCommand == null) {
			return;
		}
		RegistrationKey key = new RegistrationKey(controlUrl, renewCommand);
		if (registrations.remove(key) != null) {
			LOGGER.info("Unregistered lock renew for " + key);
		}
	}

	private synchronized void ensureTickRunning() {
		// Nothing in this class cancels the task, so after the first registration the tick keeps
		// running even when no registrations remain.
		if (tickTask != null && !tickTask.isCancelled()) {
			return;
		}
		// scheduleAtFixedRate stops all later runs once a run throws, which is why every renew and
		// listener call below catches its own exceptions.
		tickTask = executor.scheduleAtFixedRate(this::renewAllQuietly, LOCK_RENEW_INTERVAL_SECONDS,
				LOCK_RENEW_INTERVAL_SECONDS, TimeUnit.SECONDS);
	}

	private void renewAllQuietly() {
		// The copy lets handleLockLost and concurrent unregister calls change the map during the
		// loop; an entry removed mid-tick may still be renewed once.
		List<Registration> snapshot = new ArrayList<>(registrations.values());
		for (Registration registration : snapshot) {
			renewOneQuietly(registration);
		}
	}

	private void renewOneQuietly(Registration registration) {
		final String label = registration.key.toString();
		final long lockId = registration.lockId;
		try {
			Long renewed = registration.renewFunction.renew(lockId);
			// Only null counts as lost. Exceptions are logged as transient, and the same
			// registered lockId is tried again on the next tick.
			if (renewed == null) {
				handleLockLost(registration);
			} else {
				LOGGER.info("Lock renewed for " + label + " lockId=" + renewed);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Transient lock renew failure for " + label + " lockId=" + lockId, e);
		}
	}

	private void handleLockLost(Registration registration) {
		RegistrationKey key = registration.key;
		// The entry is removed before the listener runs, so a listener that registers the same key
		// again keeps its new registration.
		registrations.remove(key);
		LOGGER.severe("Lock lost for " + key + " lockId=" + registration.lockId
				+ " — unregistering and notifying listener");
		LockLostListener listener = registration.onLockLost;
		if (listener == null) {
			return;
		}
		try {
			listener.onLockLost(key.controlUrl(), key.renewCommand(), registration.lockId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Lock-lost listener failed for " + key, e);
		}
	}

	/**
	 * The control URL is only part of the key; the request itself goes through the
	 * AuthServerClient instance.
	 */
	private static LockRenewFunction authGenericRenewFunction(LockResourceType resourceType) {
		return lockId -> {
			ServerResponse response = AuthServerClient.getInstance().execute(
					new ServerRequest(ServerCommand.RENEW_LOCK, AuthControlRequestPayload.forLock(resourceType, lockId)));
			return readRenewedLockId(response);
		};
	}

	private static LockRenewFunction authRenewFunction(String controlUrl, String renewCommand) {
		ServerCommand command = findServerCommand(renewCommand);
		if (command == null) {
			throw new IllegalStateException("Unknown Auth renew command \"" + renewCommand + "\" for "
					+ controlUrl + " — use register(..., LockRenewFunction) for non-Auth servers");
		}
		return lockId -> {
			ServerResponse response = AuthServerClient.getInstance().execute(new ServerRequest(command,
					AuthControlRequestPayload.withLockId(lockId)));
			return readRenewedLockId(response);
		};
	}

	/**
	 * A NOT_LOCKED error or a missing payload yields null (lock lost). Any other error or a
	 * payload failure throws, and the tick treats that as transient.
	 */
	private static Long readRenewedLockId(ServerResponse response) {
		DatasqillError error = response.getDatasqillError();
		if (error != null) {
			if (isLockLostError(error.getDatasqillErrorID())) {
				return null;
			}
			throw new IllegalStateException("Auth renew failed: " + error.getMessage());
		}
		try {
			AuthControlResponsePayload payload = response.getPayload(AuthControlResponsePayload.class);
			return payload != null ? payload.getLockId() : null;
		} catch (Exception e) {
			throw new IllegalStateException("Auth renew payload failed", e);
		}
	}

	private static boolean isLockLostError(DatasqillErrorID errorId) {
		return errorId == DatasqillErrorID.ERR_CTL_ENV_NOT_LOCKED
				|| errorId == DatasqillErrorID.ERR_CTL_DOMAIN_NOT_LOCKED
				|| errorId == DatasqillErrorID.ERR_CTL_PERM_NOT_LOCKED
				|| errorId == DatasqillErrorID.ERR_CTL_ICONS_NOT_LOCKED
				|| errorId == DatasqillErrorID.ERR_CTL_CONNECTIONS_NOT_LOCKED;
	}

	/**
	 * Accepts the wire command string first, then the enum constant name; returns null if neither
	 * matches.
	 */
	private static ServerCommand findServerCommand(String renewCommand) {
		ServerCommand byWire = ServerCommand.fromCommand(renewCommand);
		if (byWire != null) {
			return byWire;
		}
		try {
			return ServerCommand.valueOf(renewCommand);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private record RegistrationKey(String controlUrl, String renewCommand) {
		@Override
		public String toString() {
			return controlUrl + " #" + renewCommand;
		}
	}

	private record Registration(RegistrationKey key, long lockId, LockLostListener onLockLost, LockRenewFunction renewFunction) {}
}
