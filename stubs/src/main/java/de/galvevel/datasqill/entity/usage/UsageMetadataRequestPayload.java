/* Stand-in for the maker's library class de.galvevel.datasqill.entity.usage.UsageMetadataRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.usage;

import de.datasqill.entity.DsEntityType;

/**
 * Request payload of READ_USAGE_METADATA: the searchable fields below a kind of location.
 */
public class UsageMetadataRequestPayload {

    private DsEntityType dsEntityType;

    public UsageMetadataRequestPayload() {
    }

    public UsageMetadataRequestPayload(DsEntityType dsEntityType) {
        this.dsEntityType = dsEntityType;
    }

    public DsEntityType getDsEntityType() {
        return dsEntityType;
    }

    public void setDsEntityType(DsEntityType dsEntityType) {
        this.dsEntityType = dsEntityType;
    }
}
