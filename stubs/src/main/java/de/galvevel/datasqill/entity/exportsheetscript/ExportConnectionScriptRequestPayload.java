/* Stand-in for the maker's library class de.galvevel.datasqill.entity.exportsheetscript.ExportConnectionScriptRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.exportsheetscript;

/**
 * Request payload of EXPORT_CONNECTIONS_SCRIPT (no content).
 */
public class ExportConnectionScriptRequestPayload {

    public ExportConnectionScriptRequestPayload() {
    }
}
