/* Stand-in for the maker's library class de.galvevel.datasqill.entity.lock.LockResourceType (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.lock;

/**
 * Resources that can be locked for editing, on the datasqill server (ICONS, CONNECTIONS) or the Auth server.
 */
public enum LockResourceType {
    CONNECTIONS,
    DOMAINS,
    ENVIRONMENTS,
    ICONS,
    PERMISSIONS;

    /** The wire name of the resource. */
    public String getResourceType() {
        return name();
    }
}
