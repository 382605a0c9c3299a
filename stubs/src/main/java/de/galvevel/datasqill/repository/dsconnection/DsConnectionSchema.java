/* Stand-in for the maker's library class de.galvevel.datasqill.repository.dsconnection.DsConnectionSchema (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.repository.dsconnection;

/**
 * A schema of a connection in the connections repository.
 */
public class DsConnectionSchema {

    private Long connectionId;
    private String schemaName;
    private String grantAllowed;

    public DsConnectionSchema() {
    }

    public Long getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(Long connectionId) {
        this.connectionId = connectionId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getGrantAllowed() {
        return grantAllowed;
    }

    public void setGrantAllowed(String grantAllowed) {
        this.grantAllowed = grantAllowed;
    }
}
