/* Stand-in for the maker's library class de.galvevel.datasqill.serverinterface.ServerResponse (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.serverinterface;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.datasqill.errorhandling.DatasqillError;
import de.galvevel.datasqill.json.JsonMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Response envelope of the datasqill server protocol: the payload of the answer, or what went wrong.
 * <p>
 * Wire format: the JSON object that {@link JsonMapper#objectMapper()} writes from and reads into this class,
 * <pre>
 * { "requestId": "&lt;requestId of the request&gt;",
 *   "payload": &lt;JSON or null&gt;,
 *   "error": null | { "errorCode": &lt;integer or null&gt;, "errorMessage": "...", "stackTraceAsString": "..." },
 *   "datasqillError": null | &lt;DatasqillError as JSON, e.g. {"datasqillErrorID": "ERR_OBJECT_NOT_FOUND", ...}&gt;,
 *   "debugData": null | { "stdOut": "...", "stdError": "...", "log": "..." } }
 * </pre>
 * The server answers every request it processed with HTTP 200 and this body, built with
 * {@link #ServerResponse(String, Object)} (the payload object is converted to JSON there; e.g. a
 * {@code Map<Long, ElementIcon>} or a response payload class) and, where needed, {@link #setError(Error)},
 * {@link #setDatasqillError(DatasqillError)} and {@link #setDebugData(Map)} (keys: {@link ChannelType} names).
 * <ul>
 * <li>{@code error}: a functional failure that still comes back as an answer (invalid SQL in VALIDATE, a failed
 * SHEET_VALIDATION); a payload may come with it.</li>
 * <li>{@code datasqillError}: the request failed (not found, illegal payload, lock not held ...); the
 * ServiceClient throws it as a DatasqillException.</li>
 * </ul>
 * Callers decode the payload with {@link #getPayload(Class)} or {@link #getPayload(TypeReference)}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ServerResponse {

    private String requestId;

    private JsonNode payload;

    private Error error;

    private DatasqillError datasqillError;

    private Map<String, String> debugData;

    /** An empty response. */
    public ServerResponse() {
    }

    /**
     * @param requestId the id of the answered request
     * @param payload the response payload, converted to JSON here; may be {@code null}
     * @throws IOException if the payload cannot be written as JSON
     */
    public ServerResponse(String requestId, Object payload) throws IOException {
        this.requestId = requestId;
        if (payload != null) {
            ObjectMapper mapper = JsonMapper.objectMapper();
            this.payload = mapper.readTree(mapper.writeValueAsBytes(payload));
        }
    }

    /**
     * @return the payload as JSON tree, or {@code null} if the response has none
     */
    public JsonNode getPayload() {
        return payload == null || payload.isNull() ? null : payload;
    }

    /**
     * Decodes the payload.
     *
     * @param type the payload class
     * @return the payload, or {@code null} if the response has none
     * @throws IOException if the payload does not fit the class
     */
    public <T> T getPayload(Class<T> type) throws IOException {
        JsonNode node = getPayload();
        return node == null ? null : JsonMapper.objectMapper().treeToValue(node, type);
    }

    /**
     * Decodes the payload into a generic type (e.g. a list of entities).
     *
     * @param type the payload type
     * @return the payload, or {@code null} if the response has none
     * @throws IOException if the payload does not fit the type
     */
    public <T> T getPayload(TypeReference<T> type) throws IOException {
        JsonNode node = getPayload();
        return node == null ? null : JsonMapper.objectMapper().readerFor(type).readValue(node);
    }

    /**
     * Decodes a map payload (JSON object keys are the map keys).
     *
     * @see #getPayload(TypeReference)
     */
    public <T> T getMapPayload(TypeReference<T> type) throws IOException {
        return getPayload(type);
    }

    /**
     * Decodes a set payload (JSON array).
     *
     * @see #getPayload(TypeReference)
     */
    public <T> T getSetPayload(TypeReference<T> type) throws IOException {
        return getPayload(type);
    }

    /**
     * @return true if the response carries an {@link #getError() error} or a {@link #getDatasqillError() datasqill error}
     */
    public boolean hasErrorOnServerOccurred() {
        return error != null || datasqillError != null;
    }

    /**
     * @return the message of the error, else of the datasqill error, else {@code null}
     */
    public String getErrorMessage() {
        if (error != null) {
            return error.getErrorMessage();
        }
        if (datasqillError != null) {
            return datasqillError.getErrorMessage() != null ? datasqillError.getErrorMessage() : datasqillError.getMessage();
        }
        return null;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public DatasqillError getDatasqillError() {
        return datasqillError;
    }

    public void setDatasqillError(DatasqillError datasqillError) {
        this.datasqillError = datasqillError;
    }

    /**
     * @return the output of a validation per channel ({@link ChannelType} name to text), or {@code null}
     */
    public Map<String, String> getDebugData() {
        return debugData;
    }

    public void setDebugData(Map<String, String> debugData) {
        this.debugData = debugData;
    }

    /**
     * A functional error reported by the server together with its answer.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
            isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static class Error {

        private Integer errorCode;

        private String errorMessage;

        private String stackTraceAsString;

        /** The exception behind the error, on the side that made it; not sent. */
        @JsonIgnore
        private Throwable exception;

        /** For JSON. */
        private Error() {
        }

        /**
         * @param errorCode a code of the error (e.g. the SQL error code), may be {@code null}
         * @param errorMessage the message
         * @param exception the exception behind the error, may be {@code null}; its stack trace is sent
         */
        public Error(Integer errorCode, String errorMessage, Throwable exception) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.exception = exception;
            if (exception != null) {
                StringWriter stackTrace = new StringWriter();
                exception.printStackTrace(new PrintWriter(stackTrace));
                this.stackTraceAsString = stackTrace.toString();
            }
        }

        public Integer getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getStackTraceAsString() {
            return stackTraceAsString;
        }

        public Throwable getException() {
            return exception;
        }

        @Override
        public String toString() {
            return "Error " + (errorCode != null ? errorCode + " " : "") + errorMessage;
        }
    }
}
