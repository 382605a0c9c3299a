/* Stand-in for the maker's library class de.galvevel.datasqill.entity.instance_uuid.InstanceUuidResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.instance_uuid;

/**
 * Response payload of GET_UUID: the UUID of the datasqill instance.
 */
public class InstanceUuidResponsePayload {

    private String datasqillInstanceUuid;

    public InstanceUuidResponsePayload() {
    }

    public String getDatasqillInstanceUuid() {
        return datasqillInstanceUuid;
    }

    public void setDatasqillInstanceUuid(String datasqillInstanceUuid) {
        this.datasqillInstanceUuid = datasqillInstanceUuid;
    }
}
