/* Stand-in for the maker's library class de.datasqill.entity.deployment.DeploymentMode (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.deployment;

/**
 * How a project deployment runs. Travels by name in DeployProjectRequestPayload.
 */
public enum DeploymentMode {
    DRY_RUN,
    NORMAL_RUN,
    FORCE_RUN
}
