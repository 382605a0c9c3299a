/* Stand-in for the maker's library class de.galvevel.datasqill.entity.refreshdbobjects.RefreshDbObjectsRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.refreshdbobjects;

/**
 * Request payload of REFRESH_DB_OBJECTS: re-reads the objects of a connection.
 */
public class RefreshDbObjectsRequestPayload {

    private Long databaseId;

    public RefreshDbObjectsRequestPayload() {
    }

    public RefreshDbObjectsRequestPayload(Long databaseId) {
        this.databaseId = databaseId;
    }

    public Long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(Long databaseId) {
        this.databaseId = databaseId;
    }
}
