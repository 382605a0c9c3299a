/* Stand-in for the maker's library class de.datasqill.security.token.Token (not served by any registry): written from its callers in this project. */
package de.datasqill.security.token;

import com.fasterxml.jackson.databind.JsonNode;

import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.security.jwt.DsJWTPayload;
import de.galvevel.datasqill.json.JsonMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.logging.Logger;

/**
 * Fetches a JWT from the token endpoint of the Auth server and keeps it until it expires.
 * <p>
 * Request: HTTP POST to the token URL, {@code Content-Type: application/x-www-form-urlencoded},
 * {@code grant_type=client_credentials&username=<OS user>&system=<Windows domain or host name>}.
 * Answer: HTTP 200 with {@code {"access_token": "<JWT>", "token_type": "Bearer", "expires_in": <seconds>}};
 * any other status (e.g. 401 for an unknown user) fails. The token is renewed when its {@code exp} claim
 * (else {@code expires_in}) is less than 30 seconds away, or when asked to.
 */
public class Token {

    private static final Logger LOGGER = Logger.getLogger(Token.class.getName());

    private static final String LAYER = "auth token service";

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

    private static final long RENEW_BEFORE_SECONDS = 30;

    /** Made on first use, so that the SSL settings of the start-up apply. */
    private static HttpClient httpClient;

    private final URI tokenUri;

    private String jwt;

    /** When the token expires, {@code null} if unknown. */
    private Instant expiresAt;

    /**
     * @param tokenUrl the URL of the token endpoint
     * @throws DatasqillException if the URL is missing or malformed
     */
    public Token(String tokenUrl) throws DatasqillException {
        if (tokenUrl == null || tokenUrl.isBlank()) {
            throw new DatasqillException(DatasqillErrorID.ERR_MISSING_AUTH_SERVER_URL, LAYER, "token URL", "Token");
        }
        try {
            this.tokenUri = new URI(tokenUrl.trim());
        } catch (URISyntaxException e) {
            throw new DatasqillException(DatasqillErrorID.ERR_MISSING_AUTH_SERVER_URL, LAYER, "token URL", "Token", e);
        }
        if (!"http".equalsIgnoreCase(tokenUri.getScheme()) && !"https".equalsIgnoreCase(tokenUri.getScheme())) {
            throw new DatasqillException(DatasqillErrorID.ERR_MISSING_AUTH_SERVER_URL, LAYER, "token URL", "Token",
                    "Not an http(s) URL: " + tokenUrl, null);
        }
    }

    /**
     * @return the current JWT, fetched if there is none or it expires
     * @throws DatasqillException if the token cannot be fetched
     */
    public String getToken() throws DatasqillException {
        return getToken(false);
    }

    /**
     * @param force true to fetch a new token in any case
     * @return the current JWT
     * @throws DatasqillException if the token cannot be fetched
     */
    public synchronized String getToken(boolean force) throws DatasqillException {
        if (force || jwt == null
                || (expiresAt != null && Instant.now().isAfter(expiresAt.minusSeconds(RENEW_BEFORE_SECONDS)))) {
            fetch();
        }
        return jwt;
    }

    /**
     * @return the claims of the current JWT
     * @throws DatasqillException if the token cannot be fetched or decoded
     */
    public DsJWTPayload get() throws DatasqillException {
        try {
            return JsonMapper.objectMapper().readValue(claims(getToken(false)), DsJWTPayload.class);
        } catch (IOException | IllegalArgumentException e) {
            throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_JSON_PROCESSING, LAYER,
                    "decode token", "Token.get", e));
        }
    }

    private void fetch() throws DatasqillException {
        String form = "grant_type=client_credentials"
                + "&username=" + URLEncoder.encode(System.getProperty("user.name", ""), StandardCharsets.UTF_8)
                + "&system=" + URLEncoder.encode(systemName(), StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(tokenUri)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response;
        try {
            response = httpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new DatasqillException(DatasqillErrorID.ERR_HTTP_CONNECTION_FAILED, LAYER, "fetch token",
                    "Token.fetch", "No token from " + tokenUri, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DatasqillException(DatasqillErrorID.ERR_HTTP_CONNECTION_FAILED, LAYER, "fetch token",
                    "Token.fetch", "Interrupted while waiting for " + tokenUri, e);
        }
        if (response.statusCode() != 200) {
            throw new DatasqillException(DatasqillErrorID.ERR_HTTP_CONNECTION_FAILED, LAYER, "fetch token",
                    "Token.fetch", "HTTP " + response.statusCode() + " from " + tokenUri + ": " + response.body(), null);
        }
        try {
            JsonNode answer = JsonMapper.objectMapper().readTree(response.body());
            String accessToken = answer.path("access_token").asText(null);
            if (accessToken == null) {
                throw new IOException("The answer has no access_token");
            }
            JsonNode exp = JsonMapper.objectMapper().readTree(claims(accessToken)).get("exp");
            Instant expiry = null;
            if (exp != null && exp.canConvertToLong()) {
                expiry = Instant.ofEpochSecond(exp.asLong());
            } else if (answer.hasNonNull("expires_in")) {
                expiry = Instant.now().plusSeconds(answer.get("expires_in").asLong());
            }
            jwt = accessToken;
            expiresAt = expiry;
            LOGGER.fine("Fetched a token from " + tokenUri + (expiry != null ? ", valid until " + expiry : ""));
        } catch (IOException | IllegalArgumentException e) {
            throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_JSON_PROCESSING, LAYER,
                    "fetch token", "Token.fetch", e));
        }
    }

    /** The JSON of the claims (the middle part) of a JWT. */
    private static byte[] claims(String jwt) throws IOException {
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            throw new IOException("Not a JWT");
        }
        return Base64.getUrlDecoder().decode(parts[1]);
    }

    /** The Windows domain, else the host name. */
    private static String systemName() {
        String domain = System.getenv("USERDOMAIN");
        if (domain != null && !domain.isBlank()) {
            return domain;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    private static synchronized HttpClient httpClient() {
        if (httpClient == null) {
            httpClient = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(CONNECT_TIMEOUT)
                    .build();
        }
        return httpClient;
    }
}
