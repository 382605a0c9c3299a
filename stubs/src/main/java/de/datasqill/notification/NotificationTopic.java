/* Stand-in for the maker's library class de.datasqill.notification.NotificationTopic (not served by any registry): written from its callers in this project. */
package de.datasqill.notification;

/**
 * STOMP destinations of the datasqill server's notifications.
 */
public enum NotificationTopic {
    /** Carries the id of a deployment instance when the deployment starts. */
    DEPLOYMENT_STATUS("/topic/deployment/status"),
    /** Prefix of the per-deployment log topic ({@code <topic>/<deploymentInstanceId>}); carries DeploymentEvent JSON. */
    DEPLOYMENT_LOG_CLIENT("/topic/deployment/log"),
    /** Heartbeat of the server. */
    SERVER_STATUS("/topic/server/status");

    private final String topicName;

    NotificationTopic(String topicName) {
        this.topicName = topicName;
    }

    public String getTopicName() {
        return topicName;
    }
}
