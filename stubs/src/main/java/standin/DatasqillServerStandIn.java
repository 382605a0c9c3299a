/* Stand-in of the datasqill server (a server that commands other machines; not rebuilt): answers the command
   envelope of de.datasqill.serverinterface.ServiceClient from the repository database. */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.datasqill.entity.tree.ElementIcon;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.Version;
import de.galvevel.datasqill.entity.batchinstance.ReadBatchInstanceRequestPayload;
import de.galvevel.datasqill.entity.batchinstance.ReadBatchInstanceResponsePayload;
import de.galvevel.datasqill.entity.batchinstance.RunQueue;
import de.galvevel.datasqill.entity.batchinstance.RunQueueEntry;
import de.galvevel.datasqill.entity.config.ReadConfigDataRequestPayload;
import de.galvevel.datasqill.entity.config.ReadConfigDataResponsePayload;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.entity.editinfo.EditInfoRequestPayload;
import de.galvevel.datasqill.entity.instance_uuid.InstanceUuidResponsePayload;
import de.galvevel.datasqill.entity.lock.LockRequestPayload;
import de.galvevel.datasqill.entity.lock.LockResourceType;
import de.galvevel.datasqill.entity.lock.LockResponsePayload;
import de.galvevel.datasqill.entity.serverinfo.ServerInfoResponsePayload;
import de.galvevel.datasqill.entity.setbatchnextstartdate.SetBatchNextStartDateRequestPayload;
import de.galvevel.datasqill.json.JsonMapper;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;

/**
 * HTTP server on localhost that answers a POST of a {@link ServerRequest} JSON (any path) with a
 * {@link ServerResponse} JSON, computed from the request and the rows of the repository database. Each command has
 * one handler method; SERVER_INFO lists exactly the commands that have one, any other command is answered with
 * the datasqill error ERR_UNKNOWN_SERVICE_COMMAND.
 */
public final class DatasqillServerStandIn {

    private static final Logger LOGGER = Logger.getLogger(DatasqillServerStandIn.class.getName());

    private static final String LAYER = "datasqill server stand-in";

    /** How long a LOCK holds without RENEW_LOCK (the program renews every 60 s). */
    private static final long LOCK_SECONDS = 300;

    /** Key of the instance UUID in VV_SQTS_CONFIG_GLOBAL. */
    private static final String[] UUID_KEY = { "SERVER", "INSTANCE", "UUID", "-" };

    /** One command: computes the response payload from the request, using the repository connection. */
    @FunctionalInterface
    interface Handler {
        Object handle(ServerRequest request, Connection conn) throws Exception;
    }

    private final Map<ServerCommand, Handler> handlers = new EnumMap<>(ServerCommand.class);
    private final String jdbcUrl;
    private final String user;
    private final String password;
    private final HttpServer server;

    /**
     * Starts the server.
     *
     * @param port the HTTP port on localhost (0 for a free one)
     * @param jdbcUrl the JDBC URL of the repository database
     * @param user the database user
     * @param password the database password
     * @throws IOException if the port cannot be bound
     */
    public DatasqillServerStandIn(int port, String jdbcUrl, String user, String password) throws IOException {
        this.jdbcUrl = jdbcUrl;
        this.user = user;
        this.password = password;
        handlers.put(ServerCommand.SERVER_VERSION, this::serverVersion);
        handlers.put(ServerCommand.SERVER_INFO, this::serverInfo);
        handlers.put(ServerCommand.EDIT_INFOS, this::editInfos);
        handlers.put(ServerCommand.READ_CONFIG_DATA, this::readConfigData);
        handlers.put(ServerCommand.LOAD_ICONS, DatasqillServerStandIn::loadIcons);
        handlers.put(ServerCommand.READ_BATCH_INSTANCE, this::readBatchInstance);
        handlers.put(ServerCommand.LOCK, this::lock);
        handlers.put(ServerCommand.RENEW_LOCK, this::renewLock);
        handlers.put(ServerCommand.UNLOCK, this::unlock);
        handlers.put(ServerCommand.GET_UUID, this::getUuid);
        handlers.put(ServerCommand.SET_BATCH_NEXT_START_DATE, this::setBatchNextStartDate);
        SheetCommands.register(handlers);
        ActionCommands.register(handlers);
        RunCommands.register(handlers);
        ConnectionCommands.register(handlers);
        SettingsCommands.register(handlers);
        ArtifactCommands.register(handlers);
        ProjectCommands.register(handlers, password);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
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

    private void exchange(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            ServerResponse response;
            try {
                response = answer(JsonMapper.objectMapper().readValue(exchange.getRequestBody(), ServerRequest.class));
            } catch (IOException e) {
                response = errorResponse(null, new DatasqillException(DatasqillErrorID.ERR_JSON_PROCESSING, LAYER,
                        "read request", "DatasqillServerStandIn.exchange", e));
            }
            byte[] body = JsonMapper.objectMapper().writeValueAsBytes(response);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Runs the handler of the command in one transaction. */
    private ServerResponse answer(ServerRequest request) throws IOException {
        ServerCommand command = ServerCommand.fromCommand(request.getCommand());
        Handler handler = command == null ? null : handlers.get(command);
        LOGGER.fine("Request " + request.getCommand());
        if (handler == null) {
            return errorResponse(request, new DatasqillException(DatasqillErrorID.ERR_UNKNOWN_SERVICE_COMMAND, LAYER,
                    "datasqill server stand-in", "DatasqillServerStandIn.answer",
                    "Unknown command: " + request.getCommand(), null));
        }
        try (Connection conn = DriverManager.getConnection(jdbcUrl, user, password)) {
            conn.setAutoCommit(false);
            try {
                Object payload = handler.handle(request, conn);
                conn.commit();
                // a handler that answers with an error or debug data beside its payload builds the response itself
                return payload instanceof ServerResponse response ? response
                        : new ServerResponse(request.getRequestId(), payload);
            } catch (Exception e) {
                conn.rollback();
                throw e;
            }
        } catch (DatasqillException e) {
            return errorResponse(request, e);
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Command " + request.getCommand() + " failed", e);
            return errorResponse(request, new DatasqillException(DatasqillErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR,
                    LAYER, request.getCommand(), "DatasqillServerStandIn.answer", e));
        } catch (IOException e) {
            return errorResponse(request, new DatasqillException(DatasqillErrorID.ERR_ILLEGAL_PAYLOD, LAYER,
                    request.getCommand(), "DatasqillServerStandIn.answer", e));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Command " + request.getCommand() + " failed", e);
            return errorResponse(request, new DatasqillException(DatasqillErrorID.ERR_UNKNOWN, LAYER,
                    request.getCommand(), "DatasqillServerStandIn.answer", e));
        }
    }

    private static ServerResponse errorResponse(ServerRequest request, DatasqillException e) throws IOException {
        ServerResponse response = new ServerResponse(request == null ? null : request.getRequestId(), null);
        response.setDatasqillError(e.getDatasqillError());
        return response;
    }

    static DatasqillException illegalPayload(String command, String message) {
        return new DatasqillException(DatasqillErrorID.ERR_ILLEGAL_PAYLOD, LAYER, command,
                "DatasqillServerStandIn", message, null);
    }

    // ================================================================================================
    // Handlers
    // ================================================================================================

    /** SERVER_VERSION: the version of this workbench build; the server accepts the workbench's JWT. */
    private Object serverVersion(ServerRequest request, Connection conn) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("version", Version.getVersion());
        payload.put("acceptsTransDbJwt", true);
        return payload;
    }

    /** SERVER_INFO: the commands that have a handler, each in version 1. */
    private Object serverInfo(ServerRequest request, Connection conn) {
        Map<String, Integer> services = new TreeMap<>();
        handlers.keySet().forEach(command -> services.put(command.getCommand(), 1));
        ServerInfoResponsePayload payload = new ServerInfoResponsePayload();
        payload.setServices(services);
        payload.setAcceptsTransDbJwt(true);
        return payload;
    }

    /**
     * EDIT_INFOS: the last change of the object (sheet, action, batch or the connections), taken from the SQDV_*
     * columns of its rows; an empty list if it has no rows (artifacts and projects are not kept here).
     */
    private Object editInfos(ServerRequest request, Connection conn) throws Exception {
        EditInfoRequestPayload payload = request.getPayload(EditInfoRequestPayload.class);
        if (payload == null || payload.getObjectType() == null) {
            throw illegalPayload("EDIT_INFOS", "objectType is required");
        }
        if (payload.getObjectType() == de.datasqill.entity.tree.ObjectType.PROJECT) {
            return ProjectCommands.editInfos(conn, payload.getObjectId(), payload.getMaxHistory());
        }
        String[] parts = switch (payload.getObjectType()) {
            case SHEET -> new String[] { "VV_SQTS_DIAGRAM_GROUP WHERE SQTS_DIAGRAM_GROUP_ID = ?",
                    "VV_SQTS_ACTION WHERE SQTS_DIAGRAM_GROUP_ID = ?", "VV_SQTS_OBJECT WHERE SQTS_DIAGRAM_GROUP_ID = ?",
                    "VV_SQTS_LAYOUT WHERE SQTS_DIAGRAM_GROUP_ID = ?",
                    "VV_SQTS_ACTION_SOURCE WHERE SQTS_DIAGRAM_GROUP_ID = ?",
                    "VV_SQTS_ACTION_TARGET WHERE SQTS_DIAGRAM_GROUP_ID = ?",
                    "VV_SQTS_ACTION_ATTRIBUTE WHERE SQTS_DIAGRAM_GROUP_ID = ?",
                    "VV_DATASQILL_ACTION_TRIGGER WHERE SQTS_DIAGRAM_GROUP_ID = ?" };
            case ACTION -> new String[] { "VV_SQTS_ACTION WHERE SQTS_ACTION_ID = ?",
                    "VV_SQTS_ACTION_ATTRIBUTE WHERE SQTS_ACTION_ID = ?", "VV_DATASQILL_ACTION_TRIGGER WHERE ACTION_ID = ?",
                    "VV_SQTS_LAYOUT WHERE SQTS_LAYOUT_ID = ?" };
            case BATCH -> new String[] { "VV_SQTS_BATCH WHERE SQTS_BATCH_ID = ?",
                    "VV_SQTS_BATCH_ELEMENT WHERE SQTS_BATCH_ID = ?", "VV_SQTS_BATCH_DEPENDENCY WHERE SQTS_BATCH_ID = ?",
                    "VV_SQTS_BATCH_NOTIFICATION WHERE SQTS_BATCH_ID = ?" };
            case CONNECTION -> new String[] { "VV_SQTS_DATABASE", "VV_SQTS_DATABASE_SCHEMA", "VV_SQTS_DATABASE_TYPE",
                    "VV_DATASQILL_STATEMENT_SET", "TV_DATASQILL_DATABASE_TRIGGER", "TV_DATASQILL_DATABASE_TYPE_TRIGGER" };
            default -> new String[0];
        };
        List<EditInfo> editInfos = new ArrayList<>();
        if (parts.length == 0) {
            return editInfos;
        }
        List<String> selects = new ArrayList<>();
        for (String part : parts) {
            selects.add("SELECT SQDV_INSERT_TRX_ID, SQDV_VALID_FROM_DT, SQDV_INSERT_USER FROM " + part);
        }
        String sql = String.join("\nUNION ALL\n", selects) + "\nORDER BY SQDV_INSERT_TRX_ID DESC FETCH FIRST 1 ROW ONLY";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 1; i <= ps.getParameterMetaData().getParameterCount(); i++) {
                if (payload.getObjectId() == null) {
                    throw illegalPayload("EDIT_INFOS", "objectId is required for " + payload.getObjectType());
                }
                ps.setLong(i, payload.getObjectId());
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Timestamp editTime = rs.getTimestamp(2);
                    editInfos.add(new EditInfo(rs.getLong(1), editTime == null ? null : editTime.toLocalDateTime(),
                            rs.getString(3), true));
                }
            }
        }
        return editInfos;
    }

    /** READ_CONFIG_DATA: the rows of VV_SQTS_CONFIG_GLOBAL matching the keys (a null key matches all). */
    private Object readConfigData(ServerRequest request, Connection conn) throws Exception {
        ReadConfigDataRequestPayload payload = request.getPayload(ReadConfigDataRequestPayload.class);
        if (payload == null) {
            payload = new ReadConfigDataRequestPayload();
        }
        String sql = """
                SELECT CONFIG_KEY1, CONFIG_KEY2, CONFIG_KEY3, CONFIG_KEY4, CONFIG_VALUE, CONFIG_SORT, CONFIG_COMMENT
                  FROM VV_SQTS_CONFIG_GLOBAL
                 WHERE CONFIG_KEY1 = COALESCE(?, CONFIG_KEY1) AND CONFIG_KEY2 = COALESCE(?, CONFIG_KEY2)
                   AND CONFIG_KEY3 = COALESCE(?, CONFIG_KEY3) AND CONFIG_KEY4 = COALESCE(?, CONFIG_KEY4)
                 ORDER BY CONFIG_SORT, CONFIG_KEY1, CONFIG_KEY2, CONFIG_KEY3, CONFIG_KEY4
                """;
        List<ReadConfigDataResponsePayload.ConfigValues> values = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, payload.getKey1());
            ps.setString(2, payload.getKey2());
            ps.setString(3, payload.getKey3());
            ps.setString(4, payload.getKey4());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.add(new ReadConfigDataResponsePayload.ConfigValues(rs.getString(1), rs.getString(2),
                            rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7)));
                }
            }
        }
        return new ReadConfigDataResponsePayload(values);
    }

    /** LOAD_ICONS: the icon library, by icon id. */
    static Object loadIcons(ServerRequest request, Connection conn) throws SQLException {
        Map<Long, ElementIcon> icons = new TreeMap<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT SQTS_ICON_ID, ICON_NAME, ICON FROM VV_SQTS_ICON");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                icons.put(rs.getLong(1), new ElementIcon(rs.getLong(1), rs.getString(2), rs.getString(3)));
            }
        }
        return icons;
    }

    /**
     * READ_BATCH_INSTANCE: header (intention ENTITY), plus statistics (any other intention), plus the queue (FULL)
     * of a batch instance, from the monitor views.
     */
    private Object readBatchInstance(ServerRequest request, Connection conn) throws Exception {
        ReadBatchInstanceRequestPayload payload = request.getPayload(ReadBatchInstanceRequestPayload.class);
        if (payload == null || payload.getBatchInstanceId() == null) {
            throw illegalPayload("READ_BATCH_INSTANCE", "batchInstanceId is required");
        }
        if (payload.getIntention() == null) {
            throw illegalPayload("READ_BATCH_INSTANCE", "intention is required");
        }
        long id = payload.getBatchInstanceId();
        ReadBatchInstanceResponsePayload response = new ReadBatchInstanceResponsePayload();
        String header = """
                SELECT SQTS_BATCH_INSTANCE_ID, BATCH_NAME, BATCH_STATUS, TOTAL_CNT, CATEGORY, REF_DATE, CONF_ORDER, CONF_ICON
                  FROM VW_SQTS_GUI_MONITOR_TREE
                 WHERE SQTS_BATCH_INSTANCE_ID = ?
                """;
        try (PreparedStatement ps = conn.prepareStatement(header)) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new DatasqillException(DatasqillErrorID.ERR_OBJECT_NOT_FOUND, LAYER, "READ_BATCH_INSTANCE",
                            "DatasqillServerStandIn.readBatchInstance", "No batch instance " + id, null);
                }
                response.setSqtsBatchInstanceId(rs.getObject(1, Long.class));
                response.setBatchName(rs.getString(2));
                response.setBatchStatus(rs.getString(3));
                response.setTotalCnt(rs.getObject(4, Long.class));
                response.setCategory(rs.getString(5));
                response.setRefDate(rs.getObject(6, LocalDate.class));
                response.setConfigOrder(rs.getObject(7, Long.class));
                response.setConfigIcon(rs.getString(8));
            }
        }
        if (!payload.getIntention().equals("ENTITY")) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT STATISTICS FROM VW_SQTS_GUI_MONITOR_BATCHES WHERE SQTS_BATCH_INSTANCE_ID = ?")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    String statistics = rs.next() ? rs.getString(1) : null;
                    response.setStatistics(statistics == null ? "" : statistics);
                }
            }
        }
        if (payload.getIntention().equals("FULL")) {
            response.setQueue(readQueue(conn, id));
        }
        return response;
    }

    /** The queue of a batch instance: every column of VW_SQTS_GUI_MONITOR_ACTIONS as text, with its type. */
    private static RunQueue readQueue(Connection conn, long batchInstanceId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM VW_SQTS_GUI_MONITOR_ACTIONS WHERE SQTS_BATCH_INSTANCE_ID = ? ORDER BY CONF_SORT")) {
            ps.setLong(1, batchInstanceId);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                Map<String, String> columnTypes = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columnTypes.put(meta.getColumnLabel(i).toUpperCase(), switch (meta.getColumnType(i)) {
                        case Types.NUMERIC, Types.INTEGER, Types.BIGINT -> meta.getScale(i) > 0 ? "STRING" : "LONG";
                        case Types.TIMESTAMP, Types.DATE -> "TIMESTAMP";
                        default -> "STRING";
                    });
                }
                List<RunQueueEntry> entries = new ArrayList<>();
                while (rs.next()) {
                    Map<String, String> values = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        String value;
                        if (meta.getColumnType(i) == Types.TIMESTAMP || meta.getColumnType(i) == Types.DATE) {
                            LocalDateTime time = rs.getObject(i, LocalDateTime.class);
                            value = time == null ? null : time.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                        } else {
                            value = rs.getString(i);
                        }
                        values.put(meta.getColumnLabel(i).toUpperCase(), value);
                    }
                    entries.add(new RunQueueEntry(values));
                }
                return new RunQueue(columnTypes, entries);
            }
        }
    }

    /**
     * LOCK: a new lock id for the resource type, or {@code lockId: null} while another unexpired lock holds it
     * (a request that names the holding lock id gets it again).
     */
    private Object lock(ServerRequest request, Connection conn) throws Exception {
        LockRequestPayload payload = lockPayload(request);
        String resourceType = payload.getResourceType().getResourceType();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT LOCK_ID, EXPIRE_DT FROM DATASQILL_SERVER_LOCK WHERE RESOURCE_TYPE = ? FOR UPDATE")) {
            ps.setString(1, resourceType);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getTimestamp(2).toLocalDateTime().isAfter(LocalDateTime.now())
                        && !Long.valueOf(rs.getLong(1)).equals(payload.getLockId())) {
                    return lockResponse(null);
                }
            }
        }
        long lockId;
        try (PreparedStatement ps = conn.prepareStatement("SELECT NEXT VALUE FOR SQ_DATASQILL_LOCK");
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            lockId = rs.getLong(1);
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "MERGE INTO DATASQILL_SERVER_LOCK (RESOURCE_TYPE, LOCK_ID, EXPIRE_DT) KEY (RESOURCE_TYPE) VALUES (?, ?, ?)")) {
            ps.setString(1, resourceType);
            ps.setLong(2, lockId);
            ps.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now().plusSeconds(LOCK_SECONDS)));
            ps.executeUpdate();
        }
        return lockResponse(lockId);
    }

    /** RENEW_LOCK: extends the lock if the request holds it; {@code lockId: null} if the lock was lost. */
    private Object renewLock(ServerRequest request, Connection conn) throws Exception {
        LockRequestPayload payload = lockPayload(request);
        if (payload.getLockId() == null) {
            return lockResponse(null);
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE DATASQILL_SERVER_LOCK SET EXPIRE_DT = ? WHERE RESOURCE_TYPE = ? AND LOCK_ID = ?")) {
            ps.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now().plusSeconds(LOCK_SECONDS)));
            ps.setString(2, payload.getResourceType().getResourceType());
            ps.setLong(3, payload.getLockId());
            return lockResponse(ps.executeUpdate() == 1 ? payload.getLockId() : null);
        }
    }

    /** UNLOCK: releases the lock if the request holds it. */
    private Object unlock(ServerRequest request, Connection conn) throws Exception {
        LockRequestPayload payload = lockPayload(request);
        if (payload.getLockId() != null) {
            releaseLock(conn, payload.getResourceType(), payload.getLockId());
        }
        return lockResponse(null);
    }

    /** Deletes the lock of the resource type with the id. */
    static void releaseLock(Connection conn, LockResourceType type, long lockId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM DATASQILL_SERVER_LOCK WHERE RESOURCE_TYPE = ? AND LOCK_ID = ?")) {
            ps.setString(1, type.getResourceType());
            ps.setLong(2, lockId);
            ps.executeUpdate();
        }
    }

    private static LockRequestPayload lockPayload(ServerRequest request) throws Exception {
        LockRequestPayload payload = request.getPayload(LockRequestPayload.class);
        if (payload == null || payload.getResourceType() == null) {
            throw illegalPayload(request.getCommand(), "resourceType is required");
        }
        return payload;
    }

    private static LockResponsePayload lockResponse(Long lockId) {
        LockResponsePayload payload = new LockResponsePayload();
        payload.setLockId(lockId);
        return payload;
    }

    /** GET_UUID: the UUID of this repository, made on first request and kept in VV_SQTS_CONFIG_GLOBAL. */
    private Object getUuid(ServerRequest request, Connection conn) throws SQLException {
        String uuid = null;
        try (PreparedStatement ps = conn.prepareStatement("SELECT CONFIG_VALUE FROM VV_SQTS_CONFIG_GLOBAL"
                + " WHERE CONFIG_KEY1 = ? AND CONFIG_KEY2 = ? AND CONFIG_KEY3 = ? AND CONFIG_KEY4 = ?")) {
            for (int i = 0; i < UUID_KEY.length; i++) {
                ps.setString(i + 1, UUID_KEY[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    uuid = rs.getString(1);
                }
            }
        }
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO VV_SQTS_CONFIG_GLOBAL (CONFIG_KEY1,"
                    + " CONFIG_KEY2, CONFIG_KEY3, CONFIG_KEY4, CONFIG_VALUE, CONFIG_COMMENT) VALUES (?, ?, ?, ?, ?, ?)")) {
                for (int i = 0; i < UUID_KEY.length; i++) {
                    ps.setString(i + 1, UUID_KEY[i]);
                }
                ps.setString(5, uuid);
                ps.setString(6, "datasqill instance UUID of this repository");
                ps.executeUpdate();
            }
        }
        InstanceUuidResponsePayload payload = new InstanceUuidResponsePayload();
        payload.setDatasqillInstanceUuid(uuid);
        return payload;
    }

    /**
     * SET_BATCH_NEXT_START_DATE: computes the next start of the batch from its schedule and stores it in
     * DATASQILL_BATCH_NEXT_RUN (the row is removed when the batch is not scheduled).
     */
    private Object setBatchNextStartDate(ServerRequest request, Connection conn) throws Exception {
        SetBatchNextStartDateRequestPayload payload = request.getPayload(SetBatchNextStartDateRequestPayload.class);
        if (payload == null || payload.getBatchId() == null) {
            throw illegalPayload("SET_BATCH_NEXT_START_DATE", "batchId is required");
        }
        LocalDateTime next;
        try (PreparedStatement ps = conn.prepareStatement("SELECT START_FROM_DT, FREQUENCY, DAY_OFFSET, TIME_OFFSET,"
                + " IS_ENABLED FROM VV_SQTS_BATCH WHERE SQTS_BATCH_ID = ?")) {
            ps.setLong(1, payload.getBatchId());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new DatasqillException(DatasqillErrorID.ERR_OBJECT_NOT_FOUND, LAYER,
                            "SET_BATCH_NEXT_START_DATE", "DatasqillServerStandIn.setBatchNextStartDate",
                            "No batch " + payload.getBatchId(), null);
                }
                next = "Y".equals(rs.getString(5))
                        ? nextStart(rs.getObject(1, LocalDate.class), rs.getString(2), rs.getLong(3), rs.getLong(4),
                                LocalDateTime.now())
                        : null;
            }
        }
        try (PreparedStatement ps = conn.prepareStatement(next == null
                ? "DELETE FROM DATASQILL_BATCH_NEXT_RUN WHERE BATCH_ID = ?"
                : "MERGE INTO DATASQILL_BATCH_NEXT_RUN (BATCH_ID, START_DT) KEY (BATCH_ID) VALUES (?, ?)")) {
            ps.setLong(1, payload.getBatchId());
            if (next != null) {
                ps.setTimestamp(2, Timestamp.valueOf(next));
            }
            ps.executeUpdate();
        }
        return null;
    }

    /**
     * The first start after {@code now}, not before {@code startFrom}. TIME_OFFSET is the minute of the day.
     * DAY_OFFSET is the day in the week (0 = Monday) for WEEKLY, the day in the month (0 = the first) for MONTHLY
     * and the interval in minutes for INTERVAL_MINUTE (counted from startFrom at TIME_OFFSET).
     *
     * @return the next start, or {@code null} for an unknown frequency
     */
    static LocalDateTime nextStart(LocalDate startFrom, String frequency, long dayOffset, long timeOffset,
            LocalDateTime now) {
        LocalDate first = startFrom == null ? now.toLocalDate() : startFrom;
        LocalTime time = LocalTime.MIDNIGHT.plusMinutes(Math.floorMod(timeOffset, 24 * 60));
        if ("INTERVAL_MINUTE".equals(frequency)) {
            long interval = Math.max(1, dayOffset);
            LocalDateTime start = first.atTime(time);
            if (start.isAfter(now)) {
                return start;
            }
            long minutes = java.time.Duration.between(start, now).toMinutes();
            return start.plusMinutes((minutes / interval + 1) * interval);
        }
        if (!"DAILY".equals(frequency) && !"WEEKLY".equals(frequency) && !"MONTHLY".equals(frequency)) {
            return null;
        }
        for (LocalDate day = first.isAfter(now.toLocalDate()) ? first : now.toLocalDate();; day = day.plusDays(1)) {
            boolean dayMatches = switch (frequency) {
                case "WEEKLY" -> day.getDayOfWeek().getValue() - 1 == Math.floorMod(dayOffset, 7);
                case "MONTHLY" -> day.getDayOfMonth() == Math.min(Math.max(dayOffset, 0) + 1, day.lengthOfMonth());
                default -> true;
            };
            if (dayMatches && day.atTime(time).isAfter(now)) {
                return day.atTime(time);
            }
        }
    }
}
