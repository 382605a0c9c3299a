/* Stand-in for the maker's library class de.galvevel.datasqill.entity.editinfo.ConnectionEditInfoRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.editinfo;

/**
 * Request payload of the legacy CONNECTION_EDIT_INFO command (no content).
 */
public class ConnectionEditInfoRequestPayload {

    public ConnectionEditInfoRequestPayload() {
    }
}
