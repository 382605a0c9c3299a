/* Stand-in for the maker's library class de.galvevel.datasqill.entity.project.ReadProjectElementsByProjectIdRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.project;

import java.time.LocalDateTime;

/**
 * Request payload of READ_PROJECT_ELEMENTS_BY_PROJECT_ID; an edit time stamp of null means the current version.
 */
public class ReadProjectElementsByProjectIdRequestPayload {

    private Long projectId;
    private LocalDateTime editTimeStamp;

    public ReadProjectElementsByProjectIdRequestPayload() {
    }

    public ReadProjectElementsByProjectIdRequestPayload(Long projectId, LocalDateTime editTimeStamp) {
        this.projectId = projectId;
        this.editTimeStamp = editTimeStamp;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public LocalDateTime getEditTimeStamp() {
        return editTimeStamp;
    }

    public void setEditTimeStamp(LocalDateTime editTimeStamp) {
        this.editTimeStamp = editTimeStamp;
    }
}
