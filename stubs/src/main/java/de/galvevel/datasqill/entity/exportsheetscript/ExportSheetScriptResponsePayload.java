/* Stand-in for the maker's library class de.galvevel.datasqill.entity.exportsheetscript.ExportSheetScriptResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.exportsheetscript;

/**
 * Response payload of EXPORT_SHEET_SCRIPT, EXPORT_TRANSFORMATION_FOLDER_SCRIPT and EXPORT_CONNECTIONS_SCRIPT.
 */
public class ExportSheetScriptResponsePayload {

    private String sheetScript;
    private String fileEncoding;

    public ExportSheetScriptResponsePayload() {
    }

    public String getSheetScript() {
        return sheetScript;
    }

    public void setSheetScript(String sheetScript) {
        this.sheetScript = sheetScript;
    }

    public String getFileEncoding() {
        return fileEncoding;
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }
}
