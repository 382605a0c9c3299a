/* Stand-in for the maker's library class de.datasqill.entity.tree.artifact.DsdbArtifactContent (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.tree.artifact;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.datasqill.entity.deployment.DeploymentEntity;
import de.datasqill.entity.deployment.DeploymentObjectSpec;
import de.datasqill.entity.deployment.DeploymentVersionEntry;

import java.io.UncheckedIOException;

/**
 * Content of a .dsdb artifact: a deployment document.
 */
public class DsdbArtifactContent extends ArtifactContent {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DeploymentEntity artifactContent;

    /**
     * @return a content with a new deployment document: an empty object, deployment type "version" and current
     * version "1"
     */
    public static DsdbArtifactContent create() {
        DeploymentEntity deploymentEntity = new DeploymentEntity();
        deploymentEntity.setObject(new DeploymentObjectSpec());
        deploymentEntity.setDeploymentType("version");
        DeploymentVersionEntry current = new DeploymentVersionEntry();
        current.setVersion("1");
        deploymentEntity.setCurrent(current);
        DsdbArtifactContent content = new DsdbArtifactContent();
        content.setArtifactContent(deploymentEntity);
        return content;
    }

    public DeploymentEntity getArtifactContent() {
        return artifactContent;
    }

    public void setArtifactContent(DeploymentEntity artifactContent) {
        this.artifactContent = artifactContent;
    }

    @Override
    public ArtifactContent deepCopy() {
        DsdbArtifactContent copy = new DsdbArtifactContent();
        if (artifactContent != null) {
            try {
                copy.setArtifactContent(MAPPER.treeToValue(MAPPER.valueToTree(artifactContent), DeploymentEntity.class));
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
        }
        return copy;
    }
}
