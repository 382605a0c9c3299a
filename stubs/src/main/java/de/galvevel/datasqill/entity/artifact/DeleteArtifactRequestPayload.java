/* Stand-in for the maker's library class de.galvevel.datasqill.entity.artifact.DeleteArtifactRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.artifact;

/**
 * Request payload that deletes an artifact (sent under SAVE_TREE_ELEMENT).
 */
public class DeleteArtifactRequestPayload {

    private Long artifactId;

    public DeleteArtifactRequestPayload() {
    }

    public DeleteArtifactRequestPayload(Long artifactId) {
        this.artifactId = artifactId;
    }

    public Long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(Long artifactId) {
        this.artifactId = artifactId;
    }
}
