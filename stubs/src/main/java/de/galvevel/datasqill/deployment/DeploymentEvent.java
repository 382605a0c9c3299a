/* Stand-in for the maker's library class de.galvevel.datasqill.deployment.DeploymentEvent (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.deployment;

import java.time.LocalDateTime;

/**
 * An event of a deployment instance, published over STOMP while a deployment runs and read back with
 * READ_DEPLOYMENT_INSTANCE_EVENTS. Events of element type "P" concern the whole project.
 */
public class DeploymentEvent {

    /**
     * Category of a deployment event; {@link #value()} is the label shown in the category filter.
     */
    public enum EventCategory {
        START("Start"),
        END("End"),
        END_DEPLOYMENT("End of deployment"),
        LOG("Log"),
        DURATION("Duration"),
        ELEMENT_LINK("Element link"),
        COMMAND("Command"),
        EVENT_TIME("Event time"),
        STACKTRACE("Stacktrace");

        private final String value;

        EventCategory(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    private Long deploymentInstanceId;
    private EventCategory eventCategory;
    private LocalDateTime eventTime;
    private String elementType;
    /** Id of the element, for the element link of the event template. */
    private Long elementId;
    private String elementName;
    private String message;
    private String serverStacktrace;
    private boolean failed;

    public DeploymentEvent() {
    }

    public Long getDeploymentInstanceId() {
        return deploymentInstanceId;
    }

    public void setDeploymentInstanceId(Long deploymentInstanceId) {
        this.deploymentInstanceId = deploymentInstanceId;
    }

    public EventCategory getEventCategory() {
        return eventCategory;
    }

    public void setEventCategory(EventCategory eventCategory) {
        this.eventCategory = eventCategory;
    }

    public LocalDateTime getEventTime() {
        return eventTime;
    }

    public void setEventTime(LocalDateTime eventTime) {
        this.eventTime = eventTime;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getServerStacktrace() {
        return serverStacktrace;
    }

    public void setServerStacktrace(String serverStacktrace) {
        this.serverStacktrace = serverStacktrace;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
