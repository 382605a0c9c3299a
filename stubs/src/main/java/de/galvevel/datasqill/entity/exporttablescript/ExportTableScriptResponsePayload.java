/* Stand-in for the maker's library class de.galvevel.datasqill.entity.exporttablescript.ExportTableScriptResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.exporttablescript;

/**
 * Response payload of EXPORT_TABLE_SCRIPT.
 */
public class ExportTableScriptResponsePayload {

    private String tableScript;

    public ExportTableScriptResponsePayload() {
    }

    public String getTableScript() {
        return tableScript;
    }

    public void setTableScript(String tableScript) {
        this.tableScript = tableScript;
    }
}
