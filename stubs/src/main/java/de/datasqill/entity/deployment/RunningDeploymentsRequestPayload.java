/* Stand-in for the maker's library class de.datasqill.entity.deployment.RunningDeploymentsRequestPayload (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.deployment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request payload of RUNNING_DEPLOYMENTS (no fields); the answer is the list of ids of running deployment instances.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RunningDeploymentsRequestPayload {
}
