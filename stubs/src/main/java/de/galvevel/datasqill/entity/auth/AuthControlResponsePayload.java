/* Stand-in for the maker's library class de.galvevel.datasqill.entity.auth.AuthControlResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.auth;

import de.datasqill.entity.domain.Domains;
import de.datasqill.entity.environment.Environments;
import de.datasqill.entity.permission.Permissions;

/**
 * Response payload of the Auth server's control endpoint.
 */
public class AuthControlResponsePayload {

    private Long lockId;
    private Long changeListenerId;
    private Boolean jwtReloadRequired;
    private Domains domains;
    private Environments environments;
    private Permissions permissions;

    public AuthControlResponsePayload() {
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

    public Boolean getJwtReloadRequired() {
        return jwtReloadRequired;
    }

    public void setJwtReloadRequired(Boolean jwtReloadRequired) {
        this.jwtReloadRequired = jwtReloadRequired;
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
