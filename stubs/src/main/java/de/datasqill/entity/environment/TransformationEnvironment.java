/* Stand-in for the maker's library class de.datasqill.entity.environment.TransformationEnvironment (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.environment;

import java.util.ArrayList;
import java.util.List;

/**
 * A transformation environment (TransDB) as the Auth server keeps it: its repository database, its REST URIs
 * (first the main one, then the alternatives) and its place in the domain tree.
 */
public class TransformationEnvironment {

    private String transformationEnvironmentUUID;
    private String name;
    private String description;
    private String dbUrl;
    private String dbUser;
    private String dbPassword;
    private List<String> restUri;
    private String color;
    private String icon;
    private String sorting;
    private Long id;
    private Long domainId;
    private Long parentId;

    public TransformationEnvironment() {
    }

    public TransformationEnvironment(String transformationEnvironmentUUID, String name, String description,
                                     String dbUrl, String dbUser, String dbPassword, List<String> restUri,
                                     String color, String icon, String sorting, Long id, Long domainId,
                                     Long parentId) {
        this.transformationEnvironmentUUID = transformationEnvironmentUUID;
        this.name = name;
        this.description = description;
        this.dbUrl = dbUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.restUri = restUri;
        this.color = color;
        this.icon = icon;
        this.sorting = sorting;
        this.id = id;
        this.domainId = domainId;
        this.parentId = parentId;
    }

    /**
     * @param restBaseUri  the main REST URI
     * @param altRestUris  alternative REST URIs
     * @return the URIs that are not null or blank, the main one first
     */
    public static List<String> toRestUriList(String restBaseUri, String[] altRestUris) {
        List<String> uris = new ArrayList<>();
        if (restBaseUri != null && !restBaseUri.isBlank()) {
            uris.add(restBaseUri.trim());
        }
        if (altRestUris != null) {
            for (String uri : altRestUris) {
                if (uri != null && !uri.isBlank()) {
                    uris.add(uri.trim());
                }
            }
        }
        return uris;
    }

    public String getTransformationEnvironmentUUID() {
        return transformationEnvironmentUUID;
    }

    public void setTransformationEnvironmentUUID(String transformationEnvironmentUUID) {
        this.transformationEnvironmentUUID = transformationEnvironmentUUID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public String getDbUser() {
        return dbUser;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public List<String> getRestUri() {
        return restUri;
    }

    public void setRestUri(List<String> restUri) {
        this.restUri = restUri;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSorting() {
        return sorting;
    }

    public void setSorting(String sorting) {
        this.sorting = sorting;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
