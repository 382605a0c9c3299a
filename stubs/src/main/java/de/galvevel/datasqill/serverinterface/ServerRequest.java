/* Stand-in for the maker's library class de.galvevel.datasqill.serverinterface.ServerRequest (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.serverinterface;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import de.datasqill.entity.deployment.ReadDeploymentInstancesRequestPayload;
import de.datasqill.entity.deployment.RunningDeploymentsRequestPayload;
import de.galvevel.datasqill.deployment.DeployProjectRequestPayload;
import de.galvevel.datasqill.deployment.ReadDIsByProjectRequestPayload;
import de.galvevel.datasqill.entity.project.ReadProjectElementsByProjectIdRequestPayload;
import de.galvevel.datasqill.entity.project.ReadProjectRequestPayload;
import de.galvevel.datasqill.entity.project.SaveProjectRequestPayload;
import de.galvevel.datasqill.json.JsonMapper;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * Request envelope of the datasqill server protocol: a command with its payload.
 * <p>
 * Wire format: the JSON object that {@link JsonMapper#objectMapper()} writes from and reads into this class,
 * <pre>
 * { "requestId": "&lt;random UUID&gt;", "command": "&lt;wire name of the ServerCommand&gt;", "payload": &lt;JSON or null&gt; }
 * </pre>
 * {@code payload} is the Jackson form of the request payload object given to the constructor (e.g.
 * {@code {"includeDeleted": false}} for a ReadTreeRequestPayload), or {@code null} for commands without one
 * (SERVER_VERSION, SERVER_INFO). A client POSTs this JSON to the server (see
 * {@code de.datasqill.serverinterface.ServiceClient}); the server reads it with
 * {@code JsonMapper.objectMapper().readValue(body, ServerRequest.class)}, picks the command with
 * {@code ServerCommand.fromCommand(getCommand())}, decodes the payload with {@link #getPayload(Class)} and echoes
 * {@link #getRequestId()} in its {@link ServerResponse}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ServerRequest {

    /** The command of the payload classes that are sent without naming a command. */
    private static final Map<Class<?>, ServerCommand> COMMAND_BY_PAYLOAD = Map.of(
            SaveProjectRequestPayload.class, ServerCommand.SAVE_PROJECT,
            ReadProjectRequestPayload.class, ServerCommand.READ_PROJECT,
            ReadProjectElementsByProjectIdRequestPayload.class, ServerCommand.READ_PROJECT_ELEMENTS_BY_PROJECT_ID,
            DeployProjectRequestPayload.class, ServerCommand.DEPLOY_PROJECT,
            RunningDeploymentsRequestPayload.class, ServerCommand.RUNNING_DEPLOYMENTS,
            ReadDeploymentInstancesRequestPayload.class, ServerCommand.READ_DEPLOYMENT_INSTANCES,
            ReadDIsByProjectRequestPayload.class, ServerCommand.READ_DEPLOYMENT_INSTANCES_BY_PROJECT);

    private String requestId;

    private String command;

    private JsonNode payload;

    /** For JSON. */
    private ServerRequest() {
    }

    /**
     * @param command the command
     * @param payload the request payload, converted to JSON here; may be {@code null}
     */
    public ServerRequest(ServerCommand command, Object payload) {
        this.requestId = UUID.randomUUID().toString();
        this.command = command.getCommand();
        this.payload = payload == null ? null : JsonMapper.objectMapper().valueToTree(payload);
    }

    /**
     * A request whose command follows from the class of the payload (the project and deployment payloads).
     *
     * @param payload the request payload
     * @throws IllegalArgumentException if no command belongs to the payload class
     */
    public ServerRequest(Object payload) {
        this(commandOf(payload), payload);
    }

    private static ServerCommand commandOf(Object payload) {
        ServerCommand command = payload == null ? null : COMMAND_BY_PAYLOAD.get(payload.getClass());
        if (command == null) {
            throw new IllegalArgumentException("No server command for payload " + payload);
        }
        return command;
    }

    /**
     * @return the wire name of the command
     */
    public String getCommand() {
        return command;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Decodes the payload.
     *
     * @param type the payload class
     * @return the payload, or {@code null} if the request has none
     * @throws IOException if the payload does not fit the class
     */
    public <T> T getPayload(Class<T> type) throws IOException {
        if (payload == null || payload.isNull()) {
            return null;
        }
        return JsonMapper.objectMapper().treeToValue(payload, type);
    }
}
