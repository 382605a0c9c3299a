/* Stand-in for the maker's library class de.datasqill.entity.tree.artifact.ArtifactContent (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.tree.artifact;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The content of an artifact. In JSON the property "type" tells the kind: "simple" (text), "binary" (bytes as
 * Base64) or "dsdb" (a deployment document).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = SimpleArtifactContent.class, name = "simple"),
        @JsonSubTypes.Type(value = BinaryArtifactContent.class, name = "binary"),
        @JsonSubTypes.Type(value = DsdbArtifactContent.class, name = "dsdb")
})
public abstract class ArtifactContent {

    /**
     * @return a copy that shares no mutable state with this content
     */
    public abstract ArtifactContent deepCopy();
}
