/* Stand-in for the maker's library class de.datasqill.security.jwt.JwtDomainClaims (not served by any registry): written from its callers in this project. */
package de.datasqill.security.jwt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Builds the {@code domains} claim of a JWT.
 */
public final class JwtDomainClaims {

    private JwtDomainClaims() {
    }

    /**
     * A transformation environment together with its domain.
     *
     * @param uuid the UUID of the environment
     * @param name the name of the environment
     * @param domainId the id of its domain, may be {@code null}
     * @param domainName the name of its domain, may be {@code null}
     * @param domainSorting the sort key of its domain, may be {@code null}
     */
    public record TaRef(String uuid, String name, Long domainId, String domainName, String domainSorting) {
    }

    /**
     * Groups environments by domain, each with its rights.
     *
     * @param taRefs the environments
     * @param permissions environment UUID to USER_RIGHT ids
     * @return the domains, ordered by sort key and name, environments in the given order
     */
    public static List<JwtDomain> group(List<TaRef> taRefs, Map<String, Set<Long>> permissions) {
        Map<Long, List<TaRef>> byDomain = new LinkedHashMap<>();
        for (TaRef taRef : taRefs) {
            byDomain.computeIfAbsent(taRef.domainId(), _ -> new ArrayList<>()).add(taRef);
        }
        List<JwtDomain> domains = new ArrayList<>();
        for (List<TaRef> refs : byDomain.values()) {
            List<JwtDomain.Environment> environments = new ArrayList<>();
            for (TaRef ref : refs) {
                Set<Long> rights = permissions == null ? null : permissions.get(ref.uuid());
                environments.add(new JwtDomain.Environment(ref.uuid(), ref.name(), rights == null ? Set.of() : rights));
            }
            TaRef first = refs.getFirst();
            String domainName = refs.stream().map(TaRef::domainName).filter(Objects::nonNull).findFirst().orElse(null);
            String domainSorting = refs.stream().map(TaRef::domainSorting).filter(Objects::nonNull).findFirst().orElse(null);
            domains.add(new JwtDomain(first.domainId(), domainName, domainSorting, environments));
        }
        domains.sort(Comparator.comparing(JwtDomain::domainSorting, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(JwtDomain::domainName, Comparator.nullsLast(Comparator.naturalOrder())));
        return domains;
    }
}
