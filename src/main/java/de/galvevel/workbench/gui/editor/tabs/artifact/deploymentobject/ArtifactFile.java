package de.galvevel.workbench.gui.editor.tabs.artifact.deploymentobject;

import de.datasqill.entity.tree.artifact.ArtifactType;

/**
 * Artifact file to store artifact data.
 */
public record ArtifactFile(String name, ArtifactType type, byte[] content, boolean multipleFiles) {
}
