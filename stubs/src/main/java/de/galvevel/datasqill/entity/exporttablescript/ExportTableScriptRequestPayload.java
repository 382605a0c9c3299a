/* Stand-in for the maker's library class de.galvevel.datasqill.entity.exporttablescript.ExportTableScriptRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.exporttablescript;

/**
 * Request payload of EXPORT_TABLE_SCRIPT: the DDL of a table of a connection.
 */
public class ExportTableScriptRequestPayload {

    private Long databaseId;
    private String schemaName;
    private String objectName;
    private String lineSeparator;

    public ExportTableScriptRequestPayload() {
    }

    public ExportTableScriptRequestPayload(Long databaseId, String schemaName, String objectName) {
        this.databaseId = databaseId;
        this.schemaName = schemaName;
        this.objectName = objectName;
    }

    public ExportTableScriptRequestPayload(Long databaseId, String schemaName, String objectName, String lineSeparator) {
        this.databaseId = databaseId;
        this.schemaName = schemaName;
        this.objectName = objectName;
        this.lineSeparator = lineSeparator;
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

    public String getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }
}
