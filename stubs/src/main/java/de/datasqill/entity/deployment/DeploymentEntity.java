/* Stand-in for the maker's library class de.datasqill.entity.deployment.DeploymentEntity (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.deployment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A deployment document (.dsdb artifact): the object, the deployment type ("version" or "always"), the current
 * version and the other versions.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeploymentEntity {

    private DeploymentObjectSpec object;
    private String deploymentType;
    private DeploymentVersionEntry current;
    private List<DeploymentVersionEntry> versions;

    public DeploymentObjectSpec getObject() {
        return object;
    }

    public void setObject(DeploymentObjectSpec object) {
        this.object = object;
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(String deploymentType) {
        this.deploymentType = deploymentType;
    }

    public DeploymentVersionEntry getCurrent() {
        return current;
    }

    public void setCurrent(DeploymentVersionEntry current) {
        this.current = current;
    }

    public List<DeploymentVersionEntry> getVersions() {
        return versions;
    }

    public void setVersions(List<DeploymentVersionEntry> versions) {
        this.versions = versions;
    }
}
