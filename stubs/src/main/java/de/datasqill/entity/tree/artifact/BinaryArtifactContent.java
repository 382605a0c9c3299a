/* Stand-in for the maker's library class de.datasqill.entity.tree.artifact.BinaryArtifactContent (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.tree.artifact;

/**
 * Binary content of an artifact (e.g. an Excel file).
 */
public class BinaryArtifactContent extends ArtifactContent {

    private byte[] artifactContent;

    /**
     * @return a content without bytes yet
     */
    public static BinaryArtifactContent create() {
        return new BinaryArtifactContent();
    }

    public byte[] getArtifactContent() {
        return artifactContent;
    }

    public void setArtifactContent(byte[] artifactContent) {
        this.artifactContent = artifactContent;
    }

    @Override
    public ArtifactContent deepCopy() {
        BinaryArtifactContent copy = new BinaryArtifactContent();
        copy.setArtifactContent(artifactContent == null ? null : artifactContent.clone());
        return copy;
    }
}
