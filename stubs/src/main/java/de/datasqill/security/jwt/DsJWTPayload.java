/* Stand-in for the maker's library class de.datasqill.security.jwt.DsJWTPayload (not served by any registry): written from its callers in this project. */
package de.datasqill.security.jwt;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.datasqill.entity.permission.User;

import java.util.Map;
import java.util.Set;

/**
 * The claims of a datasqill JWT that the workbench reads:
 * <pre>
 * { "user": { "userId": 1, "firstName": "...", "lastName": "..." },
 *   "permissions": { "ADMIN": [1, 2], "&lt;transformation environment UUID&gt;": [3, 4] } }
 * </pre>
 * {@code permissions} maps {@code "ADMIN"} (rights on the configuration) or the UUID of a transformation
 * environment to USER_RIGHT ids. Other claims ({@code sub}, {@code iat}, {@code exp}, {@code domains}) are
 * not read here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DsJWTPayload {

    @JsonProperty
    private User user;

    @JsonProperty
    private Map<String, Set<Long>> permissions;

    public User getUser() {
        return user;
    }

    public Map<String, Set<Long>> getPermissions() {
        return permissions;
    }
}
