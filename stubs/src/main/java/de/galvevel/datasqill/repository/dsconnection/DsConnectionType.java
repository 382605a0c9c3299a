/* Stand-in for the maker's library class de.galvevel.datasqill.repository.dsconnection.DsConnectionType (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.repository.dsconnection;

/**
 * A connection type of the connections repository with its metadata statements.
 */
public class DsConnectionType {

    private Long connectionTypeId;
    private String connectionTypeName;
    private String connectionTypeClass;
    private Long tableMetadataStatementId;
    private Long columnMetadataStatementId;
    private Long dependencyMetadataStatementId;

    public DsConnectionType() {
    }

    public Long getConnectionTypeId() {
        return connectionTypeId;
    }

    public void setConnectionTypeId(Long connectionTypeId) {
        this.connectionTypeId = connectionTypeId;
    }

    public String getConnectionTypeName() {
        return connectionTypeName;
    }

    public void setConnectionTypeName(String connectionTypeName) {
        this.connectionTypeName = connectionTypeName;
    }

    public String getConnectionTypeClass() {
        return connectionTypeClass;
    }

    public void setConnectionTypeClass(String connectionTypeClass) {
        this.connectionTypeClass = connectionTypeClass;
    }

    public Long getTableMetadataStatementId() {
        return tableMetadataStatementId;
    }

    public void setTableMetadataStatementId(Long tableMetadataStatementId) {
        this.tableMetadataStatementId = tableMetadataStatementId;
    }

    public Long getColumnMetadataStatementId() {
        return columnMetadataStatementId;
    }

    public void setColumnMetadataStatementId(Long columnMetadataStatementId) {
        this.columnMetadataStatementId = columnMetadataStatementId;
    }

    public Long getDependencyMetadataStatementId() {
        return dependencyMetadataStatementId;
    }

    public void setDependencyMetadataStatementId(Long dependencyMetadataStatementId) {
        this.dependencyMetadataStatementId = dependencyMetadataStatementId;
    }
}
