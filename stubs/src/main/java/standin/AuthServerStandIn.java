/* Stand-in of the datasqill auth server (a sign-in service; not rebuilt): issues the JWT of the OS user and keeps the
   domains, environments and permissions that the program puts, in memory. */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.datasqill.entity.domain.Domain;
import de.datasqill.entity.domain.Domains;
import de.datasqill.entity.environment.Environments;
import de.datasqill.entity.environment.TransformationEnvironment;
import de.datasqill.entity.permission.Permissions;
import de.datasqill.entity.permission.Role;
import de.datasqill.entity.permission.Role2UserRight;
import de.datasqill.entity.permission.User;
import de.datasqill.entity.permission.User2Role;
import de.datasqill.entity.permission.User2UserRight;
import de.datasqill.entity.permission.UserLogin;
import de.datasqill.entity.permission.UserRight;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.auth.AuthControlRequestPayload;
import de.galvevel.datasqill.entity.auth.AuthControlResponsePayload;
import de.galvevel.datasqill.entity.lock.LockResourceType;
import de.galvevel.datasqill.json.JsonMapper;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;

/**
 * The auth server stand-in on HTTP (localhost): {@code POST /token} (form {@code username}, {@code system}) answers
 * {@code {"access_token": <JWT>, "token_type": "Bearer", "expires_in": 3600}} for a user whose login
 * {@code username@system} is known (else HTTP 401); the unsigned JWT carries {@code user} and {@code permissions}
 * (per environment UUID or "ADMIN", the rights of the user's roles and single rights). {@code POST /control} takes a
 * ServerRequest with an AuthControlRequestPayload: GET/PUT_DOMAINS, GET/PUT_ENVIRONMENTS, GET/PUT_PERMISSIONS, LOCK,
 * RENEW_LOCK, UNLOCK. A PUT needs the lock of its resource; PUT_DOMAINS ends it (the program unlocks the
 * environments and permissions itself after their PUT). The state is kept in memory; it starts with the
 * environments of the repository database (the seeded one gets the repository's instance UUID), one domain, and
 * the OS user of this process with all rights on "ADMIN" and on each environment.
 */
public final class AuthServerStandIn {

    private static final Logger LOGGER = Logger.getLogger(AuthServerStandIn.class.getName());

    private static final String LAYER = "auth server stand-in";

    private static final long TOKEN_SECONDS = 3600;

    /** How long a LOCK holds without RENEW_LOCK (the program renews every 60 s). */
    private static final long LOCK_SECONDS = 300;

    /** Key of the instance UUID in VV_SQTS_CONFIG_GLOBAL (as the datasqill server stand-in keeps it). */
    private static final String[] UUID_KEY = { "SERVER", "INSTANCE", "UUID", "-" };

    private static final Map<LockResourceType, DatasqillErrorID> NOT_LOCKED = Map.of(
            LockResourceType.DOMAINS, DatasqillErrorID.ERR_CTL_DOMAIN_NOT_LOCKED,
            LockResourceType.ENVIRONMENTS, DatasqillErrorID.ERR_CTL_ENV_NOT_LOCKED,
            LockResourceType.PERMISSIONS, DatasqillErrorID.ERR_CTL_PERM_NOT_LOCKED);

    private record Lock(long lockId, Instant expires) {
    }

    private final HttpServer server;
    private Map<Long, Domain> domains = new HashMap<>();
    private Map<String, TransformationEnvironment> environments = new HashMap<>();
    private Permissions permissions = new Permissions();
    private final Map<LockResourceType, Lock> locks = new EnumMap<>(LockResourceType.class);
    private long lastLockId;

    /**
     * Starts the server with its initial state read from the repository database.
     *
     * @param port the HTTP port on localhost (0 for a free one)
     * @param jdbcUrl the JDBC URL of the repository database
     * @param user the database user
     * @param password the database password
     * @throws IOException if the port cannot be bound
     * @throws SQLException if the repository cannot be read
     */
    public AuthServerStandIn(int port, String jdbcUrl, String user, String password) throws IOException, SQLException {
        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password)) {
            readEnvironments(conn);
        }
        initialPermissions();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", this::token);
        server.createContext("/control", this::control);
        server.start();
    }

    /** @return the HTTP port */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server. */
    public void stop() {
        server.stop(0);
    }

    /** The environments of the repository, each in its domain (the seeded one with this repository's UUID). */
    private void readEnvironments(Connection conn) throws SQLException {
        String instanceUuid = instanceUuid(conn);
        try (PreparedStatement ps = conn.prepareStatement("SELECT TRANS_DATABASE_ID, TRANS_DATABASE_NAME, CONNECTION_URL,"
                + " CONNECTION_USER, CONNECTION_PASSWORD, COLOR, REST_URI, ALT_REST_URI, BUSINESS_AREA_ID,"
                + " TRANS_DATABASE_PARENT_ID, (SELECT BUSINESS_AREA_NAME FROM VV_DATASQILL_BUSINESS_AREA B"
                + " WHERE B.BUSINESS_AREA_ID = T.BUSINESS_AREA_ID) FROM VV_SQTS_TRANS_DATABASE T ORDER BY TRANS_DATABASE_ID");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                long id = rs.getLong(1);
                String uuid = id == 1 ? instanceUuid : UUID.randomUUID().toString();
                Long domainId = rs.getObject(9) == null ? 1L : rs.getLong(9);
                environments.put(uuid, new TransformationEnvironment(uuid, rs.getString(2), null, rs.getString(3),
                        rs.getString(4), rs.getString(5),
                        TransformationEnvironment.toRestUriList(rs.getString(7), new String[] { rs.getString(8) }),
                        rs.getString(6), null, null, id, domainId, rs.getObject(10, Long.class)));
                String domainName = rs.getString(11);
                domains.computeIfAbsent(domainId, key -> new Domain(key,
                        domainName != null ? domainName : key == 1 ? "DWH" : "Domain " + key, null,
                        null, false, null, null, null));
            }
        }
    }

    /** The instance UUID of the repository, made (as GET_UUID of the datasqill server does) when missing. */
    private static String instanceUuid(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT CONFIG_VALUE FROM VV_SQTS_CONFIG_GLOBAL"
                + " WHERE CONFIG_KEY1 = ? AND CONFIG_KEY2 = ? AND CONFIG_KEY3 = ? AND CONFIG_KEY4 = ?")) {
            for (int i = 0; i < UUID_KEY.length; i++) {
                ps.setString(i + 1, UUID_KEY[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        }
        String uuid = UUID.randomUUID().toString();
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO VV_SQTS_CONFIG_GLOBAL (CONFIG_KEY1,"
                + " CONFIG_KEY2, CONFIG_KEY3, CONFIG_KEY4, CONFIG_VALUE, CONFIG_COMMENT) VALUES (?, ?, ?, ?, ?, ?)")) {
            for (int i = 0; i < UUID_KEY.length; i++) {
                ps.setString(i + 1, UUID_KEY[i]);
            }
            ps.setString(5, uuid);
            ps.setString(6, "datasqill instance UUID of this repository");
            ps.executeUpdate();
        }
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
        return uuid;
    }

    /** The OS user of this process: role "Admin" (all config rights) on "ADMIN", "Developer" on each environment. */
    private void initialPermissions() {
        String osUser = System.getProperty("user.name", "");
        permissions.setUserList(new HashMap<>(Map.of(1L, new User(1L, "", osUser))));
        String userSystem = osUser + "@" + systemName();
        permissions.setUserLoginList(new HashMap<>(Map.of("1," + userSystem, new UserLogin(1L, userSystem))));
        permissions.setRoleList(new HashMap<>(Map.of(1L, new Role(1L, "Admin", "All rights on the configuration", "C"),
                2L, new Role(2L, "Developer", "All rights on an environment", "T"))));
        Map<String, Role2UserRight> role2Right = new HashMap<>();
        for (UserRight right : UserRight.values()) {
            long roleId = "C".equals(right.getUserRightType()) ? 1L : 2L;
            role2Right.put(roleId + "," + right.getUserRightId(), new Role2UserRight(roleId, right.getUserRightId()));
        }
        permissions.setRole2UserRightList(role2Right);
        Map<String, User2Role> user2Role = new HashMap<>();
        user2Role.put("1,1,ADMIN", new User2Role(1L, 1L, "ADMIN"));
        environments.keySet().forEach(uuid -> user2Role.put("1,2," + uuid, new User2Role(1L, 2L, uuid)));
        permissions.setUser2RoleList(user2Role);
        permissions.setUser2UserRightList(new HashMap<>());
    }

    /** The Windows domain, else the host name (as the token client sends it). */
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

    // ================================================================================================
    // Token endpoint
    // ================================================================================================

    private void token(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String userSystem = form.get("username") + "@" + form.get("system");
            Map<String, Object> claims = claims(userSystem);
            if (claims == null) {
                LOGGER.info("Token refused: unknown user " + userSystem);
                send(exchange, 401, ("{\"error\":\"unknown user " + userSystem + "\"}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            String jwt = encoder.encodeToString(JsonMapper.objectMapper().writeValueAsBytes(Map.of("alg", "none", "typ", "JWT")))
                    + "." + encoder.encodeToString(JsonMapper.objectMapper().writeValueAsBytes(claims)) + ".";
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("access_token", jwt);
            answer.put("token_type", "Bearer");
            answer.put("expires_in", TOKEN_SECONDS);
            send(exchange, 200, JsonMapper.objectMapper().writeValueAsBytes(answer));
        }
    }

    /** The claims for the login, or null if no user has it. */
    private synchronized Map<String, Object> claims(String userSystem) {
        UserLogin login = permissions.getUserLoginList() == null ? null : permissions.getUserLoginList().values()
                .stream().filter(l -> userSystem.equalsIgnoreCase(l.getUserSystem())).findFirst().orElse(null);
        User user = login == null || permissions.getUserList() == null ? null
                : permissions.getUserList().get(login.getUserId());
        if (user == null) {
            return null;
        }
        Map<String, Set<Long>> rights = new LinkedHashMap<>();
        if (permissions.getUser2RoleList() != null) {
            for (User2Role u2r : permissions.getUser2RoleList().values()) {
                if (user.getUserId().equals(u2r.getUserId()) && permissions.getRole2UserRightList() != null) {
                    for (Role2UserRight r2r : permissions.getRole2UserRightList().values()) {
                        if (u2r.getRoleId().equals(r2r.getRoleId())) {
                            rights.computeIfAbsent(u2r.getTransformationEnvironmentUUID(), k -> new TreeSet<>())
                                    .add(r2r.getUserRightId());
                        }
                    }
                }
            }
        }
        if (permissions.getUser2UserRightList() != null) {
            for (User2UserRight u2r : permissions.getUser2UserRightList().values()) {
                if (user.getUserId().equals(u2r.getUserId())) {
                    rights.computeIfAbsent(u2r.getTransformationEnvironmentUUID(), k -> new TreeSet<>())
                            .add(u2r.getUserRightId());
                }
            }
        }
        long now = Instant.now().getEpochSecond();
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", Long.toString(user.getUserId()));
        claims.put("iat", now);
        claims.put("exp", now + TOKEN_SECONDS);
        claims.put("user", user);
        claims.put("permissions", rights);
        return claims;
    }

    // ================================================================================================
    // Control endpoint
    // ================================================================================================

    private void control(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            ServerRequest request = null;
            ServerResponse response;
            try {
                request = JsonMapper.objectMapper().readValue(exchange.getRequestBody(), ServerRequest.class);
                AuthControlRequestPayload payload = request.getPayload(AuthControlRequestPayload.class);
                response = new ServerResponse(request.getRequestId(),
                        answer(ServerCommand.fromCommand(request.getCommand()), request.getCommand(),
                                payload == null ? AuthControlRequestPayload.empty() : payload));
            } catch (DatasqillException e) {
                response = errorResponse(request, e);
            } catch (IOException e) {
                response = errorResponse(request, new DatasqillException(DatasqillErrorID.ERR_JSON_PROCESSING, LAYER,
                        "read request", "AuthServerStandIn.control", e));
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Auth control request failed", e);
                response = errorResponse(request, new DatasqillException(DatasqillErrorID.ERR_CTL_UNEXPECTED_EXCEPTION,
                        LAYER, "control", "AuthServerStandIn.control", e));
            }
            send(exchange, 200, JsonMapper.objectMapper().writeValueAsBytes(response));
        }
    }

    private synchronized AuthControlResponsePayload answer(ServerCommand command, String name,
            AuthControlRequestPayload request) throws DatasqillException {
        AuthControlResponsePayload response = new AuthControlResponsePayload();
        if (command == null) {
            throw new DatasqillException(DatasqillErrorID.ERR_UNKNOWN_SERVICE_COMMAND, LAYER, "control",
                    "AuthServerStandIn.answer", "Unknown command: " + name, null);
        }
        LOGGER.fine("Auth control " + name);
        switch (command) {
            case GET_DOMAINS -> {
                Domains answer = new Domains();
                answer.setDomains(domains);
                response.setDomains(answer);
            }
            case PUT_DOMAINS -> {
                requireLock(LockResourceType.DOMAINS, request.getLockId());
                if (request.getDomains() == null || request.getDomains().getDomains() == null) {
                    throw illegalPayload(name, "domains are required");
                }
                domains = new HashMap<>(request.getDomains().getDomains());
                locks.remove(LockResourceType.DOMAINS);
            }
            case GET_ENVIRONMENTS -> {
                Environments answer = new Environments();
                answer.setDomains(domains);
                answer.setTransformationEnvironments(environments);
                response.setEnvironments(answer);
            }
            case PUT_ENVIRONMENTS -> {
                requireLock(LockResourceType.ENVIRONMENTS, request.getLockId());
                if (request.getEnvironments() == null || request.getEnvironments().getTransformationEnvironments() == null
                        || request.getEnvironments().getTransformationEnvironments().isEmpty()) {
                    throw illegalPayload(name, "at least one environment is required");
                }
                Map<String, TransformationEnvironment> put = request.getEnvironments().getTransformationEnvironments();
                response.setJwtReloadRequired(!put.keySet().equals(environments.keySet()));
                environments = new HashMap<>(put);
            }
            case GET_PERMISSIONS -> response.setPermissions(permissions);
            case PUT_PERMISSIONS -> {
                requireLock(LockResourceType.PERMISSIONS, request.getLockId());
                if (request.getPermissions() == null || request.getPermissions().getUserList() == null
                        || request.getPermissions().getUserList().isEmpty()) {
                    throw illegalPayload(name, "at least one user is required");
                }
                permissions = request.getPermissions();
            }
            case LOCK -> {
                Lock held = heldLock(resourceType(name, request));
                if (held == null) {
                    Lock lock = new Lock(++lastLockId, Instant.now().plusSeconds(LOCK_SECONDS));
                    locks.put(request.getResourceType(), lock);
                    response.setLockId(lock.lockId());
                }
            }
            case RENEW_LOCK -> {
                requireLock(resourceType(name, request), request.getLockId());
                locks.put(request.getResourceType(), new Lock(request.getLockId(), Instant.now().plusSeconds(LOCK_SECONDS)));
                response.setLockId(request.getLockId());
            }
            case UNLOCK -> {
                Lock held = heldLock(resourceType(name, request));
                if (held != null && request.getLockId() != null && held.lockId() == request.getLockId()) {
                    locks.remove(request.getResourceType());
                }
            }
            default -> throw new DatasqillException(DatasqillErrorID.ERR_UNKNOWN_SERVICE_COMMAND, LAYER, "control",
                    "AuthServerStandIn.answer", "Not a command of the auth server: " + name, null);
        }
        return response;
    }

    private static LockResourceType resourceType(String name, AuthControlRequestPayload request)
            throws DatasqillException {
        if (request.getResourceType() == null || !NOT_LOCKED.containsKey(request.getResourceType())) {
            throw illegalPayload(name, "resourceType DOMAINS, ENVIRONMENTS or PERMISSIONS is required");
        }
        return request.getResourceType();
    }

    /** The unexpired lock of the resource, or null. */
    private Lock heldLock(LockResourceType type) {
        Lock lock = locks.get(type);
        if (lock != null && lock.expires().isBefore(Instant.now())) {
            locks.remove(type);
            return null;
        }
        return lock;
    }

    private void requireLock(LockResourceType type, Long lockId) throws DatasqillException {
        Lock held = heldLock(type);
        if (held == null || lockId == null || held.lockId() != lockId) {
            DatasqillErrorID id = NOT_LOCKED.get(type);
            throw new DatasqillException(id, LAYER, type.getResourceType(), "AuthServerStandIn.requireLock",
                    id.getErrorMessage() + " (lock " + lockId + ")", null);
        }
    }

    private static DatasqillException illegalPayload(String command, String message) {
        return new DatasqillException(DatasqillErrorID.ERR_ILLEGAL_PAYLOD, LAYER, command, "AuthServerStandIn",
                message, null);
    }

    private static ServerResponse errorResponse(ServerRequest request, DatasqillException e) throws IOException {
        ServerResponse response = new ServerResponse(request == null ? null : request.getRequestId(), null);
        response.setDatasqillError(e.getDatasqillError());
        return response;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
