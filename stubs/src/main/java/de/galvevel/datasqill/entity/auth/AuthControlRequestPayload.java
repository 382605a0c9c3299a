/* Stand-in for the maker's library class de.galvevel.datasqill.entity.auth.AuthControlRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.auth;

import de.datasqill.entity.domain.Domains;
import de.datasqill.entity.environment.Environments;
import de.datasqill.entity.permission.Permissions;
import de.galvevel.datasqill.entity.lock.LockResourceType;

/**
 * Request payload of the Auth server's control endpoint (GET/PUT of domains, environments and permissions,
 * LOCK / RENEW_LOCK / UNLOCK, START_LISTENING / WAIT_FOR_EVENT). Made with the static factories.
 */
public class AuthControlRequestPayload {

    private LockResourceType resourceType;
    private Long lockId;
    private Long changeListenerId;
    private Domains domains;
    private Environments environments;
    private Permissions permissions;

    /** For JSON; callers use the factories. */
    public AuthControlRequestPayload() {
    }

    /** A payload without content. */
    public static AuthControlRequestPayload empty() {
        return new AuthControlRequestPayload();
    }

    /** A payload that asks for a new lock on the resource. */
    public static AuthControlRequestPayload forLock(LockResourceType resourceType) {
        return forLock(resourceType, null);
    }

    /** A payload that names the held lock on the resource (renew, unlock). */
    public static AuthControlRequestPayload forLock(LockResourceType resourceType, Long lockId) {
        AuthControlRequestPayload payload = new AuthControlRequestPayload();
        payload.resourceType = resourceType;
        payload.lockId = lockId;
        return payload;
    }

    /** A payload that carries the held lock, e.g. for a PUT. */
    public static AuthControlRequestPayload withLockId(Long lockId) {
        AuthControlRequestPayload payload = new AuthControlRequestPayload();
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

    public Long getChangeListenerId() {
        return changeListenerId;
    }

    public void setChangeListenerId(Long changeListenerId) {
        this.changeListenerId = changeListenerId;
    }

    public Domains getDomains() {
        return domains;
    }

    public void setDomains(Domains domains) {
        this.domains = domains;
    }

    public Environments getEnvironments() {
        return environments;
    }

    public void setEnvironments(Environments environments) {
        this.environments = environments;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }
}
