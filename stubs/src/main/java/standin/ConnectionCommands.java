/* Stand-in of the datasqill server (a server that commands other machines; not rebuilt): the commands of
   the connections settings of a TransDB, computed from the request and the repository rows. */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.hjson.JsonValue;
import org.hjson.Stringify;

import de.galvevel.datasqill.deployment.DeployRepositoryRequestPayload;
import de.galvevel.datasqill.deployment.DeployRepositoryResponsePayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportSheetScriptResponsePayload;
import de.galvevel.datasqill.json.JsonMapper;
import de.galvevel.datasqill.repository.DsRepository;
import de.galvevel.datasqill.repository.dsconnection.DsConnection;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionData;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionSchema;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionTrigger;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionType;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionTypeTrigger;
import de.galvevel.datasqill.repository.dsconnection.DsStatementSet;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;

/**
 * EXPORT_CONNECTIONS_SCRIPT reads the connections repository (connections, their schemas and triggers, connection
 * types and their triggers, statement sets) and answers it as a script, the Hjson text of a {@code DsRepository}.
 * DEPLOY_REPOSITORY validates a repository of that form and writes it back: the VV_ tables get exactly the sent
 * rows, the versioned trigger tables a new version of each changed trigger. (LOCK / RENEW_LOCK / UNLOCK of
 * CONNECTIONS are the generic ones of {@link DatasqillServerStandIn}.)
 */
final class ConnectionCommands {

    /** The rows of a versioned (TV_) table that are valid now. */
    private static final String CURRENT = " SQDV_VALID_TO_DT = TIMESTAMP '9999-12-31 00:00:00' AND SQDV_DELETE_FLAG = 'N'";

    @FunctionalInterface
    private interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    private ConnectionCommands() {
    }

    static void register(Map<ServerCommand, DatasqillServerStandIn.Handler> handlers) {
        handlers.put(ServerCommand.EXPORT_CONNECTIONS_SCRIPT, ConnectionCommands::exportConnectionsScript);
        handlers.put(ServerCommand.DEPLOY_REPOSITORY, ConnectionCommands::deployRepository);
    }

    /** EXPORT_CONNECTIONS_SCRIPT: the connections repository as script text. */
    private static Object exportConnectionsScript(ServerRequest request, Connection conn) throws Exception {
        DsRepository repository = new DsRepository();
        repository.setConnectionData(readConnectionData(conn));
        String json = JsonMapper.objectMapper().writeValueAsString(repository);
        ExportSheetScriptResponsePayload payload = new ExportSheetScriptResponsePayload();
        payload.setSheetScript(JsonValue.readJSON(json).toString(Stringify.HJSON));
        payload.setFileEncoding("UTF-8");
        return payload;
    }

    static DsConnectionData readConnectionData(Connection conn) throws SQLException {
        DsConnectionData data = new DsConnectionData();
        data.setConnections(query(conn, "SELECT DATABASE_ID, DATABASE_NAME, SORTING, DATABASE_TYPE_ID, COLOR, PRIORITY,"
                + " FIXED_SCHEMA, AUTO_REFRESH_METADATA FROM VV_SQTS_DATABASE ORDER BY SORTING, DATABASE_ID", rs -> {
                    DsConnection c = new DsConnection();
                    c.setConnectionId(rs.getObject(1, Long.class));
                    c.setConnectionName(rs.getString(2));
                    c.setSorting(rs.getString(3));
                    c.setConnectionTypeId(rs.getObject(4, Long.class));
                    c.setColor(rs.getString(5));
                    c.setPriority(rs.getObject(6, Long.class));
                    c.setFixedSchema(rs.getString(7));
                    c.setAutoRefreshMetadata(rs.getString(8));
                    return c;
                }));
        data.setConnectionSchemas(query(conn, "SELECT DATABASE_ID, SCHEMA_NAME, GRANT_ALLOWED"
                + " FROM VV_SQTS_DATABASE_SCHEMA ORDER BY DATABASE_ID, SCHEMA_NAME", rs -> {
                    DsConnectionSchema s = new DsConnectionSchema();
                    s.setConnectionId(rs.getObject(1, Long.class));
                    s.setSchemaName(rs.getString(2));
                    s.setGrantAllowed(rs.getString(3));
                    return s;
                }));
        data.setConnectionTypes(query(conn, "SELECT DATABASE_TYPE_ID, DATABASE_TYPE_NAME, DATABASE_TYPE_CLASS,"
                + " TABLE_METADATA_QUERY_ID, COLUMN_METADATA_QUERY_ID, DEPENDENCY_METADATA_QUERY_ID"
                + " FROM VV_SQTS_DATABASE_TYPE ORDER BY DATABASE_TYPE_ID", rs -> {
                    DsConnectionType t = new DsConnectionType();
                    t.setConnectionTypeId(rs.getObject(1, Long.class));
                    t.setConnectionTypeName(rs.getString(2));
                    t.setConnectionTypeClass(rs.getString(3));
                    t.setTableMetadataStatementId(rs.getObject(4, Long.class));
                    t.setColumnMetadataStatementId(rs.getObject(5, Long.class));
                    t.setDependencyMetadataStatementId(rs.getObject(6, Long.class));
                    return t;
                }));
        data.setConnectionTriggers(query(conn, "SELECT DATABASE_ID, TRIGGER_NAME, STATEMENT_SET_NAME"
                + " FROM TV_DATASQILL_DATABASE_TRIGGER WHERE" + CURRENT + " ORDER BY DATABASE_ID, TRIGGER_NAME", rs -> {
                    DsConnectionTrigger t = new DsConnectionTrigger();
                    t.setDatabaseId(rs.getObject(1, Long.class));
                    t.setTriggerName(rs.getString(2));
                    t.setStatementSetName(rs.getString(3));
                    return t;
                }));
        data.setConnectionTypeTriggers(query(conn, "SELECT DATABASE_TYPE_ID, TRIGGER_NAME, STATEMENT_SET_NAME"
                + " FROM TV_DATASQILL_DATABASE_TYPE_TRIGGER WHERE" + CURRENT + " ORDER BY DATABASE_TYPE_ID, TRIGGER_NAME",
                rs -> {
                    DsConnectionTypeTrigger t = new DsConnectionTypeTrigger();
                    t.setDatabaseTypeId(rs.getObject(1, Long.class));
                    t.setTriggerName(rs.getString(2));
                    t.setStatementSetName(rs.getString(3));
                    return t;
                }));
        data.setStatementSets(query(conn, "SELECT STATEMENT_SET_NAME, SORTING, METHOD, IGNORE_ERRORS, STATEMENT,"
                + " DESCRIPTION FROM VV_DATASQILL_STATEMENT_SET ORDER BY STATEMENT_SET_NAME, SORTING", rs -> {
                    DsStatementSet s = new DsStatementSet();
                    s.setStatementSetName(rs.getString(1));
                    s.setSorting(rs.getObject(2, Long.class));
                    s.setMethod(rs.getString(3));
                    s.setIgnoreErrors("Y".equals(rs.getString(4)) ? 'Y' : 'N');
                    s.setStatement(rs.getString(5));
                    s.setDescription(rs.getString(6));
                    return s;
                }));
        return data;
    }

    /**
     * DEPLOY_REPOSITORY: validates each repository (option "validate" = "true") and writes it. Validation errors
     * are answered in resultLists.error and nothing is written.
     */
    private static Object deployRepository(ServerRequest request, Connection conn) throws Exception {
        DeployRepositoryRequestPayload payload = request.getPayload(DeployRepositoryRequestPayload.class);
        List<DsRepository> repositories = payload == null ? null
                : payload.getDsRepositories() != null ? payload.getDsRepositories()
                : payload.getDsRepository() != null ? List.of(payload.getDsRepository()) : null;
        if (repositories == null || repositories.isEmpty()
                || repositories.stream().anyMatch(r -> r == null || r.getConnectionData() == null)) {
            throw DatasqillServerStandIn.illegalPayload("DEPLOY_REPOSITORY", "a repository with connectionData is required");
        }
        boolean validate = payload.getDeployOptions() != null && payload.getDeployOptions().getOptions() != null
                && "true".equals(payload.getDeployOptions().getOptions().get("validate"));
        DeployRepositoryResponsePayload response = new DeployRepositoryResponsePayload();
        List<String> errors = new ArrayList<>();
        if (validate) {
            for (DsRepository repository : repositories) {
                errors.addAll(validate(repository.getConnectionData(), conn));
            }
        }
        if (!errors.isEmpty()) {
            response.setResultLists(Map.of("error", errors));
            return response;
        }
        for (DsRepository repository : repositories) {
            write(repository.getConnectionData(), conn);
        }
        return response;
    }

    /** The mistakes of the connection data, as messages. */
    private static List<String> validate(DsConnectionData data, Connection conn) throws SQLException {
        List<String> errors = new ArrayList<>();
        Set<Long> typeIds = new HashSet<>();
        list(data.getConnectionTypes()).forEach(t -> typeIds.add(t.getConnectionTypeId()));
        Set<String> statementSetNames = new HashSet<>();
        Set<String> statementSetKeys = new HashSet<>();
        for (DsStatementSet s : list(data.getStatementSets())) {
            if (isBlank(s.getStatementSetName()) || s.getSorting() == null) {
                errors.add("Statement set without name or sorting: " + s.getStatementSetName());
            } else if (!statementSetKeys.add(s.getStatementSetName() + "\u0000" + s.getSorting())) {
                errors.add("Statement set " + s.getStatementSetName() + " has sorting " + s.getSorting() + " twice");
            }
            statementSetNames.add(s.getStatementSetName());
        }
        Set<Long> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (DsConnection c : list(data.getConnections())) {
            if (c.getConnectionId() == null || !ids.add(c.getConnectionId())) {
                errors.add("Connection " + c.getConnectionName() + ": missing or duplicate id " + c.getConnectionId());
            }
            if (isBlank(c.getConnectionName())) {
                errors.add("Connection with id " + c.getConnectionId() + " has no name");
            } else if (!names.add(c.getConnectionName())) {
                errors.add("Connection name " + c.getConnectionName() + " is used twice");
            }
            if (!typeIds.contains(c.getConnectionTypeId())) {
                errors.add("Connection " + c.getConnectionName() + ": unknown connection type " + c.getConnectionTypeId());
            }
        }
        for (DsConnectionSchema s : list(data.getConnectionSchemas())) {
            if (!ids.contains(s.getConnectionId()) || isBlank(s.getSchemaName())) {
                errors.add("Schema " + s.getSchemaName() + " of unknown connection " + s.getConnectionId());
            }
        }
        for (DsConnectionTrigger t : list(data.getConnectionTriggers())) {
            if (!ids.contains(t.getDatabaseId()) || !statementSetNames.contains(t.getStatementSetName())) {
                errors.add("Trigger " + t.getTriggerName() + " of connection " + t.getDatabaseId()
                        + ": unknown connection or statement set " + t.getStatementSetName());
            }
        }
        for (DsConnectionTypeTrigger t : list(data.getConnectionTypeTriggers())) {
            if (!typeIds.contains(t.getDatabaseTypeId()) || !statementSetNames.contains(t.getStatementSetName())) {
                errors.add("Trigger " + t.getTriggerName() + " of connection type " + t.getDatabaseTypeId()
                        + ": unknown connection type or statement set " + t.getStatementSetName());
            }
        }
        for (Object[] used : query(conn, "SELECT d.DATABASE_ID, d.DATABASE_NAME, COUNT(*) FROM VV_SQTS_DATABASE d"
                + " JOIN VV_SQTS_OBJECT o ON o.DATABASE_ID = d.DATABASE_ID GROUP BY d.DATABASE_ID, d.DATABASE_NAME",
                rs -> new Object[] { rs.getLong(1), rs.getString(2), rs.getLong(3) })) {
            if (!ids.contains((Long) used[0])) {
                errors.add("Connection " + used[1] + " is used by " + used[2] + " objects and cannot be deleted");
            }
        }
        return errors;
    }

    /** Writes the connection data: the VV_ tables hold exactly its rows, the TV_ trigger tables get new versions. */
    private static void write(DsConnectionData data, Connection conn) throws SQLException {
        List<DsConnection> connections = list(data.getConnections());
        replace(conn, "VV_SQTS_DATABASE", "DATABASE_ID", connections.stream().map(c -> Arrays.<Object>asList(
                c.getConnectionId())).toList());
        for (DsConnection c : connections) {
            update(conn, "MERGE INTO VV_SQTS_DATABASE (DATABASE_ID, DATABASE_NAME, DATABASE_TYPE_ID, PRIORITY, FIXED_SCHEMA,"
                    + " AUTO_REFRESH_METADATA, SORTING, COLOR) KEY (DATABASE_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    c.getConnectionId(), c.getConnectionName(), c.getConnectionTypeId(), c.getPriority(),
                    c.getFixedSchema(), c.getAutoRefreshMetadata(), c.getSorting(), c.getColor());
        }
        List<DsConnectionSchema> schemas = list(data.getConnectionSchemas());
        replace(conn, "VV_SQTS_DATABASE_SCHEMA", "DATABASE_ID, SCHEMA_NAME", schemas.stream().map(s -> Arrays.<Object>asList(
                s.getConnectionId(), s.getSchemaName())).toList());
        for (DsConnectionSchema s : schemas) {
            update(conn, "MERGE INTO VV_SQTS_DATABASE_SCHEMA (DATABASE_ID, SCHEMA_NAME, GRANT_ALLOWED)"
                    + " KEY (DATABASE_ID, SCHEMA_NAME) VALUES (?, ?, ?)",
                    s.getConnectionId(), s.getSchemaName(), s.getGrantAllowed());
        }
        List<DsConnectionType> types = list(data.getConnectionTypes());
        replace(conn, "VV_SQTS_DATABASE_TYPE", "DATABASE_TYPE_ID", types.stream().map(t -> Arrays.<Object>asList(
                t.getConnectionTypeId())).toList());
        for (DsConnectionType t : types) {
            update(conn, "MERGE INTO VV_SQTS_DATABASE_TYPE (DATABASE_TYPE_ID, DATABASE_TYPE_NAME, DATABASE_TYPE_CLASS,"
                    + " TABLE_METADATA_QUERY_ID, COLUMN_METADATA_QUERY_ID, DEPENDENCY_METADATA_QUERY_ID)"
                    + " KEY (DATABASE_TYPE_ID) VALUES (?, ?, ?, ?, ?, ?)", t.getConnectionTypeId(),
                    t.getConnectionTypeName(), t.getConnectionTypeClass(), t.getTableMetadataStatementId(),
                    t.getColumnMetadataStatementId(), t.getDependencyMetadataStatementId());
        }
        List<DsStatementSet> statementSets = list(data.getStatementSets());
        replace(conn, "VV_DATASQILL_STATEMENT_SET", "STATEMENT_SET_NAME, SORTING", statementSets.stream()
                .map(s -> Arrays.<Object>asList(s.getStatementSetName(), s.getSorting())).toList());
        for (DsStatementSet s : statementSets) {
            update(conn, "MERGE INTO VV_DATASQILL_STATEMENT_SET (STATEMENT_SET_NAME, SORTING, METHOD, IGNORE_ERRORS,"
                    + " STATEMENT, DESCRIPTION) KEY (STATEMENT_SET_NAME, SORTING) VALUES (?, ?, ?, ?, ?, ?)",
                    s.getStatementSetName(), s.getSorting(), s.getMethod(), s.getIgnoreErrors() == 'Y' ? "Y" : "N",
                    s.getStatement(), s.getDescription());
        }
        Map<List<Object>, String> triggers = new LinkedHashMap<>();
        list(data.getConnectionTriggers()).forEach(t -> triggers.put(Arrays.<Object>asList(t.getDatabaseId(), t.getTriggerName()),
                t.getStatementSetName()));
        newVersions(conn, "TV_DATASQILL_DATABASE_TRIGGER", "DATABASE_ID", triggers);
        Map<List<Object>, String> typeTriggers = new LinkedHashMap<>();
        list(data.getConnectionTypeTriggers()).forEach(t -> typeTriggers.put(
                Arrays.<Object>asList(t.getDatabaseTypeId(), t.getTriggerName()), t.getStatementSetName()));
        newVersions(conn, "TV_DATASQILL_DATABASE_TYPE_TRIGGER", "DATABASE_TYPE_ID", typeTriggers);
    }

    /** Deletes the rows of a VV_ table whose key is not among the given keys. */
    private static void replace(Connection conn, String table, String keyColumns, List<List<Object>> keys)
            throws SQLException {
        for (Object[] row : query(conn, "SELECT " + keyColumns + " FROM " + table, rs -> {
            Object[] key = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < key.length; i++) {
                key[i] = rs.getObject(i + 1);
            }
            return key;
        })) {
            if (!keys.contains(Arrays.asList(row))) {
                update(conn, "DELETE FROM " + table + " WHERE (" + keyColumns + ") = (" + "?, ".repeat(row.length - 1)
                        + "?)", row);
            }
        }
    }

    /**
     * Closes the valid rows of a versioned trigger table that are gone or changed and inserts a new version of each
     * new or changed trigger.
     */
    private static void newVersions(Connection conn, String table, String idColumn, Map<List<Object>, String> triggers)
            throws SQLException {
        Map<List<Object>, String> current = new HashMap<>();
        for (Object[] row : query(conn, "SELECT " + idColumn + ", TRIGGER_NAME, STATEMENT_SET_NAME FROM " + table
                + " WHERE" + CURRENT, rs -> new Object[] { rs.getLong(1), rs.getString(2), rs.getString(3) })) {
            current.put(Arrays.asList(row[0], row[1]), (String) row[2]);
        }
        for (Map.Entry<List<Object>, String> row : current.entrySet()) {
            if (!Objects.equals(triggers.get(row.getKey()), row.getValue())) {
                update(conn, "UPDATE " + table + " SET SQDV_VALID_TO_DT = LOCALTIMESTAMP WHERE " + idColumn
                        + " = ? AND TRIGGER_NAME = ? AND" + CURRENT, row.getKey().toArray());
            }
        }
        for (Map.Entry<List<Object>, String> row : triggers.entrySet()) {
            if (!current.containsKey(row.getKey()) || !Objects.equals(current.get(row.getKey()), row.getValue())) {
                update(conn, "INSERT INTO " + table + " (" + idColumn + ", TRIGGER_NAME, STATEMENT_SET_NAME)"
                        + " VALUES (?, ?, ?)", row.getKey().get(0), row.getKey().get(1), row.getValue());
            }
        }
    }

    private static <T> List<T> query(Connection conn, String sql, RowReader<T> reader) throws SQLException {
        List<T> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                rows.add(reader.read(rs));
            }
        }
        return rows;
    }

    private static void update(Connection conn, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    private static <T> List<T> list(List<T> list) {
        return list == null ? List.of() : list;
    }

    private static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
