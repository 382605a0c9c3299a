/* Stand-in for the maker's library class de.galvevel.datasqill.entity.exportsheetscript.ExportDsRepositoryRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.exportsheetscript;

/**
 * Request payload of EXPORT_DS_REPOSITORY_SCRIPT: the script of an artifact folder.
 */
public class ExportDsRepositoryRequestPayload {

    private Long folderId;
    private String name;
    private boolean withContent;

    public ExportDsRepositoryRequestPayload() {
    }

    public ExportDsRepositoryRequestPayload(Long folderId, String name, boolean withContent) {
        this.folderId = folderId;
        this.name = name;
        this.withContent = withContent;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isWithContent() {
        return withContent;
    }

    public void setWithContent(boolean withContent) {
        this.withContent = withContent;
    }
}
