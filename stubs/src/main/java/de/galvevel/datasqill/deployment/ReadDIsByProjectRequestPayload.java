/* Stand-in for the maker's library class de.galvevel.datasqill.deployment.ReadDIsByProjectRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.deployment;

/**
 * Request payload of READ_DEPLOYMENT_INSTANCES_BY_PROJECT.
 */
public class ReadDIsByProjectRequestPayload {

    private Long projectId;

    public ReadDIsByProjectRequestPayload() {
    }

    public ReadDIsByProjectRequestPayload(Long projectId) {
        this.projectId = projectId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
}
