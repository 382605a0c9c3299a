/* Stand-in for the maker's library class de.galvevel.datasqill.entity.usage.UsageGroup (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.usage;

import java.util.List;

/**
 * The hits of the usage search in one element: where the element is (location = abbreviation of its DsEntityType,
 * key1..key3 as in DsEntity), its name and the fields whose text contains the search text.
 */
public class UsageGroup {

    /**
     * One field of the element that contains the search text.
     */
    public record UsageMatch(String field, String fieldName, String text) {
    }

    private String location;
    private String locationName;
    private Long key1;
    private String key2;
    private Long key3;
    private String name;
    private List<UsageMatch> matches;

    public UsageGroup() {
    }

    /**
     * Counts the occurrences of the search text in the texts of the matches.
     *
     * @param searchQuery the search
     * @return the number of occurrences
     */
    public int getMatchCount(SearchQuery searchQuery) {
        if (matches == null || searchQuery == null || searchQuery.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (UsageMatch match : matches) {
            int index = searchQuery.indexOf(match.text());
            while (index >= 0) {
                count++;
                index = searchQuery.indexOf(match.text(), index + searchQuery.length());
            }
        }
        return count;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public Long getKey1() {
        return key1;
    }

    public void setKey1(Long key1) {
        this.key1 = key1;
    }

    public String getKey2() {
        return key2;
    }

    public void setKey2(String key2) {
        this.key2 = key2;
    }

    public Long getKey3() {
        return key3;
    }

    public void setKey3(Long key3) {
        this.key3 = key3;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<UsageMatch> getMatches() {
        return matches;
    }

    public void setMatches(List<UsageMatch> matches) {
        this.matches = matches;
    }
}
