/* Stand-in for the maker's library class de.galvevel.datasqill.entity.tree.LoadArtifactTypesRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.tree;

/**
 * Request payload of LOAD_ARTIFACT_TYPES (no content).
 */
public class LoadArtifactTypesRequestPayload {

    public LoadArtifactTypesRequestPayload() {
    }
}
