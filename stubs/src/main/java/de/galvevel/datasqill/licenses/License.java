/* Stand-in for the maker's library class de.galvevel.datasqill.licenses.License (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.licenses;

/**
 * A licence of a third-party library.
 */
public class License {

    private String name;

    private String url;

    private String comments;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
