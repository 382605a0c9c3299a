/* Stand-in for the maker's library class de.galvevel.datasqill.deployment.DeployProjectRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.deployment;

import de.datasqill.entity.deployment.DeploymentMode;
import java.util.List;

/**
 * Request payload of DEPLOY_PROJECT: deploys a project from the source to the target environment.
 */
public class DeployProjectRequestPayload {

    private Long projectId;
    private DeploymentMode deploymentMode;
    private List<String> sourceRestUrls;
    private List<String> targetRestUrls;
    private Long sourceTransDbId;
    private Long targetTransDbId;
    private String sourceTransDbName;
    private String targetTransDbName;

    public DeployProjectRequestPayload() {
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public DeploymentMode getDeploymentMode() {
        return deploymentMode;
    }

    public void setDeploymentMode(DeploymentMode deploymentMode) {
        this.deploymentMode = deploymentMode;
    }

    public List<String> getSourceRestUrls() {
        return sourceRestUrls;
    }

    public void setSourceRestUrls(List<String> sourceRestUrls) {
        this.sourceRestUrls = sourceRestUrls;
    }

    public List<String> getTargetRestUrls() {
        return targetRestUrls;
    }

    public void setTargetRestUrls(List<String> targetRestUrls) {
        this.targetRestUrls = targetRestUrls;
    }

    public Long getSourceTransDbId() {
        return sourceTransDbId;
    }

    public void setSourceTransDbId(Long sourceTransDbId) {
        this.sourceTransDbId = sourceTransDbId;
    }

    public Long getTargetTransDbId() {
        return targetTransDbId;
    }

    public void setTargetTransDbId(Long targetTransDbId) {
        this.targetTransDbId = targetTransDbId;
    }

    public String getSourceTransDbName() {
        return sourceTransDbName;
    }

    public void setSourceTransDbName(String sourceTransDbName) {
        this.sourceTransDbName = sourceTransDbName;
    }

    public String getTargetTransDbName() {
        return targetTransDbName;
    }

    public void setTargetTransDbName(String targetTransDbName) {
        this.targetTransDbName = targetTransDbName;
    }
}
