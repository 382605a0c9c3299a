/* Stand-in for the maker's library class de.galvevel.datasqill.entity.editinfo.ArtifactByEditInfoRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.editinfo;

import java.time.LocalDateTime;

/**
 * Request payload of READ_ARTIFACT_BY_EDIT_TIME; an edit time stamp of null means the current version.
 */
public class ArtifactByEditInfoRequestPayload {

    private Long artifactId;
    private LocalDateTime editTimeStamp;

    public ArtifactByEditInfoRequestPayload() {
    }

    public ArtifactByEditInfoRequestPayload(Long artifactId, LocalDateTime editTimeStamp) {
        this.artifactId = artifactId;
        this.editTimeStamp = editTimeStamp;
    }

    public Long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(Long artifactId) {
        this.artifactId = artifactId;
    }

    public LocalDateTime getEditTimeStamp() {
        return editTimeStamp;
    }

    public void setEditTimeStamp(LocalDateTime editTimeStamp) {
        this.editTimeStamp = editTimeStamp;
    }
}
