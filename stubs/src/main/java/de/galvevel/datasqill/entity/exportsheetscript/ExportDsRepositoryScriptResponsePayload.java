/* Stand-in for the maker's library class de.galvevel.datasqill.entity.exportsheetscript.ExportDsRepositoryScriptResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.exportsheetscript;

/**
 * Response payload of EXPORT_DS_REPOSITORY_SCRIPT.
 */
public class ExportDsRepositoryScriptResponsePayload {

    private String fileName;
    private String script;

    public ExportDsRepositoryScriptResponsePayload() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
