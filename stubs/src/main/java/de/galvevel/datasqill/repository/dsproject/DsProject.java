/* Stand-in for the maker's library class de.galvevel.datasqill.repository.dsproject.DsProject (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.repository.dsproject;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A deployment project: its name, description and deployment hint. The id travels as "id"; callers set it with
 * {@link #setProjectId(Long)}.
 */
public class DsProject {

    private Long id;
    private String projectName;
    private String projectDescription;
    private String deploymentHint;
    private boolean deleted;

    public DsProject() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonIgnore
    public void setProjectId(Long projectId) {
        this.id = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectDescription() {
        return projectDescription;
    }

    public void setProjectDescription(String projectDescription) {
        this.projectDescription = projectDescription;
    }

    public String getDeploymentHint() {
        return deploymentHint;
    }

    public void setDeploymentHint(String deploymentHint) {
        this.deploymentHint = deploymentHint;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
