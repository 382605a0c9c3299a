/* Stand-in for the maker's library class de.galvevel.datasqill.entity.exportsheetscript.ExportTransformationFolderScriptRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.exportsheetscript;

/**
 * Request payload of EXPORT_TRANSFORMATION_FOLDER_SCRIPT.
 */
public class ExportTransformationFolderScriptRequestPayload {

    private Long folderId;
    private boolean withContent;
    private boolean singleFile;

    public ExportTransformationFolderScriptRequestPayload() {
    }

    public ExportTransformationFolderScriptRequestPayload(Long folderId, boolean withContent, boolean singleFile) {
        this.folderId = folderId;
        this.withContent = withContent;
        this.singleFile = singleFile;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public boolean isWithContent() {
        return withContent;
    }

    public void setWithContent(boolean withContent) {
        this.withContent = withContent;
    }

    public boolean isSingleFile() {
        return singleFile;
    }

    public void setSingleFile(boolean singleFile) {
        this.singleFile = singleFile;
    }
}
