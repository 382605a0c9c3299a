package de.galvevel.workbench.lock;

/**
 * Renews a cell lock and returns the lock id, or {@code null} if the lock cannot be renewed (lock lost,
 * authorization denied, etc.).
 */
@FunctionalInterface
public interface LockRenewFunction {

	/**
	 * Renews the lock identified by {@code lockId}.
	 *
	 * @param lockId current lock id
	 * @return renewed lock id, or {@code null} when the lock can no longer be renewed
	 * @throws Exception on transient connection errors (renew is retried on the next tick)
	 */
	Long renew(long lockId) throws Exception;
}
