/* Stand-in for the maker's library class de.galvevel.datasqill.entity.exporttablescript.ExportTableTemplateScriptRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.exporttablescript;

/**
 * Request payload of EXPORT_TABLE_TEMPLATE_SCRIPT: a table's DDL made with the named template.
 */
public class ExportTableTemplateScriptRequestPayload {

    private Long databaseId;
    private String schemaName;
    private String objectName;
    private String config;

    public ExportTableTemplateScriptRequestPayload() {
    }

    public ExportTableTemplateScriptRequestPayload(Long databaseId, String schemaName, String objectName, String config) {
        this.databaseId = databaseId;
        this.schemaName = schemaName;
        this.objectName = objectName;
        this.config = config;
    }

    public Long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(Long databaseId) {
        this.databaseId = databaseId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
