/* Stand-in for the maker's library class de.datasqill.security.jwt.JwtDomain (not served by any registry): written from its callers in this project. */
package de.datasqill.security.jwt;

import java.util.List;
import java.util.Set;

/**
 * A domain in the {@code domains} claim of a JWT, with the transformation environments of the domain the token
 * gives rights on (see {@link JwtDomainClaims#group}).
 *
 * @param domainId the id of the domain, {@code null} for environments without a domain
 * @param domainName the name of the domain
 * @param domainSorting the sort key of the domain
 * @param environments the environments of the domain
 */
public record JwtDomain(Long domainId, String domainName, String domainSorting, List<Environment> environments) {

    /**
     * A transformation environment in a domain.
     *
     * @param uuid the UUID of the environment (the key in the {@code permissions} claim)
     * @param name the name of the environment
     * @param rights the USER_RIGHT ids on the environment
     */
    public record Environment(String uuid, String name, Set<Long> rights) {
    }
}
