/* Stand-in for the maker's library class de.galvevel.datasqill.licenses.Dependency (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.licenses;

import java.util.ArrayList;
import java.util.List;

/**
 * A third-party library the program uses, with its licences.
 */
public class Dependency {

    private String groupId;

    private String artifactId;

    private String version;

    private String name;

    private String url;

    private Licenses licenses = new Licenses();

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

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

    public Licenses getLicenses() {
        return licenses;
    }

    public void setLicenses(Licenses licenses) {
        this.licenses = licenses;
    }

    /**
     * The licences of a dependency.
     */
    public static class Licenses {

        private List<License> license = new ArrayList<>();

        public List<License> getLicense() {
            return license;
        }

        public void setLicense(List<License> license) {
            this.license = license;
        }
    }
}
