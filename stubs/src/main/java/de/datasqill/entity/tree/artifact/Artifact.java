/* Stand-in for the maker's library class de.datasqill.entity.tree.artifact.Artifact (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.tree.artifact;

import de.datasqill.entity.tree.TreeElement;

/**
 * An artifact in the deployable-elements tree: a file of an {@link ArtifactType} with its content.
 */
public class Artifact extends TreeElement {

    public static final String ELEMENT_TYPE = "R";

    private Long artifactTypeId;
    private String description;
    private ArtifactContent artifactContent;

    @Override
    public String getElementType() {
        return ELEMENT_TYPE;
    }

    public Long getArtifactTypeId() {
        return artifactTypeId;
    }

    public void setArtifactTypeId(Long artifactTypeId) {
        this.artifactTypeId = artifactTypeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArtifactContent getArtifactContent() {
        return artifactContent;
    }

    public void setArtifactContent(ArtifactContent artifactContent) {
        this.artifactContent = artifactContent;
    }
}
