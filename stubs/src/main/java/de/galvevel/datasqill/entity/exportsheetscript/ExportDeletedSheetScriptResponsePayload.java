/* Stand-in for the maker's library class de.galvevel.datasqill.entity.exportsheetscript.ExportDeletedSheetScriptResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.exportsheetscript;

/**
 * Response payload of EXPORT_DELETED_SHEET_SCRIPT.
 */
public class ExportDeletedSheetScriptResponsePayload {

    private String sheetScript;
    private String fileName;
    private String fileEncoding;

    public ExportDeletedSheetScriptResponsePayload() {
    }

    public String getSheetScript() {
        return sheetScript;
    }

    public void setSheetScript(String sheetScript) {
        this.sheetScript = sheetScript;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileEncoding() {
        return fileEncoding;
    }

    public void setFileEncoding(String fileEncoding) {
        this.fileEncoding = fileEncoding;
    }
}
