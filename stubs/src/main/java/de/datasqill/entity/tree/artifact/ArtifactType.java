/* Stand-in for the maker's library class de.datasqill.entity.tree.artifact.ArtifactType (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.tree.artifact;

import java.util.List;
import java.util.Locale;

/**
 * A type of artifact. The content type is the file extension ("dsdb", "sh", "ftl", "xlsx"); binary types keep
 * their content as bytes.
 */
public class ArtifactType {

    public static final Long TYPE_DSDB_ID = 1L;
    public static final Long TYPE_SH_ID = 2L;
    public static final Long TYPE_FTL_ID = 3L;
    public static final Long TYPE_XLSX_ID = 4L;

    /** File extensions of the artifact files that can be uploaded. */
    public static final List<String> SUPPORTED_TYPES = List.of("dsdb", "sh", "ftl", "xlsx", "xls");

    private Long artifactTypeId;
    private String artifactTypeName;
    private String artifactContentType;
    private boolean artifactIsBinary;
    private Long artifactTypeIconId;

    public ArtifactType() {
    }

    /**
     * Derives the type of an uploaded file from its extension. An extension of no known type gives a binary type
     * without id.
     *
     * @param fileExtension the file extension without dot
     */
    public ArtifactType(String fileExtension) {
        artifactContentType = fileExtension == null ? "" : fileExtension.toLowerCase(Locale.ROOT);
        artifactTypeName = artifactContentType;
        switch (artifactContentType) {
            case "dsdb" -> artifactTypeId = TYPE_DSDB_ID;
            case "sh" -> artifactTypeId = TYPE_SH_ID;
            case "ftl" -> artifactTypeId = TYPE_FTL_ID;
            case "xlsx", "xls" -> {
                artifactTypeId = TYPE_XLSX_ID;
                artifactIsBinary = true;
            }
            default -> artifactIsBinary = true;
        }
    }

    public Long getArtifactTypeId() {
        return artifactTypeId;
    }

    public void setArtifactTypeId(Long artifactTypeId) {
        this.artifactTypeId = artifactTypeId;
    }

    public String getArtifactTypeName() {
        return artifactTypeName;
    }

    public void setArtifactTypeName(String artifactTypeName) {
        this.artifactTypeName = artifactTypeName;
    }

    public String getArtifactContentType() {
        return artifactContentType;
    }

    public void setArtifactContentType(String artifactContentType) {
        this.artifactContentType = artifactContentType;
    }

    public boolean getArtifactIsBinary() {
        return artifactIsBinary;
    }

    public void setArtifactIsBinary(boolean artifactIsBinary) {
        this.artifactIsBinary = artifactIsBinary;
    }

    public Long getArtifactTypeIconId() {
        return artifactTypeIconId;
    }

    public void setArtifactTypeIconId(Long artifactTypeIconId) {
        this.artifactTypeIconId = artifactTypeIconId;
    }

    @Override
    public String toString() {
        return artifactTypeName;
    }
}
