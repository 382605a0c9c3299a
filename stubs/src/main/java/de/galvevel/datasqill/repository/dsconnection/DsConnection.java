/* Stand-in for the maker's library class de.galvevel.datasqill.repository.dsconnection.DsConnection (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.repository.dsconnection;

/**
 * A connection of the connections repository; autoRefreshMetadata and fixedSchema are "Y" or "N".
 */
public class DsConnection {

    private Long connectionId;
    private String connectionName;
    private String sorting;
    private Long connectionTypeId;
    private String color;
    private Long priority;
    private String fixedSchema;
    private String autoRefreshMetadata;

    public DsConnection() {
    }

    public Long getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(Long connectionId) {
        this.connectionId = connectionId;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getSorting() {
        return sorting;
    }

    public void setSorting(String sorting) {
        this.sorting = sorting;
    }

    public Long getConnectionTypeId() {
        return connectionTypeId;
    }

    public void setConnectionTypeId(Long connectionTypeId) {
        this.connectionTypeId = connectionTypeId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    public String getFixedSchema() {
        return fixedSchema;
    }

    public void setFixedSchema(String fixedSchema) {
        this.fixedSchema = fixedSchema;
    }

    public String getAutoRefreshMetadata() {
        return autoRefreshMetadata;
    }

    public void setAutoRefreshMetadata(String autoRefreshMetadata) {
        this.autoRefreshMetadata = autoRefreshMetadata;
    }
}
