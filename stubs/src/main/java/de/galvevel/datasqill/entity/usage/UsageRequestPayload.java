/* Stand-in for the maker's library class de.galvevel.datasqill.entity.usage.UsageRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.usage;

import de.datasqill.entity.DsEntity;
import java.util.List;

/**
 * Request payload of READ_DATASQILL_USAGE: the search, its location and optionally the fields to search in.
 */
public class UsageRequestPayload {

    private SearchQuery searchQuery;
    private DsEntity location;
    private List<UsageMetadata> metadataFilters;

    public UsageRequestPayload() {
    }

    public UsageRequestPayload(SearchQuery searchQuery, DsEntity location) {
        this.searchQuery = searchQuery;
        this.location = location;
    }

    public SearchQuery getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(SearchQuery searchQuery) {
        this.searchQuery = searchQuery;
    }

    public DsEntity getLocation() {
        return location;
    }

    public void setLocation(DsEntity location) {
        this.location = location;
    }

    public List<UsageMetadata> getMetadataFilters() {
        return metadataFilters;
    }

    public void setMetadataFilters(List<UsageMetadata> metadataFilters) {
        this.metadataFilters = metadataFilters;
    }
}
