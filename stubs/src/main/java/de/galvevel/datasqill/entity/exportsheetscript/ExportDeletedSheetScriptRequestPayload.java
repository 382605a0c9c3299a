/* Stand-in for the maker's library class de.galvevel.datasqill.entity.exportsheetscript.ExportDeletedSheetScriptRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.exportsheetscript;

/**
 * Request payload of EXPORT_DELETED_SHEET_SCRIPT: the backup script of a sheet before it is deleted.
 */
public class ExportDeletedSheetScriptRequestPayload {

    private Long sheetId;

    public ExportDeletedSheetScriptRequestPayload() {
    }

    public ExportDeletedSheetScriptRequestPayload(Long sheetId) {
        this.sheetId = sheetId;
    }

    public Long getSheetId() {
        return sheetId;
    }

    public void setSheetId(Long sheetId) {
        this.sheetId = sheetId;
    }
}
