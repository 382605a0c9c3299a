/* Stand-in for the maker's library class de.galvevel.datasqill.entity.lock.LockResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.lock;

/**
 * Response payload of LOCK / RENEW_LOCK / UNLOCK: the lock id, null when the lock is not held.
 */
public class LockResponsePayload {

    private Long lockId;

    public LockResponsePayload() {
    }

    public Long getLockId() {
        return lockId;
    }

    public void setLockId(Long lockId) {
        this.lockId = lockId;
    }
}
