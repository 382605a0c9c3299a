/* Stand-in for the maker's library class de.galvevel.datasqill.entity.project.ReadProjectRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.project;

import java.time.LocalDateTime;

/**
 * Request payload of READ_PROJECT; an edit time stamp of null means the current version.
 */
public class ReadProjectRequestPayload {

    private Long projectId;
    private LocalDateTime editTimeStamp;

    public ReadProjectRequestPayload() {
    }

    public ReadProjectRequestPayload(Long projectId, LocalDateTime editTimeStamp) {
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
