/* Stand-in for the maker's library class de.datasqill.entity.deployment.DeploymentCondition (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.deployment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Condition of a statement group: the statements run only if the object exists (exists = true) or does not exist
 * (exists = false). A new condition has an empty object and no exists value yet.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeploymentCondition {

    private DeploymentObjectSpec object = new DeploymentObjectSpec();
    private Boolean exists;

    public DeploymentObjectSpec getObject() {
        return object;
    }

    public void setObject(DeploymentObjectSpec object) {
        this.object = object;
    }

    @JsonProperty("exists")
    public Boolean isExists() {
        return exists;
    }

    public void setExists(Boolean exists) {
        this.exists = exists;
    }
}
