/* Stand-in for the maker's library class de.galvevel.datasqill.entity.instance_uuid.InstanceUuidRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.instance_uuid;

/**
 * Request payload of GET_UUID (no content).
 */
public class InstanceUuidRequestPayload {

    public InstanceUuidRequestPayload() {
    }
}
