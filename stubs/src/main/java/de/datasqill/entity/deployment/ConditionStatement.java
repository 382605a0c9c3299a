/* Stand-in for the maker's library class de.datasqill.entity.deployment.ConditionStatement (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.deployment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of deployment statements with an optional condition, the drop flag and the versioning flag.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConditionStatement {

    private DeploymentCondition condition;
    private Boolean drop = Boolean.FALSE;
    private boolean versioning;
    private List<String> statements = new ArrayList<>();

    public DeploymentCondition getCondition() {
        return condition;
    }

    public void setCondition(DeploymentCondition condition) {
        this.condition = condition;
    }

    @JsonProperty("drop")
    public Boolean isDrop() {
        return drop;
    }

    public void setDrop(Boolean drop) {
        this.drop = drop;
    }

    public boolean isVersioning() {
        return versioning;
    }

    public void setVersioning(boolean versioning) {
        this.versioning = versioning;
    }

    public List<String> getStatements() {
        return statements;
    }

    public void setStatements(List<String> statements) {
        this.statements = statements;
    }
}
