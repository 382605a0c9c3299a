/* Stand-in for the maker's library class de.galvevel.datasqill.deployment.DeployOptions (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.deployment;

import java.util.Map;

/**
 * Options of a repository deployment (e.g. "validate" -> "true"), sent in DEPLOY_REPOSITORY.
 */
public class DeployOptions {

    private Map<String, String> options;

    public DeployOptions() {
    }

    public DeployOptions(Map<String, String> options) {
        this.options = options;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }
}
