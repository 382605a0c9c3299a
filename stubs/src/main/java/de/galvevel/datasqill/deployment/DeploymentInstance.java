/* Stand-in for the maker's library class de.galvevel.datasqill.deployment.DeploymentInstance (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.deployment;

import java.time.LocalDateTime;

/**
 * One deployment of a project from a source to a target environment.
 */
public class DeploymentInstance {

    /**
     * State of a deployment instance.
     */
    public enum Status {
        RUNNING,
        SUCCESS,
        FAILED
    }

    private Long deploymentInstanceId;
    private Long projectId;
    private String projectName;
    private Status status;
    private Long sourceTransDatabaseId;
    private Long targetTransDatabaseId;
    private LocalDateTime startTime;
    private LocalDateTime endTime;

    public DeploymentInstance() {
    }

    public Long getDeploymentInstanceId() {
        return deploymentInstanceId;
    }

    public void setDeploymentInstanceId(Long deploymentInstanceId) {
        this.deploymentInstanceId = deploymentInstanceId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Long getSourceTransDatabaseId() {
        return sourceTransDatabaseId;
    }

    public void setSourceTransDatabaseId(Long sourceTransDatabaseId) {
        this.sourceTransDatabaseId = sourceTransDatabaseId;
    }

    public Long getTargetTransDatabaseId() {
        return targetTransDatabaseId;
    }

    public void setTargetTransDatabaseId(Long targetTransDatabaseId) {
        this.targetTransDatabaseId = targetTransDatabaseId;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(LocalDateTime endTime) {
        this.endTime = endTime;
    }
}
