package de.galvevel.workbench.lock;

/**
 * Callback when an active connection can no longer renew its cell lock (moved or lost).
 */
@FunctionalInterface
public interface LockLostListener {

	/**
	 * Called after the lock is removed from the scheduler.
	 *
	 * @param controlUrl control URL of the affected server
	 * @param renewCommand server command string
	 * @param lockId lock identifier that could not be renewed
	 */
	void onLockLost(String controlUrl, String renewCommand, long lockId);
}
