/* Stand-in for the maker's library class de.galvevel.datasqill.deployment.ReadDeploymentInstanceEventsRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.deployment;

/**
 * Request payload of READ_DEPLOYMENT_INSTANCE_EVENTS.
 */
public class ReadDeploymentInstanceEventsRequestPayload {

    private Long deploymentInstanceId;

    public ReadDeploymentInstanceEventsRequestPayload() {
    }

    public ReadDeploymentInstanceEventsRequestPayload(Long deploymentInstanceId) {
        this.deploymentInstanceId = deploymentInstanceId;
    }

    public Long getDeploymentInstanceId() {
        return deploymentInstanceId;
    }

    public void setDeploymentInstanceId(Long deploymentInstanceId) {
        this.deploymentInstanceId = deploymentInstanceId;
    }
}
