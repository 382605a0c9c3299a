/* Stand-in for the maker's library class de.datasqill.entity.environment.Environments (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.environment;

import de.datasqill.entity.domain.Domain;

import java.util.Map;

/**
 * All transformation environments of the Auth server keyed by their UUID, with the domains they belong to
 * (GET_ENVIRONMENTS / PUT_ENVIRONMENTS).
 */
public class Environments {

    private Map<Long, Domain> domains;
    private Map<String, TransformationEnvironment> transformationEnvironments;

    public Map<Long, Domain> getDomains() {
        return domains;
    }

    public void setDomains(Map<Long, Domain> domains) {
        this.domains = domains;
    }

    public Map<String, TransformationEnvironment> getTransformationEnvironments() {
        return transformationEnvironments;
    }

    public void setTransformationEnvironments(Map<String, TransformationEnvironment> transformationEnvironments) {
        this.transformationEnvironments = transformationEnvironments;
    }
}
