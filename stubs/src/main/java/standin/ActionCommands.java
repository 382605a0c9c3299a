/* Stand-in of the datasqill server (a server that commands other machines; not rebuilt): the commands of
   the action and object dialogs, computed from the request and the repository rows. */
package standin;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.exporttablescript.ExportTableTemplateScriptRequestPayload;
import de.galvevel.datasqill.entity.exporttablescript.ExportTableTemplateScriptResponsePayload;
import de.galvevel.datasqill.entity.refreshdbobjects.RefreshDbObjectsRequestPayload;
import de.galvevel.datasqill.entity.sheet.Sheet;
import de.galvevel.datasqill.entity.sheet.SheetEdge;
import de.galvevel.datasqill.entity.sheet.SheetNode;
import de.galvevel.datasqill.entity.validate.ValidateRequestPayload;
import de.galvevel.datasqill.entity.validate.ValidateResponsePayload;
import de.galvevel.datasqill.entity.validate.ValidationObject;
import de.galvevel.datasqill.serverinterface.ChannelType;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;

/**
 * VALIDATE, REFRESH_DB_OBJECTS and EXPORT_TABLE_TEMPLATE_SCRIPT. The stand-in reaches one database: every
 * external connection (VV_SQTS_DATABASE) is served by the repository database itself, in the connection's first
 * schema; its metadata is read over JDBC.
 */
final class ActionCommands {

    private static final String LAYER = "datasqill server stand-in";

    /** A table name after FROM, JOIN, INTO, UPDATE, TABLE or USING, optionally with its schema. */
    private static final String NAME = "(?:\"[^\"]+\"|[A-Za-z_][\\w$]*)(?:\\.(?:\"[^\"]+\"|[A-Za-z_][\\w$]*))?";
    private static final Pattern TABLE_REFERENCE = Pattern.compile(
            "(?i)\\b(?:FROM|JOIN|INTO|UPDATE|TABLE|USING)\\s+(" + NAME + ")((?:\\s+(?!WHERE|JOIN|ON|SET|GROUP|ORDER|"
                    + "LEFT|RIGHT|INNER|OUTER|FULL|CROSS|UNION|VALUES|SELECT)[A-Za-z_]\\w*)?(?:\\s*,\\s*" + NAME
                    + "(?:\\s+(?!WHERE|JOIN|ON|SET|GROUP|ORDER)[A-Za-z_]\\w*)?)*)");
    private static final Pattern LISTED_NAME = Pattern.compile(",\\s*(" + NAME + ")");

    private ActionCommands() {
    }

    static void register(Map<ServerCommand, DatasqillServerStandIn.Handler> handlers) {
        handlers.put(ServerCommand.VALIDATE, ActionCommands::validate);
        handlers.put(ServerCommand.REFRESH_DB_OBJECTS, ActionCommands::refreshDbObjects);
        handlers.put(ServerCommand.EXPORT_TABLE_TEMPLATE_SCRIPT, ActionCommands::exportTableTemplateScript);
    }

    /**
     * VALIDATE: prepares the action's SQL on the connection of the action (attribute CONNECTION, else of its targets,
     * else of its sources) and compares the tables the statement names with the objects of the sheet. Invalid SQL is
     * answered with the response's error (message of the database) and the error position.
     */
    private static Object validate(ServerRequest request, Connection conn) throws Exception {
        ValidateRequestPayload payload = request.getPayload(ValidateRequestPayload.class);
        Sheet sheet = payload == null ? null : payload.getSheet();
        SheetNode action = sheet == null ? null : sheet.getNodes().stream()
                .filter(node -> "ACTION".equals(node.getNodeType())).findFirst().orElse(null);
        if (action == null) {
            throw DatasqillServerStandIn.illegalPayload("VALIDATE", "the sheet has no action node");
        }
        String module = action.getAttributes().get("module");
        String sql = action.getAttributes().get("action");
        StringBuilder log = new StringBuilder("Validating action " + action.getId() + " '" + action.getName()
                + "' of module " + module + "\n");

        List<SheetNode> targets = new ArrayList<>();
        List<SheetNode> sources = new ArrayList<>();
        for (SheetEdge edge : sheet.getEdges()) {
            for (SheetNode node : sheet.getNodes()) {
                if ("OBJECT".equals(node.getNodeType()) && node.getId() != null) {
                    if (node.getId().equals(edge.getToId()) && action.getId().equals(edge.getFromId())) {
                        targets.add(node);
                    } else if (node.getId().equals(edge.getFromId()) && action.getId().equals(edge.getToId())) {
                        sources.add(node);
                    }
                }
            }
        }

        String dataType = null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT MODULE_ACTION_DATA_TYPE FROM VV_SQTS_MODULE WHERE MODULE = ?")) {
            ps.setString(1, module);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new DatasqillException(DatasqillErrorID.ERR_OBJECT_NOT_FOUND, LAYER, "VALIDATE",
                            "ActionCommands.validate", "Unknown module: " + module, null);
                }
                dataType = rs.getString(1);
            }
        }

        String connectionId = action.getAttributes().get("CONNECTION");
        for (SheetNode node : targets.isEmpty() ? sources : targets) {
            // an id below 1 ("(connection of the targets)" is -1) counts as none
            if (connectionId == null || connectionId.isBlank() || Long.parseLong(connectionId.trim()) < 1) {
                connectionId = node.getAttributes().get("connectionId");
            }
        }
        String defaultSchema = null;
        String connectionName = null;
        if (connectionId != null && !connectionId.isBlank() && !"0".equals(connectionId)) {
            try (PreparedStatement ps = conn.prepareStatement("""
                    SELECT D.DATABASE_NAME, (SELECT MIN(S.SCHEMA_NAME) FROM VV_SQTS_DATABASE_SCHEMA S
                                              WHERE S.DATABASE_ID = D.DATABASE_ID)
                      FROM VV_SQTS_DATABASE D WHERE D.DATABASE_ID = ?""")) {
                ps.setLong(1, Long.parseLong(connectionId.trim()));
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        connectionName = rs.getString(1);
                        defaultSchema = rs.getString(2);
                    }
                }
            }
        }

        ValidateResponsePayload response = new ValidateResponsePayload();
        response.setResultingStatement(sql == null ? "" : sql);
        ServerResponse.Error error = null;
        List<ValidationObject> objects = new ArrayList<>();
        if ("SQL".equals(dataType)) {
            if (connectionName == null) {
                error = new ServerResponse.Error(null, "No connection: set the attribute CONNECTION or link a target "
                        + "object that has a connection.", null);
            } else if (sql == null || sql.isBlank()) {
                error = new ServerResponse.Error(null, "The action has no SQL statement.", null);
            } else {
                log.append("Connection ").append(connectionName).append(" (").append(connectionId.trim())
                        .append("), schema ").append(defaultSchema).append('\n');
                if (defaultSchema != null) {
                    conn.setSchema(defaultSchema);
                }
                String statement = sql.strip();
                if (statement.endsWith(";")) {
                    statement = statement.substring(0, statement.length() - 1);
                }
                try (PreparedStatement ps = conn.prepareStatement(statement)) {
                    log.append("Statement prepared without errors\n");
                } catch (SQLException e) {
                    log.append("Statement refused: ").append(e.getSQLState()).append('\n');
                    error = new ServerResponse.Error(e.getErrorCode(), e.getMessage(), null);
                    response.setErrorPosition(errorPosition(sql, e.getMessage()));
                }
            }
            if (error == null) {
                objects.addAll(usedObjects(sql, defaultSchema == null ? "" : defaultSchema));
            }
        } else {
            log.append("Module data type ").append(dataType).append(": the action code is not checked\n");
        }
        // objects of the model that the statement does not use
        List<SheetNode> modelled = new ArrayList<>(sources);
        modelled.addAll(targets);
        for (ValidationObject used : objects) {
            used.setDefinedInModel(modelled.stream().anyMatch(node -> sameObject(node, used)));
        }
        for (SheetNode node : modelled) {
            if (objects.stream().noneMatch(used -> sameObject(node, used))) {
                ValidationObject object = new ValidationObject();
                object.setCommonObjectType("TABLE");
                object.setCommonObjectOwner(node.getAttributes().get("field2"));
                object.setCommonObjectName(node.getName());
                object.setUsedInQuery("SQL".equals(dataType) && error == null ? false : null);
                object.setDefinedInModel(true);
                objects.add(object);
            }
        }
        response.setValidationObjects(objects);
        ServerResponse answer = new ServerResponse(request.getRequestId(), response);
        answer.setError(error);
        Map<String, String> debugData = new LinkedHashMap<>();
        debugData.put(ChannelType.log.name(), log.toString());
        answer.setDebugData(debugData);
        return answer;
    }

    /** The position of the error in the statement: H2 marks it with [*], else the first name the message quotes. */
    private static Integer errorPosition(String sql, String message) {
        int start = message.indexOf('"');
        int mark = message.indexOf("[*]");
        if (start >= 0 && mark > start) {
            String before = message.substring(start + 1, mark);
            int at = sql.indexOf(before);
            if (at >= 0) {
                return at + before.length();
            }
            return before.length();
        }
        Matcher quoted = Pattern.compile("\"([^\"]+)\"").matcher(message);
        if (quoted.find()) {
            String name = quoted.group(1).toUpperCase(Locale.ROOT);
            int at = sql.toUpperCase(Locale.ROOT).indexOf(name);
            return at >= 0 ? at : null;
        }
        return null;
    }

    /** The tables the statement names (after FROM, JOIN, INTO, UPDATE, TABLE, USING, and in FROM lists). */
    private static List<ValidationObject> usedObjects(String sql, String defaultSchema) {
        String text = sql.replaceAll("--[^\\n]*", " ").replaceAll("(?s)/\\*.*?\\*/", " ");
        List<String> names = new ArrayList<>();
        Matcher matcher = TABLE_REFERENCE.matcher(text);
        while (matcher.find()) {
            names.add(matcher.group(1));
            Matcher listed = LISTED_NAME.matcher(matcher.group(2));
            while (listed.find()) {
                names.add(listed.group(1));
            }
        }
        List<ValidationObject> objects = new ArrayList<>();
        for (String name : names) {
            String[] parts = name.split("\\.");
            ValidationObject object = new ValidationObject();
            object.setCommonObjectType("TABLE");
            object.setCommonObjectOwner(parts.length > 1 ? identifier(parts[0]) : defaultSchema);
            object.setCommonObjectName(identifier(parts[parts.length - 1]));
            object.setUsedInQuery(true);
            if (objects.stream().noneMatch(o -> o.getCommonObjectOwner().equals(object.getCommonObjectOwner())
                    && o.getCommonObjectName().equals(object.getCommonObjectName()))) {
                objects.add(object);
            }
        }
        return objects;
    }

    private static String identifier(String name) {
        return name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase(Locale.ROOT);
    }

    private static boolean sameObject(SheetNode node, ValidationObject object) {
        String owner = node.getAttributes().get("field2");
        return node.getName() != null && node.getName().equalsIgnoreCase(object.getCommonObjectName())
                && (owner == null || owner.isBlank() || owner.equalsIgnoreCase(object.getCommonObjectOwner()));
    }

    /**
     * REFRESH_DB_OBJECTS: replaces the rows of VV_SQTS_DATABASE_OBJECT of the connection with the tables and views
     * its schemas (VV_SQTS_DATABASE_SCHEMA) hold now.
     */
    private static Object refreshDbObjects(ServerRequest request, Connection conn) throws Exception {
        RefreshDbObjectsRequestPayload payload = request.getPayload(RefreshDbObjectsRequestPayload.class);
        if (payload == null || payload.getDatabaseId() == null) {
            throw DatasqillServerStandIn.illegalPayload("REFRESH_DB_OBJECTS", "databaseId is required");
        }
        long databaseId = payload.getDatabaseId();
        List<String> schemas = connectionSchemas(conn, databaseId, "REFRESH_DB_OBJECTS");
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM VV_SQTS_DATABASE_OBJECT WHERE DATABASE_ID = ?")) {
            ps.setLong(1, databaseId);
            ps.executeUpdate();
        }
        DatabaseMetaData meta = conn.getMetaData();
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO VV_SQTS_DATABASE_OBJECT (DATABASE_ID, SCHEMA_NAME, OBJECT_NAME) VALUES (?, ?, ?)")) {
            for (String schema : schemas) {
                try (ResultSet rs = meta.getTables(null, schema, "%", new String[] { "TABLE", "VIEW", "BASE TABLE" })) {
                    while (rs.next()) {
                        ps.setLong(1, databaseId);
                        ps.setString(2, rs.getString("TABLE_SCHEM"));
                        ps.setString(3, rs.getString("TABLE_NAME"));
                        ps.addBatch();
                    }
                }
            }
            ps.executeBatch();
        }
        return null;
    }

    /** The schemas of a connection; an unknown connection is not found. */
    private static List<String> connectionSchemas(Connection conn, long databaseId, String command) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM VV_SQTS_DATABASE WHERE DATABASE_ID = ?")) {
            ps.setLong(1, databaseId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new DatasqillException(DatasqillErrorID.ERR_OBJECT_NOT_FOUND, LAYER, command,
                            "ActionCommands", "No connection " + databaseId, null);
                }
            }
        }
        List<String> schemas = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT SCHEMA_NAME FROM VV_SQTS_DATABASE_SCHEMA WHERE DATABASE_ID = ? ORDER BY SCHEMA_NAME")) {
            ps.setLong(1, databaseId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    schemas.add(rs.getString(1));
                }
            }
        }
        return schemas;
    }

    /**
     * EXPORT_TABLE_TEMPLATE_SCRIPT: the CREATE TABLE statement of a table of a connection, from the JDBC metadata.
     * Templates: EXPORT and TABLE (the table as it is), VERSIONING (plus the SQDV_* versioning columns); any other
     * name is not found.
     */
    private static Object exportTableTemplateScript(ServerRequest request, Connection conn) throws Exception {
        ExportTableTemplateScriptRequestPayload payload = request.getPayload(ExportTableTemplateScriptRequestPayload.class);
        if (payload == null || payload.getDatabaseId() == null || payload.getObjectName() == null
                || payload.getObjectName().isBlank()) {
            throw DatasqillServerStandIn.illegalPayload("EXPORT_TABLE_TEMPLATE_SCRIPT",
                    "databaseId and objectName are required");
        }
        String config = payload.getConfig() == null ? "EXPORT" : payload.getConfig();
        if (!List.of("EXPORT", "TABLE", "VERSIONING").contains(config)) {
            throw new DatasqillException(DatasqillErrorID.ERR_OBJECT_NOT_FOUND, LAYER, "EXPORT_TABLE_TEMPLATE_SCRIPT",
                    "ActionCommands.exportTableTemplateScript", "No table template " + config, null);
        }
        List<String> schemas = connectionSchemas(conn, payload.getDatabaseId(), "EXPORT_TABLE_TEMPLATE_SCRIPT");
        String schema = payload.getSchemaName() == null || payload.getSchemaName().isBlank()
                ? (schemas.isEmpty() ? conn.getSchema() : schemas.get(0)) : payload.getSchemaName();
        DatabaseMetaData meta = conn.getMetaData();
        String table = null;
        for (String name : List.of(payload.getObjectName(), payload.getObjectName().toUpperCase(Locale.ROOT))) {
            for (String owner : List.of(schema, schema.toUpperCase(Locale.ROOT))) {
                try (ResultSet rs = meta.getTables(null, owner, name, null)) {
                    if (table == null && rs.next()) {
                        schema = rs.getString("TABLE_SCHEM");
                        table = rs.getString("TABLE_NAME");
                    }
                }
            }
        }
        if (table == null) {
            throw new DatasqillException(DatasqillErrorID.ERR_OBJECT_NOT_FOUND, LAYER, "EXPORT_TABLE_TEMPLATE_SCRIPT",
                    "ActionCommands.exportTableTemplateScript",
                    "Table " + payload.getSchemaName() + "." + payload.getObjectName() + " not found", null);
        }
        List<String> lines = new ArrayList<>();
        try (ResultSet rs = meta.getColumns(null, schema, table, "%")) {
            while (rs.next()) {
                String type = rs.getString("TYPE_NAME");
                int size = rs.getInt("COLUMN_SIZE");
                int scale = rs.getInt("DECIMAL_DIGITS");
                if (type.matches("(?i)CHARACTER VARYING|VARCHAR|CHARACTER|CHAR")) {
                    type += "(" + size + ")";
                } else if (type.matches("(?i)NUMERIC|DECIMAL")) {
                    type += "(" + size + (scale > 0 ? ", " + scale : "") + ")";
                }
                lines.add("    " + rs.getString("COLUMN_NAME") + " " + type
                        + ("NO".equals(rs.getString("IS_NULLABLE")) ? " NOT NULL" : ""));
            }
        }
        if ("VERSIONING".equals(config)) {
            for (String column : List.of("SQDV_VALID_FROM_DT TIMESTAMP NOT NULL", "SQDV_VALID_TO_DT TIMESTAMP NOT NULL",
                    "SQDV_DELETE_FLAG CHAR(1) NOT NULL", "SQDV_INSERT_TRX_ID BIGINT", "SQDV_INSERT_USER VARCHAR(400)")) {
                if (lines.stream().noneMatch(line -> line.trim().startsWith(column.split(" ")[0] + " "))) {
                    lines.add("    " + column);
                }
            }
        }
        List<String> keys = new ArrayList<>();
        try (ResultSet rs = meta.getPrimaryKeys(null, schema, table)) {
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME"));
            }
        }
        if (!keys.isEmpty()) {
            lines.add("    PRIMARY KEY (" + String.join(", ", keys) + ")");
        }
        String nl = System.lineSeparator();
        ExportTableTemplateScriptResponsePayload response = new ExportTableTemplateScriptResponsePayload();
        response.setTableScript("CREATE TABLE " + schema + "." + table + " (" + nl + String.join("," + nl, lines) + nl
                + ");" + nl);
        return response;
    }
}
