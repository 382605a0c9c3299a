/* Stand-in for the maker's library class de.datasqill.entity.domain.Domain (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.domain;

/**
 * A domain as the Auth server keeps it. {@code tokenUrlSet} says that the domain gets its tokens from a token URL;
 * a blank URL then means the token URL of the primary Auth server. {@code icon} is a Base64 PNG.
 */
public class Domain {

    private Long domainId;
    private String domainName;
    private String domainDescription;
    private String tokenUrl;
    private boolean tokenUrlSet;
    private String domainSorting;
    private String domainCode;
    private String icon;

    public Domain() {
    }

    public Domain(Long domainId, String domainName, String domainDescription, String tokenUrl, boolean tokenUrlSet,
                  String domainSorting, String domainCode, String icon) {
        this.domainId = domainId;
        this.domainName = domainName;
        this.domainDescription = domainDescription;
        this.tokenUrl = tokenUrl;
        this.tokenUrlSet = tokenUrlSet;
        this.domainSorting = domainSorting;
        this.domainCode = domainCode;
        this.icon = icon;
    }

    /**
     * Fills a blank token URL with the given default when the domain uses a token URL.
     *
     * @param defaultUrl the token URL of the primary Auth server
     */
    public void ensureTokenUrl(String defaultUrl) {
        if (tokenUrlSet && (tokenUrl == null || tokenUrl.isBlank())) {
            tokenUrl = defaultUrl;
        }
    }

    /**
     * @return a copy to store on the Auth server: a blank token URL becomes null, a given token URL sets
     * {@code tokenUrlSet}
     */
    public Domain forPersist() {
        String url = tokenUrl == null || tokenUrl.isBlank() ? null : tokenUrl.trim();
        return new Domain(domainId, domainName, domainDescription, url, tokenUrlSet || url != null, domainSorting,
                domainCode, icon);
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainDescription() {
        return domainDescription;
    }

    public void setDomainDescription(String domainDescription) {
        this.domainDescription = domainDescription;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public boolean isTokenUrlSet() {
        return tokenUrlSet;
    }

    public void setTokenUrlSet(boolean tokenUrlSet) {
        this.tokenUrlSet = tokenUrlSet;
    }

    public String getDomainSorting() {
        return domainSorting;
    }

    public void setDomainSorting(String domainSorting) {
        this.domainSorting = domainSorting;
    }

    public String getDomainCode() {
        return domainCode;
    }

    public void setDomainCode(String domainCode) {
        this.domainCode = domainCode;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        return domainName;
    }
}
