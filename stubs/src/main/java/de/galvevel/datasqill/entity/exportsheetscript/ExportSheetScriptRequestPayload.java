/* Stand-in for the maker's library class de.galvevel.datasqill.entity.exportsheetscript.ExportSheetScriptRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.exportsheetscript;

/**
 * Request payload of EXPORT_SHEET_SCRIPT.
 */
public class ExportSheetScriptRequestPayload {

    private Long sheetId;

    public ExportSheetScriptRequestPayload() {
    }

    public Long getSheetId() {
        return sheetId;
    }

    public void setSheetId(Long sheetId) {
        this.sheetId = sheetId;
    }
}
