package de.galvevel.workbench.gui.usage;

import de.datasqill.entity.DsEntity;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.datasqill.entity.usage.UsageGroup;
import de.galvevel.datasqill.entity.usage.UsageMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A finished usage search as kept in the history of the {@link UsageResultDialog}. The query and the
 * selections are copied, so later searches do not change the entry. Two entries are equal when they searched
 * the same text with the same case sensitivity in the same location.
 */
public final class SearchResultHistoryEntry {

    final DsEntity location;
    final String locationName;
    final SearchQuery searchQuery;
    final List<UsageGroup> results;
    final String message;
    final int totalMatchCount;
    final List<UsageMetadata> selectedMetadata;
    final List<String> selectedLocations;

    private final String searchText;
    private final boolean caseSensitive;

    public SearchResultHistoryEntry(DsEntity location, String locationName, SearchQuery searchQuery, List<UsageGroup> results,
            String message, int totalMatchCount, List<UsageMetadata> selectedMetadata, List<String> selectedLocations) {
        this.location = location;
        this.locationName = locationName;
        this.searchText = searchQuery.getSearchText();
        this.caseSensitive = searchQuery.isCaseSensitive();
        this.searchQuery = new SearchQuery(searchText, caseSensitive);
        this.results = new ArrayList<>(results);
        this.message = message;
        this.totalMatchCount = totalMatchCount;
        this.selectedMetadata = new ArrayList<>(selectedMetadata);
        this.selectedLocations = new ArrayList<>(selectedLocations);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SearchResultHistoryEntry other)) {
            return false;
        }
        return caseSensitive == other.caseSensitive && Objects.equals(searchText, other.searchText)
                && Objects.equals(locationName, other.locationName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(searchText, caseSensitive, locationName);
    }

    @Override
    public String toString() {
        return "\"" + searchText + "\"" + (caseSensitive ? " (case sensitive)" : "") + " in " + locationName + ": "
                + totalMatchCount + " match" + (totalMatchCount == 1 ? "" : "es");
    }
}
