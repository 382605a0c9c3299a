/* Stand-in for the maker's library class de.datasqill.entity.tree.artifact.SimpleArtifactContent (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.tree.artifact;

/**
 * Text content of an artifact (shell script, FreeMarker template).
 */
public class SimpleArtifactContent extends ArtifactContent {

    private String artifactContent;

    /**
     * @return an empty text content
     */
    public static SimpleArtifactContent create() {
        SimpleArtifactContent content = new SimpleArtifactContent();
        content.setArtifactContent("");
        return content;
    }

    public String getArtifactContent() {
        return artifactContent;
    }

    public void setArtifactContent(String artifactContent) {
        this.artifactContent = artifactContent;
    }

    @Override
    public ArtifactContent deepCopy() {
        SimpleArtifactContent copy = new SimpleArtifactContent();
        copy.setArtifactContent(artifactContent);
        return copy;
    }
}
