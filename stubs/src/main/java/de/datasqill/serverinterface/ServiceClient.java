/* Stand-in for the maker's library class de.datasqill.serverinterface.ServiceClient (not served by any registry): written from its callers in this project. */
package de.datasqill.serverinterface;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import de.datasqill.entity.util.Version;
import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.security.client.TokenProvider;
import de.datasqill.security.client.WebClientDiscovery;
import de.galvevel.datasqill.entity.serverinfo.ServerInfoResponsePayload;
import de.galvevel.datasqill.json.JsonMapper;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client of one datasqill server (or of the control endpoint of the Auth server).
 * <p>
 * Transport: each request is an HTTP POST of the {@link ServerRequest} JSON to the configured URL exactly as given
 * (headers {@code Content-Type: application/json}, {@code Accept: application/json},
 * {@code Authorization: Bearer <token>} when a token is known, {@code X-Datasqill-Layer: <layer>}); the answer is
 * HTTP 200 with a {@link ServerResponse} JSON. The URLs are tried in order, starting with the one that answered
 * last; the client moves on to the next one only when a connection cannot be made. When no URL answers,
 * {@link #execute} throws {@link DatasqillErrorID#ERR_HTTP_CONNECTION_FAILED}; so it does on another HTTP status or
 * an I/O failure after the request was sent. A response that carries a datasqill error is thrown as
 * DatasqillException with that error; a response with only an error (functional failure) is returned.
 * <p>
 * A {@code null} token is replaced by the token of the program's {@link TokenProvider} bean (see
 * {@link WebClientDiscovery#tokenProvider()}).
 * <p>
 * Negotiation: SERVER_VERSION answers {@code {"version": "<dotted version>", "acceptsTransDbJwt": <boolean>}},
 * SERVER_INFO answers a {@link ServerInfoResponsePayload} that lists every implemented command by its wire name.
 * Both answers are cached until {@link #resetServerVersions()} or until another URL answers.
 * The STOMP endpoint of the server is the sibling path {@code ws} of the answering URL (see {@link #getWebSocketUrl()}).
 */
public class ServiceClient {

    private static final Logger LOGGER = Logger.getLogger(ServiceClient.class.getName());

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

    /** Made on first use, so that the SSL settings of the start-up apply. */
    private static HttpClient httpClient;

    /** The layer named in errors (e.g. "gui", "auth control service"). */
    protected final String layer;

    private final List<String> urls;

    /** The URL that answered last, or {@code null}. */
    private String effectiveUrl;

    private Version serverVersion;

    private boolean acceptsTransDbJwt;

    private ServerInfoResponsePayload serverInfo;

    /**
     * @param urls the URLs of the server, in the order they are tried
     * @param layer the layer named in errors
     */
    public ServiceClient(List<String> urls, String layer) {
        this.urls = List.copyOf(urls);
        this.layer = layer;
    }

    /**
     * Sends a request to the server.
     *
     * @param serverRequest the request
     * @param token the JWT, or {@code null} for the token of the TokenProvider
     * @return the answer of the server
     * @throws DatasqillException if no URL answers, the answer is not readable or carries a datasqill error
     */
    public ServerResponse execute(ServerRequest serverRequest, String token) throws DatasqillException {
        return send(serverRequest, token);
    }

    /**
     * Asks the server for its version (always a new request, so it also tells whether the server is up).
     *
     * @param token the JWT, may be {@code null}
     * @return the version of the server
     * @throws DatasqillException if the server cannot be reached or gives no version
     */
    public Version getServerVersion(String token) throws DatasqillException {
        ServerResponse response = send(new ServerRequest(ServerCommand.SERVER_VERSION, null), token);
        JsonNode payload = response.getPayload();
        if (payload == null || !payload.hasNonNull("version")) {
            throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_JSON_PROCESSING, layer,
                    "server version", "ServiceClient.getServerVersion", "The SERVER_VERSION answer has no version"));
        }
        Version version = new Version(payload.get("version").asText());
        synchronized (this) {
            serverVersion = version;
            acceptsTransDbJwt = payload.path("acceptsTransDbJwt").asBoolean(false);
        }
        return version;
    }

    /**
     * Asks the server for its version unless it is known.
     *
     * @throws DatasqillException if the server cannot be reached
     */
    public void loadServerVersion(String token) throws DatasqillException {
        if (cachedServerVersion() == null) {
            getServerVersion(token);
        }
    }

    /**
     * Asks the server for the commands it implements unless they are known.
     *
     * @throws DatasqillException if the server cannot be reached or the answer is not readable
     */
    public void loadServerInfo(String token) throws DatasqillException {
        if (cachedServerInfo() != null) {
            return;
        }
        ServerResponse response = send(new ServerRequest(ServerCommand.SERVER_INFO, null), token);
        try {
            ServerInfoResponsePayload info = response.getPayload(ServerInfoResponsePayload.class);
            synchronized (this) {
                serverInfo = info;
            }
        } catch (IOException e) {
            throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_JSON_PROCESSING, layer,
                    "server info", "ServiceClient.loadServerInfo", e));
        }
    }

    /**
     * @return the commands the server implements (loaded if not known), or {@code null} if the server sent none
     * @throws DatasqillException if the server cannot be reached
     */
    public ServerInfoResponsePayload getServerInfo(String token) throws DatasqillException {
        loadServerInfo(token);
        return cachedServerInfo();
    }

    /**
     * Tells whether the server implements the current version of a command.
     *
     * @param command the wire name of the command
     * @return true if the server lists the command
     * @throws DatasqillException if the server cannot be reached
     */
    public boolean serviceIsActual(String command, String token) throws DatasqillException {
        loadServerVersion(token);
        ServerInfoResponsePayload info = getServerInfo(token);
        return info != null && info.hasService(command);
    }

    /**
     * @return whether the server accepts the JWT the workbench makes for a transformation environment
     *         (as of the last version answer)
     */
    public synchronized boolean acceptsTransDbJwt() {
        return acceptsTransDbJwt;
    }

    /**
     * Checks that the server answers.
     *
     * @throws DatasqillException if it does not
     */
    public void testServiceAlive(String token) throws DatasqillException {
        getServerVersion(token);
    }

    /**
     * @return the STOMP websocket URL of the server: the URL that answered last with ws/wss for http/https and
     *         its last path segment replaced by {@code ws} (e.g. {@code http://host:8080/datasqill/service} gives
     *         {@code ws://host:8080/datasqill/ws}); {@code null} if no URL answered yet
     */
    public String getWebSocketUrl() {
        String url;
        synchronized (this) {
            url = effectiveUrl;
        }
        if (url == null) {
            return null;
        }
        URI uri = URI.create(url);
        String scheme = "https".equalsIgnoreCase(uri.getScheme()) ? "wss" : "ws";
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String context = path.substring(0, path.lastIndexOf('/') + 1);
        if (!context.startsWith("/")) {
            context = "/" + context;
        }
        return scheme + "://" + uri.getRawAuthority() + context + "ws";
    }

    /**
     * Forgets the negotiated version and commands and the URL that answered.
     */
    public synchronized void resetServerVersions() {
        serverVersion = null;
        acceptsTransDbJwt = false;
        serverInfo = null;
        effectiveUrl = null;
    }

    private synchronized Version cachedServerVersion() {
        return serverVersion;
    }

    private synchronized ServerInfoResponsePayload cachedServerInfo() {
        return serverInfo;
    }

    private ServerResponse send(ServerRequest serverRequest, String token) throws DatasqillException {
        String logical = "request " + serverRequest.getCommand();
        String body;
        try {
            body = JsonMapper.objectMapper().writeValueAsString(serverRequest);
        } catch (JsonProcessingException e) {
            throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_JSON_PROCESSING, layer, logical,
                    "ServiceClient.execute", e));
        }
        String bearer = token != null ? token : providedToken();

        Exception lastFailure = null;
        for (String url : candidateUrls()) {
            HttpResponse<String> httpResponse;
            try {
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                        .header("Content-Type", "application/json")
                        .header("Accept", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
                if (layer != null) {
                    request.header("X-Datasqill-Layer", layer);
                }
                if (bearer != null) {
                    request.header("Authorization", "Bearer " + bearer);
                }
                httpResponse = httpClient().send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            } catch (ConnectException | HttpConnectTimeoutException | IllegalArgumentException e) {
                LOGGER.fine("No connection to " + url + ": " + e);
                lastFailure = e;
                continue;
            } catch (IOException e) {
                throw new DatasqillException(DatasqillErrorID.ERR_HTTP_CONNECTION_FAILED, layer, logical,
                        "ServiceClient.execute", "Request to " + url + " failed", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new DatasqillException(DatasqillErrorID.ERR_HTTP_CONNECTION_FAILED, layer, logical,
                        "ServiceClient.execute", "Interrupted while waiting for " + url, e);
            }
            useUrl(url);
            return readResponse(url, httpResponse, logical);
        }
        throw new DatasqillException(DatasqillErrorID.ERR_HTTP_CONNECTION_FAILED, layer, logical,
                "ServiceClient.execute", "No server answered at " + urls, lastFailure);
    }

    private ServerResponse readResponse(String url, HttpResponse<String> httpResponse, String logical)
            throws DatasqillException {
        if (httpResponse.statusCode() / 100 != 2) {
            throw new DatasqillException(DatasqillErrorID.ERR_HTTP_CONNECTION_FAILED, layer, logical,
                    "ServiceClient.execute", "HTTP " + httpResponse.statusCode() + " from " + url + ": "
                            + httpResponse.body(), null);
        }
        ServerResponse response;
        try {
            response = JsonMapper.objectMapper().readValue(httpResponse.body(), ServerResponse.class);
        } catch (JsonProcessingException e) {
            throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_JSON_PROCESSING, layer, logical,
                    "ServiceClient.execute", e));
        }
        if (response.getDatasqillError() != null) {
            throw new DatasqillException(response.getDatasqillError());
        }
        return response;
    }

    /** The URLs in the order to try: the one that answered last first. */
    private synchronized List<String> candidateUrls() {
        List<String> candidates = new ArrayList<>(urls);
        if (effectiveUrl != null && candidates.remove(effectiveUrl)) {
            candidates.addFirst(effectiveUrl);
        }
        return candidates;
    }

    /** Notes the URL that answered; the negotiated data of another URL is dropped. */
    private synchronized void useUrl(String url) {
        if (!url.equals(effectiveUrl)) {
            if (effectiveUrl != null) {
                LOGGER.info("Server " + effectiveUrl + " not reachable, using " + url);
            }
            serverVersion = null;
            acceptsTransDbJwt = false;
            serverInfo = null;
            effectiveUrl = url;
        }
    }

    private static String providedToken() {
        TokenProvider tokenProvider = WebClientDiscovery.tokenProvider();
        if (tokenProvider == null) {
            return null;
        }
        try {
            return tokenProvider.getToken();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "No token from the token provider; sending the request without one", e);
            return null;
        }
    }

    private static synchronized HttpClient httpClient() {
        if (httpClient == null) {
            httpClient = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(CONNECT_TIMEOUT)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
        }
        return httpClient;
    }
}
