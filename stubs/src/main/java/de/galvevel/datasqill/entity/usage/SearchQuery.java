/* Stand-in for the maker's library class de.galvevel.datasqill.entity.usage.SearchQuery (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.usage;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

/**
 * A text search: the search text and whether case matters. Finds the search text in other texts; sent with
 * READ_DATASQILL_USAGE.
 */
public class SearchQuery {

    private String searchText;
    private boolean caseSensitive;

    public SearchQuery() {
    }

    public SearchQuery(String searchText, boolean caseSensitive) {
        this.searchText = searchText;
        this.caseSensitive = caseSensitive;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Tells whether there is nothing to search for.
     *
     * @return true if the search text is null or empty
     */
    @JsonIgnore
    public boolean isEmpty() {
        return searchText == null || searchText.isEmpty();
    }

    /**
     * Tells whether the search text occurs in a text.
     *
     * @param text the text to search in, may be null
     * @return true if the search text is not empty and occurs in the text
     */
    public boolean isIn(String text) {
        return indexOf(text, 0) >= 0;
    }

    /**
     * Finds the first occurrence of the search text.
     *
     * @param text the text to search in, may be null
     * @return the index in the text, or -1
     */
    public int indexOf(String text) {
        return indexOf(text, 0);
    }

    /**
     * Finds the next occurrence of the search text at or after a position.
     *
     * @param text the text to search in, may be null
     * @param from the position to start at
     * @return the index in the text, or -1
     */
    public int indexOf(String text, int from) {
        if (text == null || isEmpty()) {
            return -1;
        }
        int length = searchText.length();
        for (int i = Math.max(from, 0); i <= text.length() - length; i++) {
            if (text.regionMatches(!caseSensitive, i, searchText, 0, length)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The length of the search text.
     *
     * @return the length, 0 without a search text
     */
    public int length() {
        return searchText == null ? 0 : searchText.length();
    }

    /**
     * The case flag as text for scripts.
     *
     * @return "true" or "false"
     */
    public String caseSensitiveAsString() {
        return String.valueOf(caseSensitive);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SearchQuery other)) {
            return false;
        }
        return caseSensitive == other.caseSensitive && Objects.equals(searchText, other.searchText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(searchText, caseSensitive);
    }
}
