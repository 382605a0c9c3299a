/* Stand-in for the maker's library class de.galvevel.datasqill.entity.lock.LockRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.lock;

/**
 * Request payload of LOCK / RENEW_LOCK / UNLOCK on the datasqill server. Made with the static factories.
 */
public class LockRequestPayload {

    private LockResourceType resourceType;
    private Long lockId;

    /** For JSON; callers use the factories. */
    public LockRequestPayload() {
    }

    /** A payload that asks for a new lock on the resource. */
    public static LockRequestPayload forLock(LockResourceType resourceType) {
        return forLock(resourceType, null);
    }

    /** A payload that names the held lock on the resource (renew, unlock). */
    public static LockRequestPayload forLock(LockResourceType resourceType, Long lockId) {
        LockRequestPayload payload = new LockRequestPayload();
        payload.resourceType = resourceType;
        payload.lockId = lockId;
        return payload;
    }

    public LockResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(LockResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public Long getLockId() {
        return lockId;
    }

    public void setLockId(Long lockId) {
        this.lockId = lockId;
    }
}
