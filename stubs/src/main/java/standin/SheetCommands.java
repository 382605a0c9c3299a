/* Stand-in of the datasqill server (a server that commands other machines; not rebuilt): the commands of
   the tree, transformation folders and sheets, the sheet editor, computed from the request and the repository rows. */
package standin;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.datasqill.entity.DsEntity;
import de.datasqill.entity.DsEntityType;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.deletesheet.DeleteSheetRequestPayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportDeletedSheetScriptRequestPayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportDeletedSheetScriptResponsePayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportSheetScriptRequestPayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportSheetScriptResponsePayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportTransformationFolderScriptRequestPayload;
import de.galvevel.datasqill.entity.exporttablescript.ExportTableScriptRequestPayload;
import de.galvevel.datasqill.entity.exporttablescript.ExportTableScriptResponsePayload;
import de.galvevel.datasqill.entity.sheetvalidate.SheetValidationError;
import de.galvevel.datasqill.entity.sheetvalidate.SheetValidationRequestPayload;
import de.galvevel.datasqill.entity.sheetvalidate.SheetValidationResponsePayload;
import de.galvevel.datasqill.entity.tree.ReadTreeAncestorsRequestPayload;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.datasqill.entity.usage.UsageGroup;
import de.galvevel.datasqill.entity.usage.UsageMetadata;
import de.galvevel.datasqill.entity.usage.UsageMetadataRequestPayload;
import de.galvevel.datasqill.entity.usage.UsageRequestPayload;
import de.galvevel.datasqill.entity.usage.UsageResponsePayload;
import de.galvevel.datasqill.json.JsonMapper;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;

final class SheetCommands {

    private static final String LAYER = "datasqill server stand-in";

    private static final String ENCODING = "UTF-8";

    /** The tables of a sheet's content, each with the column that names the sheet. */
    private static final String[] SHEET_TABLES = { "VV_SQTS_LAYOUT", "VV_SQTS_ACTION_ATTRIBUTE",
            "VV_DATASQILL_ACTION_TRIGGER", "VV_SQTS_ACTION_SOURCE", "VV_SQTS_ACTION_TARGET", "VV_SQTS_ACTION",
            "VV_SQTS_OBJECT", "VV_SQTS_DIAGRAM_GROUP" };

    /** The fields the usage search looks in: location name, field (column), shown name. */
    private static final String[][] USAGE_FIELDS = {
            { "Folder", "SQTS_DIAGRAM_FOLDER_NAME", "Name" },
            { "Sheet", "SQTS_DIAGRAM_GROUP_NAME", "Name" },
            { "Sheet", "SHEET_DOCUMENTATION", "Documentation" },
            { "Action", "ACTION_NAME", "Name" },
            { "Action", "ACTION", "Statement" },
            { "Action", "DESCRIPTION", "Description" },
            { "Action", "DOCUMENTATION", "Documentation" },
            { "Action", "ATTR_VALUE", "Attributes" },
            { "Object", "TAB_NAME", "Name" },
            { "Object", "TAB_OWNER", "Owner" },
            { "Object", "OBJ_DESCRIPTION", "Description" },
            { "Batch", "BATCH_NAME", "Name" } };

    private SheetCommands() {
    }

    static void register(Map<ServerCommand, DatasqillServerStandIn.Handler> handlers) {
        handlers.put(ServerCommand.READ_TREE_ANCESTORS, SheetCommands::readTreeAncestors);
        handlers.put(ServerCommand.EXPORT_SHEET_SCRIPT, SheetCommands::exportSheetScript);
        handlers.put(ServerCommand.EXPORT_DELETED_SHEET_SCRIPT, SheetCommands::exportDeletedSheetScript);
        handlers.put(ServerCommand.EXPORT_TRANSFORMATION_FOLDER_SCRIPT, SheetCommands::exportFolderScript);
        handlers.put(ServerCommand.DELETE_SHEET, SheetCommands::deleteSheet);
        handlers.put(ServerCommand.SHEET_VALIDATION, SheetCommands::sheetValidation);
        handlers.put(ServerCommand.EXPORT_TABLE_SCRIPT, SheetCommands::exportTableScript);
        handlers.put(ServerCommand.READ_USAGE_METADATA, SheetCommands::readUsageMetadata);
        handlers.put(ServerCommand.READ_DATASQILL_USAGE, SheetCommands::readUsage);
    }

    /** READ_TREE_ANCESTORS: the folder ids from the top folder down to the given one, walking the parent column. */
    private static Object readTreeAncestors(ServerRequest request, Connection conn) throws Exception {
        ReadTreeAncestorsRequestPayload payload = request.getPayload(ReadTreeAncestorsRequestPayload.class);
        if (payload == null || payload.getFolderId() == null || payload.getFolderTypeId() == null) {
            throw DatasqillServerStandIn.illegalPayload("READ_TREE_ANCESTORS", "folderId and folderTypeId are required");
        }
        String sql = switch (payload.getFolderTypeId().intValue()) {
            case 1 -> "SELECT SQTS_PARENT_DIAGRAM_FOLDER_ID FROM VV_SQTS_DIAGRAM_FOLDER WHERE SQTS_DIAGRAM_FOLDER_ID = ?";
            case 3 -> "SELECT SQTS_PARENT_BATCH_FOLDER_ID FROM VV_SQTS_BATCH_FOLDER WHERE SQTS_BATCH_FOLDER_ID = ?";
            default -> throw DatasqillServerStandIn.illegalPayload("READ_TREE_ANCESTORS",
                    "Folders of type " + payload.getFolderTypeId() + " are not kept in the repository");
        };
        List<Long> ids = new ArrayList<>();
        Long id = payload.getFolderId();
        while (id != null && !ids.contains(id)) {
            ids.add(0, id);
            List<Map<String, Object>> rows = rows(conn, sql, id);
            if (rows.isEmpty()) {
                throw notFound("READ_TREE_ANCESTORS", "Folder " + id + " does not exist");
            }
            Object parent = rows.get(0).values().iterator().next();
            id = parent == null ? null : ((Number) parent).longValue();
        }
        return ids;
    }

    /** EXPORT_SHEET_SCRIPT: the stored sheet as a repository script. */
    private static Object exportSheetScript(ServerRequest request, Connection conn) throws Exception {
        ExportSheetScriptRequestPayload payload = request.getPayload(ExportSheetScriptRequestPayload.class);
        if (payload == null || payload.getSheetId() == null) {
            throw DatasqillServerStandIn.illegalPayload("EXPORT_SHEET_SCRIPT", "sheetId is required");
        }
        ExportSheetScriptResponsePayload response = new ExportSheetScriptResponsePayload();
        response.setSheetScript(script(sheet(conn, "EXPORT_SHEET_SCRIPT", payload.getSheetId())));
        response.setFileEncoding(ENCODING);
        return response;
    }

    /** EXPORT_DELETED_SHEET_SCRIPT: the backup script of a sheet that is about to be deleted. */
    private static Object exportDeletedSheetScript(ServerRequest request, Connection conn) throws Exception {
        ExportDeletedSheetScriptRequestPayload payload = request.getPayload(ExportDeletedSheetScriptRequestPayload.class);
        if (payload == null || payload.getSheetId() == null) {
            throw DatasqillServerStandIn.illegalPayload("EXPORT_DELETED_SHEET_SCRIPT", "sheetId is required");
        }
        Map<String, Object> sheet = sheet(conn, "EXPORT_DELETED_SHEET_SCRIPT", payload.getSheetId());
        ExportDeletedSheetScriptResponsePayload response = new ExportDeletedSheetScriptResponsePayload();
        response.setSheetScript(script(sheet));
        response.setFileName("deleted_" + sheet.get("SQTS_DIAGRAM_GROUP_NAME") + ".dsr");
        response.setFileEncoding(ENCODING);
        return response;
    }

    /** EXPORT_TRANSFORMATION_FOLDER_SCRIPT: the folder tree below a folder, with or without its sheets. */
    private static Object exportFolderScript(ServerRequest request, Connection conn) throws Exception {
        ExportTransformationFolderScriptRequestPayload payload =
                request.getPayload(ExportTransformationFolderScriptRequestPayload.class);
        if (payload == null || payload.getFolderId() == null) {
            throw DatasqillServerStandIn.illegalPayload("EXPORT_TRANSFORMATION_FOLDER_SCRIPT", "folderId is required");
        }
        ExportSheetScriptResponsePayload response = new ExportSheetScriptResponsePayload();
        response.setSheetScript(script(folder(conn, payload.getFolderId(), payload.isWithContent())));
        response.setFileEncoding(ENCODING);
        return response;
    }

    /** DELETE_SHEET: removes the sheet and all its content. */
    private static Object deleteSheet(ServerRequest request, Connection conn) throws Exception {
        DeleteSheetRequestPayload payload = request.getPayload(DeleteSheetRequestPayload.class);
        if (payload == null || payload.getSheetId() == null) {
            throw DatasqillServerStandIn.illegalPayload("DELETE_SHEET", "sheetId is required");
        }
        sheet(conn, "DELETE_SHEET", payload.getSheetId());
        for (String table : SHEET_TABLES) {
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + table + " WHERE SQTS_DIAGRAM_GROUP_ID = ?")) {
                ps.setLong(1, payload.getSheetId());
                ps.executeUpdate();
            }
        }
        return null;
    }

    /** SHEET_VALIDATION: checks the stored model of each action of the sheet and the objects nothing uses. */
    private static Object sheetValidation(ServerRequest request, Connection conn) throws Exception {
        SheetValidationRequestPayload payload = request.getPayload(SheetValidationRequestPayload.class);
        if (payload == null || payload.getSheetId() == null) {
            throw DatasqillServerStandIn.illegalPayload("SHEET_VALIDATION", "sheetId is required");
        }
        long sheetId = payload.getSheetId();
        sheet(conn, "SHEET_VALIDATION", sheetId);
        List<SheetValidationError> errors = new ArrayList<>();
        for (Map<String, Object> action : rows(conn, "SELECT a.SQTS_ACTION_ID, a.ACTION_NAME, a.ACTION_TYPE, a.ACTION,"
                + " (SELECT COUNT(*) FROM VV_SQTS_MODULE m WHERE m.MODULE = a.ACTION_TYPE) MODULES,"
                + " (SELECT COUNT(*) FROM VV_SQTS_ACTION_SOURCE s WHERE s.SQTS_ACTION_ID = a.SQTS_ACTION_ID) SOURCES,"
                + " (SELECT COUNT(*) FROM VV_SQTS_ACTION_TARGET t WHERE t.SQTS_ACTION_ID = a.SQTS_ACTION_ID) TARGETS"
                + " FROM VV_SQTS_ACTION a WHERE a.SQTS_DIAGRAM_GROUP_ID = ? ORDER BY a.SQTS_ACTION_ID", sheetId)) {
            Integer id = ((Number) action.get("SQTS_ACTION_ID")).intValue();
            String name = (String) action.get("ACTION_NAME");
            if (isBlank(name)) {
                errors.add(error("Action", id, name, 1, "Error", "The action has no name"));
            }
            if (isBlank((String) action.get("ACTION_TYPE"))) {
                errors.add(error("Action", id, name, 2, "Error", "The action has no type"));
            } else if (((Number) action.get("MODULES")).intValue() == 0) {
                errors.add(error("Action", id, name, 3, "Error", "Unknown action type " + action.get("ACTION_TYPE")));
            }
            if (isBlank((String) action.get("ACTION"))) {
                errors.add(error("Action", id, name, 4, "Warning", "The action has no statement"));
            }
            if (((Number) action.get("TARGETS")).intValue() == 0) {
                errors.add(error("Action", id, name, 5, "Error", "The action has no target object"));
            }
            if (((Number) action.get("SOURCES")).intValue() == 0) {
                errors.add(error("Action", id, name, 6, "Warning", "The action has no source object"));
            }
        }
        for (Map<String, Object> object : rows(conn, "SELECT o.SQTS_OBJECT_ID, o.TAB_OWNER, o.TAB_NAME FROM VV_SQTS_OBJECT o"
                + " WHERE o.SQTS_DIAGRAM_GROUP_ID = ? ORDER BY o.SQTS_OBJECT_ID", sheetId)) {
            long id = ((Number) object.get("SQTS_OBJECT_ID")).longValue();
            String name = (String) object.get("TAB_NAME");
            if (isBlank(name)) {
                errors.add(error("Object", null, null, 7, "Error", "Object " + id + " has no name"));
            }
            if (rows(conn, "SELECT 1 FROM VV_SQTS_ACTION_SOURCE WHERE SQTS_OBJECT_ID = ? UNION ALL"
                    + " SELECT 1 FROM VV_SQTS_ACTION_TARGET WHERE SQTS_OBJECT_ID = ?", id, id).isEmpty()) {
                errors.add(error("Object", null, null, 8, "Warning", "Object " + id
                        + (isBlank(name) ? "" : " (" + object.get("TAB_OWNER") + "." + name + ")") + " is not linked to an action"));
            }
        }
        SheetValidationResponsePayload response = new SheetValidationResponsePayload();
        response.setSheetValidationErrors(errors);
        return response;
    }

    /** EXPORT_TABLE_SCRIPT: the DDL of a table of a connection, from the column metadata of the database. */
    private static Object exportTableScript(ServerRequest request, Connection conn) throws Exception {
        ExportTableScriptRequestPayload payload = request.getPayload(ExportTableScriptRequestPayload.class);
        if (payload == null || payload.getDatabaseId() == null || isBlank(payload.getObjectName())) {
            throw DatasqillServerStandIn.illegalPayload("EXPORT_TABLE_SCRIPT", "databaseId and objectName are required");
        }
        if (rows(conn, "SELECT 1 FROM VV_SQTS_DATABASE WHERE DATABASE_ID = ?", payload.getDatabaseId()).isEmpty()) {
            throw notFound("EXPORT_TABLE_SCRIPT", "Connection " + payload.getDatabaseId() + " does not exist");
        }
        // the connections of the stand-in are served by this database
        List<Map<String, Object>> columns = rows(conn, "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH,"
                + " NUMERIC_PRECISION, NUMERIC_SCALE, IS_NULLABLE FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE UPPER(TABLE_SCHEMA) = UPPER(?) AND UPPER(TABLE_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION",
                payload.getSchemaName(), payload.getObjectName());
        if (columns.isEmpty()) {
            throw notFound("EXPORT_TABLE_SCRIPT", "Table " + payload.getSchemaName() + "." + payload.getObjectName()
                    + " does not exist in connection " + payload.getDatabaseId());
        }
        String nl = payload.getLineSeparator() == null ? "\n" : payload.getLineSeparator();
        StringBuilder ddl = new StringBuilder("CREATE TABLE ");
        if (!isBlank(payload.getSchemaName())) {
            ddl.append(payload.getSchemaName()).append('.');
        }
        ddl.append(payload.getObjectName()).append(" (").append(nl);
        for (int i = 0; i < columns.size(); i++) {
            Map<String, Object> column = columns.get(i);
            String type = (String) column.get("DATA_TYPE");
            if (column.get("CHARACTER_MAXIMUM_LENGTH") != null && type.contains("CHAR")) {
                type += "(" + column.get("CHARACTER_MAXIMUM_LENGTH") + ")";
            } else if ("NUMERIC".equals(type) || "DECIMAL".equals(type)) {
                type += "(" + column.get("NUMERIC_PRECISION") + ", " + column.get("NUMERIC_SCALE") + ")";
            }
            ddl.append("    ").append(column.get("COLUMN_NAME")).append(' ').append(type)
                    .append("NO".equals(column.get("IS_NULLABLE")) ? " NOT NULL" : "")
                    .append(i < columns.size() - 1 ? "," : "").append(nl);
        }
        ddl.append(");").append(nl);
        ExportTableScriptResponsePayload response = new ExportTableScriptResponsePayload();
        response.setTableScript(ddl.toString());
        return response;
    }

    /** READ_USAGE_METADATA: the fields the usage search can look in below a location of the given type. */
    private static Object readUsageMetadata(ServerRequest request, Connection conn) throws Exception {
        UsageMetadataRequestPayload payload = request.getPayload(UsageMetadataRequestPayload.class);
        DsEntityType type = payload == null ? null : payload.getDsEntityType();
        List<UsageMetadata> metadata = new ArrayList<>();
        for (String[] field : USAGE_FIELDS) {
            if (searchedBelow(type, field[0])) {
                UsageMetadata entry = new UsageMetadata();
                entry.setLocationName(field[0]);
                entry.setField(field[1]);
                entry.setFieldName(field[2]);
                metadata.add(entry);
            }
        }
        return metadata;
    }

    /** READ_DATASQILL_USAGE: the stored names and texts below the location that contain the search text. */
    private static Object readUsage(ServerRequest request, Connection conn) throws Exception {
        UsageRequestPayload payload = request.getPayload(UsageRequestPayload.class);
        if (payload == null || payload.getSearchQuery() == null || payload.getSearchQuery().isEmpty()
                || payload.getLocation() == null || payload.getLocation().getDsEntityType() == null) {
            throw DatasqillServerStandIn.illegalPayload("READ_DATASQILL_USAGE", "search text and location are required");
        }
        SearchQuery query = payload.getSearchQuery();
        DsEntity location = payload.getLocation();
        DsEntityType type = location.getDsEntityType();
        List<UsageMetadata> filters = payload.getMetadataFilters();
        List<UsageGroup> groups = new ArrayList<>();

        // the sheets (and folders) below the location
        List<Long> folders = new ArrayList<>();
        List<Long> sheets = new ArrayList<>();
        if (type == DsEntityType.SHEET) {
            sheets.add(location.getLocationKey1());
        } else if (type == DsEntityType.CONNECTION || type == DsEntityType.FOLDER) {
            Long top = type == DsEntityType.FOLDER && location.getLocationKey1() != null ? location.getLocationKey1() : 1L;
            collectFolders(conn, top, folders);
            for (Long folder : folders) {
                for (Map<String, Object> row : rows(conn, "SELECT SQTS_DIAGRAM_FOLDER_ID, SQTS_DIAGRAM_FOLDER_NAME FROM"
                        + " VV_SQTS_DIAGRAM_FOLDER WHERE SQTS_DIAGRAM_FOLDER_ID = ?", folder)) {
                    addGroup(groups, query, filters, "F", "Folder", folder, null, row, "SQTS_DIAGRAM_FOLDER_NAME");
                }
                for (Map<String, Object> row : rows(conn, "SELECT SQTS_DIAGRAM_GROUP_ID FROM VV_SQTS_DIAGRAM_GROUP"
                        + " WHERE SQTS_DIAGRAM_FOLDER_ID = ? ORDER BY SQTS_DIAGRAM_GROUP_ORDER", folder)) {
                    sheets.add(((Number) row.get("SQTS_DIAGRAM_GROUP_ID")).longValue());
                }
            }
        }
        for (Long sheet : sheets) {
            for (Map<String, Object> row : rows(conn, "SELECT * FROM VV_SQTS_DIAGRAM_GROUP WHERE SQTS_DIAGRAM_GROUP_ID = ?",
                    sheet)) {
                addGroup(groups, query, filters, "S", "Sheet", sheet, null, row, "SQTS_DIAGRAM_GROUP_NAME",
                        "SHEET_DOCUMENTATION");
            }
            for (Map<String, Object> row : rows(conn, "SELECT a.*, (SELECT LISTAGG(t.ATTR_TYPE || '=' || t.ATTR_VALUE, '\n')"
                    + " FROM VV_SQTS_ACTION_ATTRIBUTE t WHERE t.SQTS_ACTION_ID = a.SQTS_ACTION_ID) ATTR_VALUE"
                    + " FROM VV_SQTS_ACTION a WHERE a.SQTS_DIAGRAM_GROUP_ID = ? ORDER BY a.SQTS_ACTION_ID", sheet)) {
                addGroup(groups, query, filters, "A", "Action", ((Number) row.get("SQTS_ACTION_ID")).longValue(), sheet,
                        row, "ACTION_NAME", "ACTION", "DESCRIPTION", "DOCUMENTATION", "ATTR_VALUE");
            }
            for (Map<String, Object> row : rows(conn, "SELECT * FROM VV_SQTS_OBJECT WHERE SQTS_DIAGRAM_GROUP_ID = ?"
                    + " ORDER BY SQTS_OBJECT_ID", sheet)) {
                addGroup(groups, query, filters, "O", "Object", ((Number) row.get("SQTS_OBJECT_ID")).longValue(), sheet,
                        row, "TAB_NAME", "TAB_OWNER", "OBJ_DESCRIPTION");
            }
        }
        if (type == DsEntityType.CONNECTION || type == DsEntityType.BATCH_FOLDER) {
            List<Long> batchFolders = new ArrayList<>();
            collectBatchFolders(conn, type == DsEntityType.BATCH_FOLDER && location.getLocationKey1() != null
                    ? location.getLocationKey1() : 1L, batchFolders);
            for (Long folder : batchFolders) {
                for (Map<String, Object> row : rows(conn, "SELECT SQTS_BATCH_ID, BATCH_NAME FROM VV_SQTS_BATCH"
                        + " WHERE SQTS_BATCH_FOLDER_ID = ? ORDER BY SQTS_BATCH_ID", folder)) {
                    addGroup(groups, query, filters, "B", "Batch", ((Number) row.get("SQTS_BATCH_ID")).longValue(), null,
                            row, "BATCH_NAME");
                }
            }
        }
        UsageResponsePayload response = new UsageResponsePayload();
        response.setUsageGroups(groups);
        response.setMessage(groups.isEmpty() ? "No usages of '" + query.getSearchText() + "' found." : null);
        return response;
    }

    /** Whether the usage search below a location of the type looks at entities of the location name. */
    private static boolean searchedBelow(DsEntityType type, String locationName) {
        if (type == null || type == DsEntityType.CONNECTION) {
            return true;
        }
        return switch (type) {
            case FOLDER -> !"Batch".equals(locationName);
            case SHEET -> !"Batch".equals(locationName) && !"Folder".equals(locationName);
            case BATCH_FOLDER, BATCH -> "Batch".equals(locationName);
            default -> false;
        };
    }

    /** Adds a usage group for the row if one of its fields (allowed by the filters) contains the search text. */
    private static void addGroup(List<UsageGroup> groups, SearchQuery query, List<UsageMetadata> filters, String abbrev,
            String locationName, Long key1, Long key3, Map<String, Object> row, String... fields) {
        List<UsageGroup.UsageMatch> matches = new ArrayList<>();
        for (String field : fields) {
            String fieldName = null;
            boolean allowed = filters == null || filters.isEmpty();
            for (String[] usageField : USAGE_FIELDS) {
                if (usageField[0].equals(locationName) && usageField[1].equals(field)) {
                    fieldName = usageField[2];
                    for (UsageMetadata filter : filters == null ? List.<UsageMetadata>of() : filters) {
                        allowed |= locationName.equals(filter.getLocationName()) && field.equals(filter.getField());
                    }
                }
            }
            Object value = row.get(field);
            if (allowed && value != null && query.isIn(value.toString())) {
                matches.add(new UsageGroup.UsageMatch(field, fieldName, value.toString()));
            }
        }
        if (!matches.isEmpty()) {
            UsageGroup group = new UsageGroup();
            group.setLocation(abbrev);
            group.setLocationName(locationName + " [" + key1 + "]");
            group.setKey1(key1);
            group.setKey3(key3);
            Object name = row.get(fields[0]);
            group.setName(name == null ? "" : name.toString());
            group.setMatches(matches);
            groups.add(group);
        }
    }

    private static void collectFolders(Connection conn, long folderId, List<Long> folders) throws SQLException {
        folders.add(folderId);
        for (Map<String, Object> row : rows(conn, "SELECT SQTS_DIAGRAM_FOLDER_ID FROM VV_SQTS_DIAGRAM_FOLDER"
                + " WHERE SQTS_PARENT_DIAGRAM_FOLDER_ID = ? ORDER BY SQTS_DIAGRAM_FOLDER_ORDER", folderId)) {
            collectFolders(conn, ((Number) row.get("SQTS_DIAGRAM_FOLDER_ID")).longValue(), folders);
        }
    }

    private static void collectBatchFolders(Connection conn, long folderId, List<Long> folders) throws SQLException {
        folders.add(folderId);
        for (Map<String, Object> row : rows(conn, "SELECT SQTS_BATCH_FOLDER_ID FROM VV_SQTS_BATCH_FOLDER"
                + " WHERE SQTS_PARENT_BATCH_FOLDER_ID = ?", folderId)) {
            collectBatchFolders(conn, ((Number) row.get("SQTS_BATCH_FOLDER_ID")).longValue(), folders);
        }
    }

    /** The stored sheet with its content, as the script document holds it. */
    private static Map<String, Object> sheet(Connection conn, String command, long sheetId) throws Exception {
        List<Map<String, Object>> sheets = rows(conn, "SELECT SQTS_DIAGRAM_GROUP_ID, SQTS_DIAGRAM_GROUP_NAME,"
                + " SQTS_DIAGRAM_GROUP_ORDER, SQTS_DIAGRAM_FOLDER_ID, SHEET_DOCUMENTATION FROM VV_SQTS_DIAGRAM_GROUP"
                + " WHERE SQTS_DIAGRAM_GROUP_ID = ?", sheetId);
        if (sheets.isEmpty()) {
            throw notFound(command, "Sheet " + sheetId + " does not exist");
        }
        Map<String, Object> sheet = sheets.get(0);
        sheet.put("folderPath", folderPath(conn, sheet.get("SQTS_DIAGRAM_FOLDER_ID")));
        List<Map<String, Object>> actions = rows(conn, "SELECT SQTS_ACTION_ID, ACTION_NAME, ACTION_TYPE, ACTION, DESCRIPTION,"
                + " DOCUMENTATION FROM VV_SQTS_ACTION WHERE SQTS_DIAGRAM_GROUP_ID = ? ORDER BY SQTS_ACTION_ID", sheetId);
        for (Map<String, Object> action : actions) {
            Object actionId = action.get("SQTS_ACTION_ID");
            action.put("attributes", rows(conn, "SELECT ATTR_TYPE, ATTR_VALUE FROM VV_SQTS_ACTION_ATTRIBUTE"
                    + " WHERE SQTS_ACTION_ID = ? ORDER BY ATTR_TYPE", actionId));
            action.put("triggers", rows(conn, "SELECT TRIGGER_NAME, STATEMENT_SET_NAME FROM VV_DATASQILL_ACTION_TRIGGER"
                    + " WHERE ACTION_ID = ? ORDER BY TRIGGER_NAME", actionId));
            action.put("sources", column(rows(conn, "SELECT SQTS_OBJECT_ID FROM VV_SQTS_ACTION_SOURCE"
                    + " WHERE SQTS_ACTION_ID = ? ORDER BY SQTS_OBJECT_ID", actionId)));
            action.put("targets", column(rows(conn, "SELECT SQTS_OBJECT_ID FROM VV_SQTS_ACTION_TARGET"
                    + " WHERE SQTS_ACTION_ID = ? ORDER BY SQTS_OBJECT_ID", actionId)));
        }
        sheet.put("actions", actions);
        sheet.put("objects", rows(conn, "SELECT SQTS_OBJECT_ID, SQTS_OBJECT_TYPE_ID, DATABASE_ID, TAB_OWNER, TAB_NAME,"
                + " PARTITION_NAME, OBJ_DESCRIPTION, INTERFACE_TYPE FROM VV_SQTS_OBJECT WHERE SQTS_DIAGRAM_GROUP_ID = ?"
                + " ORDER BY SQTS_OBJECT_ID", sheetId));
        sheet.put("layouts", rows(conn, "SELECT SQTS_LAYOUT_ID, LAYOUT_TYPE, POSX, POSY, HEIGHT, WIDTH FROM VV_SQTS_LAYOUT"
                + " WHERE SQTS_DIAGRAM_GROUP_ID = ? ORDER BY SQTS_LAYOUT_ID", sheetId));
        return sheet;
    }

    /** The stored folder with its subfolders (and, with content, their sheets). */
    private static Map<String, Object> folder(Connection conn, long folderId, boolean withContent) throws Exception {
        List<Map<String, Object>> folders = rows(conn, "SELECT SQTS_DIAGRAM_FOLDER_ID, SQTS_DIAGRAM_FOLDER_NAME,"
                + " SQTS_DIAGRAM_FOLDER_ORDER FROM VV_SQTS_DIAGRAM_FOLDER WHERE SQTS_DIAGRAM_FOLDER_ID = ?", folderId);
        if (folders.isEmpty()) {
            throw notFound("EXPORT_TRANSFORMATION_FOLDER_SCRIPT", "Folder " + folderId + " does not exist");
        }
        Map<String, Object> folder = folders.get(0);
        folder.put("folderPath", folderPath(conn, folderId));
        List<Map<String, Object>> children = new ArrayList<>();
        for (Map<String, Object> child : rows(conn, "SELECT SQTS_DIAGRAM_FOLDER_ID FROM VV_SQTS_DIAGRAM_FOLDER"
                + " WHERE SQTS_PARENT_DIAGRAM_FOLDER_ID = ? ORDER BY SQTS_DIAGRAM_FOLDER_ORDER", folderId)) {
            children.add(folder(conn, ((Number) child.get("SQTS_DIAGRAM_FOLDER_ID")).longValue(), withContent));
        }
        folder.put("folders", children);
        if (withContent) {
            List<Map<String, Object>> sheets = new ArrayList<>();
            for (Map<String, Object> sheet : rows(conn, "SELECT SQTS_DIAGRAM_GROUP_ID FROM VV_SQTS_DIAGRAM_GROUP"
                    + " WHERE SQTS_DIAGRAM_FOLDER_ID = ? ORDER BY SQTS_DIAGRAM_GROUP_ORDER", folderId)) {
                sheets.add(sheet(conn, "EXPORT_TRANSFORMATION_FOLDER_SCRIPT",
                        ((Number) sheet.get("SQTS_DIAGRAM_GROUP_ID")).longValue()));
            }
            folder.put("sheets", sheets);
        }
        return folder;
    }

    /** "/a/b" of a transformation folder ("" for the root folder). */
    private static String folderPath(Connection conn, Object folderId) throws SQLException {
        StringBuilder path = new StringBuilder();
        List<Object> seen = new ArrayList<>();
        while (folderId != null && !seen.contains(folderId)) {
            seen.add(folderId);
            List<Map<String, Object>> rows = rows(conn, "SELECT SQTS_DIAGRAM_FOLDER_NAME, SQTS_PARENT_DIAGRAM_FOLDER_ID"
                    + " FROM VV_SQTS_DIAGRAM_FOLDER WHERE SQTS_DIAGRAM_FOLDER_ID = ?", folderId);
            if (rows.isEmpty() || rows.get(0).get("SQTS_PARENT_DIAGRAM_FOLDER_ID") == null) {
                break;
            }
            path.insert(0, "/" + rows.get(0).get("SQTS_DIAGRAM_FOLDER_NAME"));
            folderId = rows.get(0).get("SQTS_PARENT_DIAGRAM_FOLDER_ID");
        }
        return path.toString();
    }

    private static String script(Map<String, Object> document) throws Exception {
        return JsonMapper.objectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(document);
    }

    private static List<Object> column(List<Map<String, Object>> rows) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            values.add(row.values().iterator().next());
        }
        return values;
    }

    /** The rows of a query, each as column label → value (CLOBs as text). */
    private static List<Map<String, Object>> rows(Connection conn, String sql, Object... params) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        if (value instanceof Clob clob) {
                            value = clob.getSubString(1, (int) clob.length());
                        }
                        row.put(md.getColumnLabel(i), value);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static SheetValidationError error(String errorClass, Integer actionId, String actionName, int code,
            String type, String message) {
        SheetValidationError error = new SheetValidationError();
        error.setErrorClass(errorClass);
        error.setSqtsActionId(actionId);
        error.setActionName(actionName);
        error.setErrorCode(code);
        error.setErrorType(type);
        error.setErrorMsg(message);
        return error;
    }

    private static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    private static DatasqillException notFound(String command, String message) {
        return new DatasqillException(DatasqillErrorID.ERR_ILLEGAL_PAYLOD, LAYER, command, "SheetCommands", message, null);
    }
}
