/* Stand-in for the maker's library class de.datasqill.entity.deployment.ReadDeploymentInstancesRequestPayload (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.deployment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request payload of READ_DEPLOYMENT_INSTANCES (no fields).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReadDeploymentInstancesRequestPayload {
}
