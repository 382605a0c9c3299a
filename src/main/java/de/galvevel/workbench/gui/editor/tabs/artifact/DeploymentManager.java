package de.galvevel.workbench.gui.editor.tabs.artifact;

import de.datasqill.entity.deployment.DeploymentMode;
import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.notification.NotificationTopic;
import de.datasqill.serverinterface.ServiceClient;
import de.datasqill.websocket.WebSocketNotificationClient;
import de.galvevel.datasqill.deployment.DeployProjectRequestPayload;
import de.galvevel.datasqill.deployment.DeploymentEvent;
import de.galvevel.datasqill.deployment.DeploymentInstance;
import de.galvevel.datasqill.json.JsonMapper;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.controls.dialog.deploy.DeploymentConfigDialog;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.DeploymentInstanceEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.model.TransDbTableModel;
import de.galvevel.workbench.gui.editor.tree.item.deployment.DeploymentEventListener;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectEntity;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.stereotype.Component;

/**
 * Checks WebSocket server running deployments for this client. If something is, subscribes for logs and notifies the
 * registered listeners.
 */
@Component
public class DeploymentManager {
    private static final Logger LOGGER = Logger.getLogger(DeploymentManager.class.getName());

    @Inject
    private TransDbTableModel transDbTableModel;

    @Inject
    private EditorTabs editorTabs;

    /** Is a deployment in progress? */
    private final BooleanProperty deploymentInProgressProperty = new SimpleBooleanProperty(false);

    /** Store the listeners for deployment events. */
    private final List<DeploymentEventListener> deploymentEventListeners = new ArrayList<>();

    /**
     * Notification client map. Avoid to create a client on each call. Key is the websocket server URL, value is the
     * client.
     */
    private final Map<String, WebSocketNotificationClient> notificationClientMap =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Deploy the project. Ask for target environment to deploy. Creates a new deployment instance and opens a tab to
     * see the deployment instance events.
     *
     * @param projectEntity Entity to deploy
     *
     * @return Target environment name or null, if no deployment has started.
     */
    public String onDeployProject(ProjectEntity projectEntity) {
        // INIT
        List<TransDbConnection> transDbConnections;
        try {
            transDbConnections = transDbTableModel.loadTransDbConnections();
        } catch (DatasqillException e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load transformation environments", e);
            return null;
        }
        if (transDbConnections == null) {
            return null;
        }
        // The project's connection must be a TransDbConnection. This cast runs before the try
        // block, so a mismatch is not caught by the handlers below.
        TransDbConnection projectDbConnection = (TransDbConnection) projectEntity.getDbConnection();
        DeploymentConfigDialog.Result result = DeploymentConfigDialog.show(transDbConnections, projectDbConnection,
                true);
        // A cancelled dialog or one with no target environment chosen returns null before anything
        // is sent to the server.
        if (result == null || result.getEnvironment() == null) {
            return null;
        }
        TransDbConnection targetEnvironment = result.getEnvironment();
        // The source connection comes from the chosen target. It supplies both the source ids and
        // the source REST URLs in the payload.
        TransDbConnection sourceDbConnection = transDbTableModel.getSourceDbConnection(targetEnvironment);
        DeploymentMode deploymentMode = result.getDeploymentMode();
        DeployProjectRequestPayload deployProjectRequestPayload = new DeployProjectRequestPayload();
        deployProjectRequestPayload.setDeploymentMode(deploymentMode);
        deployProjectRequestPayload.setProjectId(projectEntity.getProjectId());
        deployProjectRequestPayload.setSourceRestUrls(sourceDbConnection.getRestUrls());
        deployProjectRequestPayload.setTargetRestUrls(targetEnvironment.getRestUrls());
        deployProjectRequestPayload.setSourceTransDbId(sourceDbConnection.getId());
        deployProjectRequestPayload.setTargetTransDbId(targetEnvironment.getId());
        deployProjectRequestPayload.setSourceTransDbName(sourceDbConnection.getName());
        deployProjectRequestPayload.setTargetTransDbName(targetEnvironment.getName());

        // EXEC
        try {
            // The flag only covers sending the request and opening the tab. The finally block
            // clears it on every exit, including success, while the deployment may still be
            // running on the server.
            deploymentInProgressProperty.set(true);
            ServerResponse serverResponse = projectEntity.getDomainInstance().projects()
                    .deployProject(deployProjectRequestPayload);
            // A server-side error becomes an IllegalStateException so the dialog below can name
            // the target environment.
            if (serverResponse.hasErrorOnServerOccurred()) {
                throw new IllegalStateException("Deployment failed: " + serverResponse.getErrorMessage());
            }

            // POST_DEPLOYMENT
            Long deploymentInstanceId = serverResponse.getPayload(Long.class);

            // Prepare tab
            DeploymentInstance deploymentInstance = new DeploymentInstance();
            deploymentInstance.setDeploymentInstanceId(deploymentInstanceId);
            deploymentInstance.setProjectId(projectEntity.getProjectId());
            deploymentInstance.setProjectName(projectEntity.getName());
            // The local copy starts as RUNNING; later progress arrives through deployment events.
            deploymentInstance.setStatus(DeploymentInstance.Status.RUNNING);
            deploymentInstance.setTargetTransDatabaseId(targetEnvironment.getId());
            deploymentInstance.setSourceTransDatabaseId(sourceDbConnection.getId());
            DeploymentInstanceEntity deploymentInstanceEntity = new DeploymentInstanceEntity(deploymentInstance,
                    projectDbConnection, projectEntity.getDomainInstance());
            deploymentInstanceEntity.setProjectEntity(projectEntity);
            deploymentInstanceEntity.setDbConnection(projectDbConnection);

            // Failures inside this call are only logged there, so a missing subscription never
            // aborts a deployment that the server has already accepted.
            subscribeToDeploymentStatus(targetEnvironment);

            editorTabs.addDeploymentInstanceEventsTab(deploymentInstanceEntity, projectDbConnection, v -> {
            });
            return targetEnvironment.getName();

        } catch (IllegalStateException ex) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Deploy project", targetEnvironment.getName(), ex);
            return null;

        } catch (DatasqillException ex) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Deploy project", ex);
            return null;

        } catch (Exception ex) {
            // Unexpected errors are only logged, with no dialog, and null is returned even if the
            // server had already accepted the request.
            LOGGER.log(Level.SEVERE, "Error during deployment. Check for details deployment instance event logs " +
                    "in gui.", ex);
            return null;

        } finally {
            // Deployment finished
            deploymentInProgressProperty.set(false);
        }
    }

    /**
     * @return Property showing if a deployment is in progress.
     */
    public BooleanProperty deploymentInProgressProperty() {
        return (deploymentInProgressProperty);
    }

    /**
     * This method registers the given event listener for deployment instance events and stores it in the internal
     * collection of deployment event listeners.
     *
     * @param deploymentEventListener The event listener for deployment instance events. Must not
     *                                be null.
     */
    public void addDeploymentInstanceEventListener(DeploymentEventListener deploymentEventListener) {
        // The same listener can be added twice and is then notified twice per event.
        deploymentEventListeners.add(deploymentEventListener);
    }

    /**
     * This method removes the given event listener from the internal collection of deployment event listeners to stop
     * receiving notifications for deployment instance events. It takes the event listener object as a parameter and does
     * not return any value.
     *
     * @param deploymentEventListener The event listener to be removed. Must not be {@code null}.
     */
    public void removeDeploymentInstanceEventListener(DeploymentEventListener deploymentEventListener) {
        // Only the first matching registration is removed.
        deploymentEventListeners.remove(deploymentEventListener);
    }

    /**
     * Subscribe the client application for deployment log of the given deployment instance ID. Adds a frame listener and
     * publishes to every registered {@link DeploymentEventListener}.
     *
     * @param serviceClient        Service client to get WebSocket URL for
     * @param deploymentInstanceId The ID of the deployment instance
     */
    public void subscribeToDeploymentLog(ServiceClient serviceClient, String token, Long deploymentInstanceId) {

        // For deployment instance 42 this is the log topic name followed by "/42".
        final String destination =
                "%s/%d".formatted(NotificationTopic.DEPLOYMENT_LOG_CLIENT.getTopicName(), deploymentInstanceId);

        String webSocketUrl = serviceClient.getWebSocketUrl();
        if (webSocketUrl == null) {
            LOGGER.warning("No effective REST URL for websocket subscription.");
            return;
        }
        // One client per WebSocket URL is shared by the status and log subscriptions.
        // computeIfAbsent on the synchronized map creates it at most once per URL.
        WebSocketNotificationClient webSocketClient = notificationClientMap.computeIfAbsent(
                webSocketUrl, k -> new WebSocketNotificationClient(webSocketUrl));
        webSocketClient.subscribeToServerStatus();

        // Register to deployment log, if not done yet
        if (!webSocketClient.isSubscribed(destination)) {
            LOGGER.info("Subscribing to " + destination);
            webSocketClient.subscribe(destination, new StompFrameHandler() {
                @NonNull
                @Override
                public Type getPayloadType(@Nullable StompHeaders headers) {
                    return String.class;
                }

                @Override
                public void handleFrame(@NonNull StompHeaders headers, Object payload) {
                    LOGGER.fine("Received deployment message: " + payload);
                    // The cast holds because getPayloadType declares String.
                    String message = (String) payload;
                    try {
                        // Each frame holds one JSON DeploymentEvent, passed to listeners in
                        // registration order. A frame that cannot be parsed is dropped with a
                        // warning and no listener is called.
                        DeploymentEvent deploymentEvent = JsonMapper.fromJson(message, DeploymentEvent.class);
                        for (DeploymentEventListener deploymentEventListener : deploymentEventListeners) {
                            deploymentEventListener.eventOccurred(deploymentEvent);
                        }
                    } catch (IOException e) {
                        LOGGER.warning("Cannot parse deployment message: " + message);
                    }
                }
            });
        }
    }

    /**
     * Subscribe on the status topic for the running deployments and subscribe logs for the deployments, when starting.
     *
     * @param transDbConnection Transformation database connection to subscribe on
     */
    public void subscribeToDeploymentStatus(TransDbConnection transDbConnection) {
        try {
            ServiceClient serviceClient = transDbConnection.requireServiceClient();
            String token = transDbConnection.getToken();

            // If the service cannot be reached, the outer catch logs it and no subscription is
            // made.
            serviceClient.testServiceAlive(token);

            String destination = NotificationTopic.DEPLOYMENT_STATUS.getTopicName();

            String webSocketUrl = serviceClient.getWebSocketUrl();
            if (webSocketUrl == null) {
                LOGGER.warning("No effective REST URL for websocket subscription.");
                return;
            }
            WebSocketNotificationClient webSocketNotificationClient = notificationClientMap.computeIfAbsent(
                    webSocketUrl, k -> new WebSocketNotificationClient(webSocketUrl));
            webSocketNotificationClient.subscribeToServerStatus();

            // Register to deployment status, if not done yet
            if (!webSocketNotificationClient.isSubscribed(destination)) {
                LOGGER.info("Subscribing to " + destination);
                webSocketNotificationClient.subscribe(destination, new StompFrameHandler() {
                    @NonNull
                    @Override
                    public Type getPayloadType(@Nullable StompHeaders headers) {
                        return String.class;
                    }

                    @Override
                    public void handleFrame(@NonNull StompHeaders headers, Object payload) {
                        LOGGER.fine("Received deployment message: " + payload);
                        String message = (String) payload;
                        // The status message body must be the deployment instance id as decimal
                        // text, e.g. "42". That id's log topic is then subscribed.
                        subscribeToDeploymentLog(serviceClient, token, Long.parseLong(message));
                    }
                });
            }
        } catch (Exception e) {
            LOGGER.warning("Could not subscribe to deployment status: " + e);
        }
    }

    /**
     * Query the server for running deployments and register to deployment log stream for each running deployment.
     *
     * @param domainInstance    Domain instance to query the running deployments
     * @param transDbConnection Transformation database connection of the deployment target environment.
     */
    public void checkRunningDeployments(DomainInstance domainInstance, TransDbConnection transDbConnection) {
        try {

            if ((domainInstance == null) || !domainInstance.isOpen() || (transDbConnection == null)) {
                return; // Nothing to check without an open domain instance and a connection
            }

            ServiceClient serviceClient = transDbConnection.requireServiceClient();
            String token = transDbConnection.getToken();

            boolean cached = false;
            List<Long> runningIds = domainInstance.projects().listRunningDeploymentIds(cached);

            // With no running deployments there is nothing to subscribe.
            if ((runningIds == null) || runningIds.isEmpty()) {
                return;
            }

            // If there are running deployments, track them
            for (Long id : runningIds) {
                // Each id is guarded on its own, so one failed subscription does not skip the
                // remaining ones.
                try {
                    subscribeToDeploymentLog(serviceClient, token, id);
                } catch (Exception e) {
                    LOGGER.warning("Could not subscribe to running deployment id=" + id + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            LOGGER.warning("Error while registering client on deployment server: " + e.getMessage());
        }
    }
}
