/* Stand-in for the maker's library class de.datasqill.entity.domain.Domains (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.domain;

import java.util.Map;

/**
 * All domains of the Auth server, keyed by domain id (GET_DOMAINS / PUT_DOMAINS).
 */
public class Domains {

    private Map<Long, Domain> domains;

    public Map<Long, Domain> getDomains() {
        return domains;
    }

    public void setDomains(Map<Long, Domain> domains) {
        this.domains = domains;
    }
}
