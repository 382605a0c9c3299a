/* Stand-in for the maker's library class de.galvevel.datasqill.entity.exporttablescript.ExportTableTemplateScriptResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.exporttablescript;

/**
 * Response payload of EXPORT_TABLE_TEMPLATE_SCRIPT.
 */
public class ExportTableTemplateScriptResponsePayload {

    private String tableScript;

    public ExportTableTemplateScriptResponsePayload() {
    }

    public String getTableScript() {
        return tableScript;
    }

    public void setTableScript(String tableScript) {
        this.tableScript = tableScript;
    }
}
