/* Stand-in of the datasqill server (a server that commands other machines; not rebuilt): the commands of
   artifacts, computed from the request and the repository rows. */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import de.datasqill.entity.tree.Folder;
import de.datasqill.entity.tree.FolderAttributeType;
import de.datasqill.entity.tree.FolderType;
import de.datasqill.entity.tree.ObjectType;
import de.datasqill.entity.tree.Sheet;
import de.datasqill.entity.tree.TreeElement;
import de.datasqill.entity.tree.artifact.Artifact;
import de.datasqill.entity.tree.artifact.ArtifactContent;
import de.datasqill.entity.tree.artifact.ArtifactType;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.artifact.DeleteArtifactRequestPayload;
import de.galvevel.datasqill.entity.artifact.SaveTreeElementRequestPayload;
import de.galvevel.datasqill.entity.editinfo.ArtifactByEditInfoRequestPayload;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.entity.editinfo.EditInfoRequestPayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportDsRepositoryRequestPayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportDsRepositoryScriptResponsePayload;
import de.galvevel.datasqill.entity.exporttablescript.ExportTableTemplateScriptRequestPayload;
import de.galvevel.datasqill.entity.exporttablescript.ExportTableTemplateScriptResponsePayload;
import de.galvevel.datasqill.entity.tree.DeleteFolderRequestPayload;
import de.galvevel.datasqill.entity.tree.ReadTreeAncestorsRequestPayload;
import de.galvevel.datasqill.entity.tree.ReadTreeRequestPayload;
import de.galvevel.datasqill.json.JsonMapper;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;

/**
 * The deployable-elements tree: artifact folders and artifacts are kept in DATASQILL_TREE_ELEMENT (one id space,
 * above the sheet ids), every saved state of an artifact in DATASQILL_ARTIFACT_VERSION; the types in
 * DATASQILL_FOLDER_TYPE, DATASQILL_ARTIFACT_TYPE and DATASQILL_FOLDER_ATTRIBUTE_TYPE (artifact-tables.sql).
 * Transformation folders and sheets come from VV_SQTS_DIAGRAM_FOLDER / VV_SQTS_DIAGRAM_GROUP; in READ_TREE a
 * transformation folder has the negated folder id, so that no id is given twice.
 */
final class ArtifactCommands {

    private static final String LAYER = "datasqill server stand-in";

    private ArtifactCommands() {
    }

    static void register(Map<ServerCommand, DatasqillServerStandIn.Handler> handlers) {
        handlers.put(ServerCommand.LOAD_FOLDER_TYPE, ArtifactCommands::loadFolderType);
        handlers.put(ServerCommand.LOAD_ARTIFACT_TYPES, ArtifactCommands::loadArtifactTypes);
        handlers.put(ServerCommand.LOAD_FOLDER_ATTRIBUTE_TYPE, ArtifactCommands::loadFolderAttributeType);
        handlers.put(ServerCommand.READ_TREE, ArtifactCommands::readTree);
        // READ_TREE_ANCESTORS of artifact folders; the other folder types go to the handler registered before
        DatasqillServerStandIn.Handler ancestors = handlers.get(ServerCommand.READ_TREE_ANCESTORS);
        handlers.put(ServerCommand.READ_TREE_ANCESTORS, (request, conn) -> readTreeAncestors(request, conn, ancestors));
        handlers.put(ServerCommand.SAVE_TREE_ELEMENT, ArtifactCommands::saveTreeElement);
        handlers.put(ServerCommand.DELETE_FOLDER, ArtifactCommands::deleteFolder);
        handlers.put(ServerCommand.READ_ARTIFACT_BY_EDIT_TIME, ArtifactCommands::readArtifactByEditTime);
        handlers.put(ServerCommand.EXPORT_DS_REPOSITORY_SCRIPT, ArtifactCommands::exportDsRepositoryScript);
        // the templates TABLE and VERSIONING of "New Artifact from Table"; other templates go to the handler registered
        // before, if any
        DatasqillServerStandIn.Handler templates = handlers.get(ServerCommand.EXPORT_TABLE_TEMPLATE_SCRIPT);
        handlers.put(ServerCommand.EXPORT_TABLE_TEMPLATE_SCRIPT,
                (request, conn) -> exportTableTemplateScript(request, conn, templates));
        // EDIT_INFOS of an artifact: its versions; every other object type is answered as before
        DatasqillServerStandIn.Handler editInfos = handlers.get(ServerCommand.EDIT_INFOS);
        handlers.put(ServerCommand.EDIT_INFOS, (request, conn) -> {
            EditInfoRequestPayload payload = request.getPayload(EditInfoRequestPayload.class);
            return payload != null && payload.getObjectType() == ObjectType.ARTIFACT
                    ? artifactEditInfos(payload.getObjectId(), conn) : editInfos.handle(request, conn);
        });
    }

    /** LOAD_FOLDER_TYPE: the folder types by id. */
    private static Object loadFolderType(ServerRequest request, Connection conn) throws SQLException {
        Map<Long, FolderType> types = new TreeMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT FOLDER_TYPE_ID, FOLDER_TYPE_NAME, ICON_ID FROM DATASQILL_FOLDER_TYPE");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                FolderType type = new FolderType(rs.getLong(1), rs.getString(2));
                type.setIconId(rs.getObject(3, Long.class));
                types.put(type.getId(), type);
            }
        }
        return types;
    }

    /** LOAD_ARTIFACT_TYPES: the artifact types. */
    private static Object loadArtifactTypes(ServerRequest request, Connection conn) throws SQLException {
        List<ArtifactType> types = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT ARTIFACT_TYPE_ID, ARTIFACT_TYPE_NAME,"
                + " ARTIFACT_CONTENT_TYPE, ARTIFACT_IS_BINARY, ICON_ID FROM DATASQILL_ARTIFACT_TYPE ORDER BY 1");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ArtifactType type = new ArtifactType();
                type.setArtifactTypeId(rs.getLong(1));
                type.setArtifactTypeName(rs.getString(2));
                type.setArtifactContentType(rs.getString(3));
                type.setArtifactIsBinary("Y".equals(rs.getString(4)));
                type.setArtifactTypeIconId(rs.getObject(5, Long.class));
                types.add(type);
            }
        }
        return types;
    }

    /** LOAD_FOLDER_ATTRIBUTE_TYPE: the attributes a folder can carry. */
    private static Object loadFolderAttributeType(ServerRequest request, Connection conn) throws SQLException {
        List<FolderAttributeType> types = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT FOLDER_ATTRIBUTE_TYPE_ID, ATTRIBUTE_NAME,"
                + " FOLDER_TYPE_ID, DATA_TYPE FROM DATASQILL_FOLDER_ATTRIBUTE_TYPE ORDER BY 1");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                FolderAttributeType type = new FolderAttributeType();
                type.setId(rs.getLong(1));
                type.setName(rs.getString(2));
                type.setFolderTypeId(rs.getLong(3));
                type.setDataType(rs.getString(4));
                types.add(type);
            }
        }
        return types;
    }

    /**
     * READ_TREE: the transformation folders and sheets and the artifact folders and artifacts (without content),
     * the soft-deleted ones only with includeDeleted.
     */
    private static Object readTree(ServerRequest request, Connection conn) throws Exception {
        ReadTreeRequestPayload payload = request.getPayload(ReadTreeRequestPayload.class);
        boolean includeDeleted = payload != null && payload.isIncludeDeleted();
        Set<TreeElement> elements = new LinkedHashSet<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT SQTS_DIAGRAM_FOLDER_ID, SQTS_DIAGRAM_FOLDER_NAME,"
                + " SQTS_PARENT_DIAGRAM_FOLDER_ID, SQTS_DIAGRAM_FOLDER_ORDER FROM VV_SQTS_DIAGRAM_FOLDER");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Folder folder = new Folder();
                folder.setId(-rs.getLong(1));
                folder.setName(rs.getString(2));
                Long parentId = rs.getObject(3, Long.class);
                folder.setParentId(parentId == null ? null : -parentId);
                folder.setSorting(rs.getString(4));
                folder.setFolderTypeId(FolderType.TRANSFORMATIONS_ID);
                elements.add(folder);
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT SQTS_DIAGRAM_GROUP_ID, SQTS_DIAGRAM_GROUP_NAME,"
                + " SQTS_DIAGRAM_FOLDER_ID, SQTS_DIAGRAM_GROUP_ORDER, SQDV_DELETE_FLAG FROM VV_SQTS_DIAGRAM_GROUP"
                + " WHERE ? OR COALESCE(SQDV_DELETE_FLAG, 'N') <> 'Y'")) {
            ps.setBoolean(1, includeDeleted);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Sheet sheet = new Sheet();
                    sheet.setId(rs.getLong(1));
                    sheet.setName(rs.getString(2));
                    sheet.setParentId(-rs.getLong(3));
                    sheet.setSorting(rs.getString(4));
                    sheet.setDeleted("Y".equals(rs.getString(5)));
                    elements.add(sheet);
                }
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT ELEMENT_ID FROM DATASQILL_TREE_ELEMENT"
                + " WHERE ? OR DELETE_FLAG <> 'Y' ORDER BY ELEMENT_ID")) {
            ps.setBoolean(1, includeDeleted);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    elements.add(readElement(conn, rs.getLong(1)));
                }
            }
        }
        return elements;
    }

    /** An artifact folder or an artifact (without content) in its current state, or null if there is none. */
    private static TreeElement readElement(Connection conn, long id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT e.ELEMENT_TYPE, e.PARENT_ID, e.ELEMENT_NAME,"
                + " e.SORTING, e.ICON_ID, e.FOLDER_TYPE_ID, e.FOLDER_ATTRIBUTE_TYPE_ID, e.FOLDER_ATTRIBUTE_VALUE,"
                + " e.ARTIFACT_TYPE_ID, e.DELETE_FLAG, (SELECT v.DESCRIPTION FROM DATASQILL_ARTIFACT_VERSION v"
                + " WHERE v.ARTIFACT_ID = e.ELEMENT_ID ORDER BY v.VERSION_NO DESC FETCH FIRST 1 ROW ONLY),"
                + " (SELECT COUNT(*) FROM DATASQILL_TREE_ELEMENT c WHERE c.PARENT_ID = e.ELEMENT_ID"
                + " AND c.DELETE_FLAG <> 'Y') FROM DATASQILL_TREE_ELEMENT e WHERE e.ELEMENT_ID = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                TreeElement element;
                if (Folder.ELEMENT_TYPE.equals(rs.getString(1))) {
                    Folder folder = new Folder();
                    folder.setFolderTypeId(rs.getObject(6, Long.class));
                    folder.setFolderAttributeTypeId(rs.getObject(7, Long.class));
                    folder.setFolderAttributeValue(rs.getString(8));
                    folder.setDeletable(rs.getObject(2) != null && rs.getLong(12) == 0);
                    element = folder;
                } else {
                    Artifact artifact = new Artifact();
                    artifact.setArtifactTypeId(rs.getObject(9, Long.class));
                    artifact.setDescription(rs.getString(11));
                    element = artifact;
                }
                element.setId(id);
                element.setParentId(rs.getObject(2, Long.class));
                element.setName(rs.getString(3));
                element.setSorting(rs.getString(4));
                element.setIconId(rs.getObject(5, Long.class));
                element.setDeleted("Y".equals(rs.getString(10)));
                return element;
            }
        }
    }

    /**
     * READ_TREE_ANCESTORS of an artifact folder: the folder ids from the top folder down to the folder. (The
     * transformation and batch folders are answered by their areas.)
     */
    static List<Long> artifactFolderAncestors(Connection conn, long folderId) throws SQLException {
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT PARENT_ID FROM DATASQILL_TREE_ELEMENT WHERE ELEMENT_ID = ? AND ELEMENT_TYPE = 'F'")) {
            for (Long id = folderId; id != null && !ids.contains(id);) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        break;
                    }
                    ids.addFirst(id);
                    id = rs.getObject(1, Long.class);
                }
            }
        }
        return ids;
    }

    private static Object readTreeAncestors(ServerRequest request, Connection conn,
            DatasqillServerStandIn.Handler otherFolderTypes) throws Exception {
        ReadTreeAncestorsRequestPayload payload = request.getPayload(ReadTreeAncestorsRequestPayload.class);
        if (payload == null || payload.getFolderId() == null) {
            throw DatasqillServerStandIn.illegalPayload("READ_TREE_ANCESTORS", "folderId is required");
        }
        if (!FolderType.ARTIFACTS_ID.equals(payload.getFolderTypeId()) && otherFolderTypes != null) {
            return otherFolderTypes.handle(request, conn);
        }
        if (!FolderType.ARTIFACTS_ID.equals(payload.getFolderTypeId())) {
            throw DatasqillServerStandIn.illegalPayload("READ_TREE_ANCESTORS",
                    "folder type " + payload.getFolderTypeId() + " is not kept here");
        }
        return artifactFolderAncestors(conn, payload.getFolderId());
    }

    /**
     * SAVE_TREE_ELEMENT: saves an artifact folder, or an artifact as a new version (id null or &lt; 0: a new
     * element), and answers the saved element; a payload with only an artifactId soft-deletes that artifact.
     */
    private static Object saveTreeElement(ServerRequest request, Connection conn) throws Exception {
        SaveTreeElementRequestPayload payload = request.getPayload(SaveTreeElementRequestPayload.class);
        if (payload == null || payload.getTreeElement() == null) {
            DeleteArtifactRequestPayload delete = request.getPayload(DeleteArtifactRequestPayload.class);
            if (delete == null || delete.getArtifactId() == null) {
                throw DatasqillServerStandIn.illegalPayload("SAVE_TREE_ELEMENT", "treeElement or artifactId is required");
            }
            Artifact artifact = readArtifact(conn, delete.getArtifactId(), null);
            if (artifact == null) {
                throw notFound("SAVE_TREE_ELEMENT", "No artifact " + delete.getArtifactId());
            }
            artifact.setDeleted(true);
            return writeArtifact(conn, artifact);
        }
        TreeElement element = payload.getTreeElement();
        if (element.getParentId() != null && readElement(conn, element.getParentId()) == null) {
            throw notFound("SAVE_TREE_ELEMENT", "No artifact folder " + element.getParentId());
        }
        if (element instanceof Artifact artifact) {
            if (artifact.getArtifactTypeId() == null) {
                throw DatasqillServerStandIn.illegalPayload("SAVE_TREE_ELEMENT", "artifactTypeId is required");
            }
            return writeArtifact(conn, artifact);
        }
        if (!(element instanceof Folder folder)) {
            throw DatasqillServerStandIn.illegalPayload("SAVE_TREE_ELEMENT", "only artifact folders and artifacts are saved here");
        }
        boolean isNew = folder.getId() == null || folder.getId() < 0;
        if (isNew) {
            folder.setId(nextId(conn));
        } else if (readElement(conn, folder.getId()) == null) {
            throw notFound("SAVE_TREE_ELEMENT", "No artifact folder " + folder.getId());
        }
        try (PreparedStatement ps = conn.prepareStatement("MERGE INTO DATASQILL_TREE_ELEMENT (ELEMENT_ID, ELEMENT_TYPE,"
                + " PARENT_ID, ELEMENT_NAME, SORTING, ICON_ID, FOLDER_TYPE_ID, FOLDER_ATTRIBUTE_TYPE_ID,"
                + " FOLDER_ATTRIBUTE_VALUE, DELETE_FLAG) KEY (ELEMENT_ID) VALUES (?, 'F', ?, ?, ?, ?, ?, ?, ?, 'N')")) {
            ps.setLong(1, folder.getId());
            ps.setObject(2, folder.getParentId(), Types.BIGINT);
            ps.setString(3, folder.getName());
            ps.setString(4, folder.getSorting());
            ps.setObject(5, folder.getIconId(), Types.BIGINT);
            ps.setObject(6, folder.getFolderTypeId() == null ? FolderType.ARTIFACTS_ID : folder.getFolderTypeId(),
                    Types.BIGINT);
            ps.setObject(7, folder.getFolderAttributeTypeId(), Types.BIGINT);
            ps.setString(8, folder.getFolderAttributeTypeId() == null ? null : folder.getFolderAttributeValue());
            ps.executeUpdate();
        }
        return readElement(conn, folder.getId());
    }

    /** Writes the artifact as its current state and as a new version; a new one gets its id here. */
    private static Artifact writeArtifact(Connection conn, Artifact artifact) throws Exception {
        if (artifact.getId() == null || artifact.getId() < 0) {
            artifact.setId(nextId(conn));
        } else if (readElement(conn, artifact.getId()) == null) {
            throw notFound("SAVE_TREE_ELEMENT", "No artifact " + artifact.getId());
        }
        try (PreparedStatement ps = conn.prepareStatement("MERGE INTO DATASQILL_TREE_ELEMENT (ELEMENT_ID, ELEMENT_TYPE,"
                + " PARENT_ID, ELEMENT_NAME, SORTING, ICON_ID, ARTIFACT_TYPE_ID, DELETE_FLAG) KEY (ELEMENT_ID)"
                + " VALUES (?, 'R', ?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, artifact.getId());
            ps.setObject(2, artifact.getParentId(), Types.BIGINT);
            ps.setString(3, artifact.getName());
            ps.setString(4, artifact.getSorting());
            ps.setObject(5, artifact.getIconId(), Types.BIGINT);
            ps.setObject(6, artifact.getArtifactTypeId(), Types.BIGINT);
            ps.setString(7, artifact.isDeleted() ? "Y" : "N");
            ps.executeUpdate();
        }
        // a version is valid from its save; a later save in the same millisecond starts a millisecond later
        LocalDateTime validFrom = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS);
        int versionNo = 1;
        try (PreparedStatement ps = conn.prepareStatement("SELECT MAX(VERSION_NO), MAX(VALID_FROM_DT)"
                + " FROM DATASQILL_ARTIFACT_VERSION WHERE ARTIFACT_ID = ?")) {
            ps.setLong(1, artifact.getId());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getTimestamp(2) != null) {
                    versionNo = rs.getInt(1) + 1;
                    LocalDateTime last = rs.getTimestamp(2).toLocalDateTime();
                    if (!validFrom.isAfter(last)) {
                        validFrom = last.plus(1, ChronoUnit.MILLIS);
                    }
                }
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO DATASQILL_ARTIFACT_VERSION (ARTIFACT_ID,"
                + " VERSION_NO, VALID_FROM_DT, EDIT_USER, PARENT_ID, ELEMENT_NAME, SORTING, ICON_ID, ARTIFACT_TYPE_ID,"
                + " DESCRIPTION, ARTIFACT_CONTENT, DELETE_FLAG) VALUES (?, ?, ?, USER(), ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, artifact.getId());
            ps.setInt(2, versionNo);
            ps.setTimestamp(3, Timestamp.valueOf(validFrom));
            ps.setObject(4, artifact.getParentId(), Types.BIGINT);
            ps.setString(5, artifact.getName());
            ps.setString(6, artifact.getSorting());
            ps.setObject(7, artifact.getIconId(), Types.BIGINT);
            ps.setObject(8, artifact.getArtifactTypeId(), Types.BIGINT);
            ps.setString(9, artifact.getDescription());
            ps.setString(10, artifact.getArtifactContent() == null ? null
                    : JsonMapper.objectMapper().writeValueAsString(artifact.getArtifactContent()));
            ps.setString(11, artifact.isDeleted() ? "Y" : "N");
            ps.executeUpdate();
        }
        return artifact;
    }

    /**
     * The artifact version valid at the time (null: the current one), with its content; null if the artifact
     * did not exist then.
     */
    private static Artifact readArtifact(Connection conn, long artifactId, LocalDateTime at) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement("SELECT PARENT_ID, ELEMENT_NAME, SORTING, ICON_ID,"
                + " ARTIFACT_TYPE_ID, DESCRIPTION, ARTIFACT_CONTENT, DELETE_FLAG FROM DATASQILL_ARTIFACT_VERSION"
                + " WHERE ARTIFACT_ID = ? AND (CAST(? AS TIMESTAMP(3)) IS NULL OR VALID_FROM_DT <= ?)"
                + " ORDER BY VERSION_NO DESC FETCH FIRST 1 ROW ONLY")) {
            Timestamp time = at == null ? null : Timestamp.valueOf(at);
            ps.setLong(1, artifactId);
            ps.setTimestamp(2, time);
            ps.setTimestamp(3, time);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Artifact artifact = new Artifact();
                artifact.setId(artifactId);
                artifact.setParentId(rs.getObject(1, Long.class));
                artifact.setName(rs.getString(2));
                artifact.setSorting(rs.getString(3));
                artifact.setIconId(rs.getObject(4, Long.class));
                artifact.setArtifactTypeId(rs.getObject(5, Long.class));
                artifact.setDescription(rs.getString(6));
                String content = rs.getString(7);
                artifact.setArtifactContent(content == null ? null
                        : JsonMapper.objectMapper().readValue(content, ArtifactContent.class));
                artifact.setDeleted("Y".equals(rs.getString(8)));
                return artifact;
            }
        }
    }

    /** READ_ARTIFACT_BY_EDIT_TIME: the artifact version current at editTimeStamp (null: now); null if none. */
    private static Object readArtifactByEditTime(ServerRequest request, Connection conn) throws Exception {
        ArtifactByEditInfoRequestPayload payload = request.getPayload(ArtifactByEditInfoRequestPayload.class);
        if (payload == null || payload.getArtifactId() == null) {
            throw DatasqillServerStandIn.illegalPayload("READ_ARTIFACT_BY_EDIT_TIME", "artifactId is required");
        }
        return readArtifact(conn, payload.getArtifactId(), payload.getEditTimeStamp());
    }

    /** EDIT_INFOS of an artifact: one entry per saved version, newest first. */
    private static List<EditInfo> artifactEditInfos(Long artifactId, Connection conn) throws Exception {
        if (artifactId == null) {
            throw DatasqillServerStandIn.illegalPayload("EDIT_INFOS", "objectId is required for ARTIFACT");
        }
        List<EditInfo> editInfos = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT VERSION_NO, VALID_FROM_DT, EDIT_USER"
                + " FROM DATASQILL_ARTIFACT_VERSION WHERE ARTIFACT_ID = ? ORDER BY VERSION_NO DESC")) {
            ps.setLong(1, artifactId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    editInfos.add(new EditInfo(rs.getLong(1), rs.getTimestamp(2).toLocalDateTime(), rs.getString(3),
                            editInfos.isEmpty()));
                }
            }
        }
        return editInfos;
    }

    /** DELETE_FOLDER: deletes an empty artifact folder (not the root folder). */
    private static Object deleteFolder(ServerRequest request, Connection conn) throws Exception {
        DeleteFolderRequestPayload payload = request.getPayload(DeleteFolderRequestPayload.class);
        if (payload == null || payload.getFolderId() == null) {
            throw DatasqillServerStandIn.illegalPayload("DELETE_FOLDER", "folderId is required");
        }
        if (!(readElement(conn, payload.getFolderId()) instanceof Folder folder)) {
            throw notFound("DELETE_FOLDER", "No artifact folder " + payload.getFolderId());
        }
        if (!folder.isDeletable()) {
            throw DatasqillServerStandIn.illegalPayload("DELETE_FOLDER",
                    "Folder '" + folder.getName() + "' is not empty or is a root folder");
        }
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM DATASQILL_TREE_ELEMENT WHERE ELEMENT_ID = ?")) {
            ps.setLong(1, folder.getId());
            ps.executeUpdate();
        }
        return null;
    }

    /**
     * EXPORT_DS_REPOSITORY_SCRIPT: the artifact folder and its subfolders (with their artifacts and contents when
     * withContent) as a JSON repository document "artifactData" of folders and artifacts, each with its path.
     */
    private static Object exportDsRepositoryScript(ServerRequest request, Connection conn) throws Exception {
        ExportDsRepositoryRequestPayload payload = request.getPayload(ExportDsRepositoryRequestPayload.class);
        if (payload == null || payload.getFolderId() == null) {
            throw DatasqillServerStandIn.illegalPayload("EXPORT_DS_REPOSITORY_SCRIPT", "folderId is required");
        }
        if (!(readElement(conn, payload.getFolderId()) instanceof Folder top)) {
            throw notFound("EXPORT_DS_REPOSITORY_SCRIPT", "No artifact folder " + payload.getFolderId());
        }
        List<Map<String, Object>> folders = new ArrayList<>();
        List<Map<String, Object>> artifacts = new ArrayList<>();
        exportFolder(conn, top, top.getName(), payload.isWithContent(), folders, artifacts);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("folders", folders);
        if (payload.isWithContent()) {
            data.put("artifacts", artifacts);
        }
        ExportDsRepositoryScriptResponsePayload response = new ExportDsRepositoryScriptResponsePayload();
        response.setFileName((payload.getName() == null ? top.getName() : payload.getName()) + ".dsdb");
        response.setScript(JsonMapper.toPrettyJson(Map.of("artifactData", data)));
        return response;
    }

    private static void exportFolder(Connection conn, Folder folder, String path, boolean withContent,
            List<Map<String, Object>> folders, List<Map<String, Object>> artifacts) throws Exception {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("path", path);
        row.put("sorting", folder.getSorting());
        row.put("folderAttributeTypeId", folder.getFolderAttributeTypeId());
        row.put("folderAttributeValue", folder.getFolderAttributeValue());
        folders.add(row);
        List<Long> children = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT ELEMENT_ID FROM DATASQILL_TREE_ELEMENT"
                + " WHERE PARENT_ID = ? AND DELETE_FLAG <> 'Y' ORDER BY ELEMENT_TYPE, COALESCE(SORTING, ELEMENT_NAME)")) {
            ps.setLong(1, folder.getId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    children.add(rs.getLong(1));
                }
            }
        }
        for (Long id : children) {
            TreeElement child = readElement(conn, id);
            if (child instanceof Folder subFolder) {
                exportFolder(conn, subFolder, path + "/" + subFolder.getName(), withContent, folders, artifacts);
            } else if (withContent) {
                Artifact artifact = readArtifact(conn, id, null);
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("folderPath", path);
                entry.put("name", artifact.getName());
                entry.put("sorting", artifact.getSorting());
                entry.put("artifactTypeId", artifact.getArtifactTypeId());
                entry.put("description", artifact.getDescription());
                entry.put("artifactContent", JsonMapper.objectMapper().valueToTree(artifact.getArtifactContent()));
                artifacts.add(entry);
            }
        }
    }

    /**
     * EXPORT_TABLE_TEMPLATE_SCRIPT: the statements of the template named by config, filled with the columns of the
     * table, as an HJSON list of strings. Templates: TABLE (the table) and VERSIONING (a history table with the
     * SQDV_* columns and a view of the current rows). The columns are read from the database of connection 1 (the
     * repository itself, the only connection this stand-in can see).
     */
    private static Object exportTableTemplateScript(ServerRequest request, Connection conn,
            DatasqillServerStandIn.Handler otherTemplates) throws Exception {
        ExportTableTemplateScriptRequestPayload payload = request.getPayload(ExportTableTemplateScriptRequestPayload.class);
        if (payload == null || payload.getSchemaName() == null || payload.getObjectName() == null) {
            throw DatasqillServerStandIn.illegalPayload("EXPORT_TABLE_TEMPLATE_SCRIPT", "schemaName and objectName are required");
        }
        String config = payload.getConfig();
        if (!"TABLE".equals(config) && !"VERSIONING".equals(config) && otherTemplates != null) {
            return otherTemplates.handle(request, conn);
        }
        if (!"TABLE".equals(config) && !"VERSIONING".equals(config)) {
            throw notFound("EXPORT_TABLE_TEMPLATE_SCRIPT", "No table template '" + config + "'");
        }
        List<String> columns = new ArrayList<>();
        String schema = null;
        String name = null;
        try (PreparedStatement ps = conn.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH,"
                + " NUMERIC_PRECISION, NUMERIC_SCALE, IS_NULLABLE, TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE ? = 1 AND UPPER(TABLE_SCHEMA) = UPPER(?) AND UPPER(TABLE_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION")) {
            ps.setObject(1, payload.getDatabaseId());
            ps.setString(2, payload.getSchemaName());
            ps.setString(3, payload.getObjectName());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    schema = rs.getString(7);
                    name = rs.getString(8);
                    String type = rs.getString(2);
                    if (rs.getObject(3) != null && type.contains("CHAR")) {
                        type += "(" + rs.getLong(3) + ")";
                    } else if ("NUMERIC".equals(type) || "DECIMAL".equals(type)) {
                        type += "(" + rs.getInt(4) + ", " + rs.getInt(5) + ")";
                    }
                    columns.add(rs.getString(1) + " " + type + ("NO".equals(rs.getString(6)) ? " NOT NULL" : ""));
                }
            }
        }
        if (columns.isEmpty()) {
            throw notFound("EXPORT_TABLE_TEMPLATE_SCRIPT", "No table " + payload.getSchemaName() + "."
                    + payload.getObjectName() + " in connection " + payload.getDatabaseId());
        }
        String table = schema + "." + name;
        List<String> statements = new ArrayList<>();
        if ("TABLE".equals(config)) {
            statements.add("CREATE TABLE " + table + " (\n    " + String.join(",\n    ", columns) + "\n)");
        } else {
            List<String> history = new ArrayList<>(columns);
            history.add("SQDV_VALID_FROM_DT TIMESTAMP NOT NULL");
            history.add("SQDV_VALID_TO_DT TIMESTAMP DEFAULT TIMESTAMP '9999-12-31 00:00:00' NOT NULL");
            history.add("SQDV_DELETE_FLAG CHAR(1) DEFAULT 'N' NOT NULL");
            String historyTable = schema + ".TV_" + name;
            statements.add("CREATE TABLE " + historyTable + " (\n    " + String.join(",\n    ", history) + "\n)");
            List<String> names = columns.stream().map(column -> column.substring(0, column.indexOf(' '))).toList();
            statements.add("CREATE VIEW " + table + " AS SELECT " + String.join(", ", names) + " FROM " + historyTable
                    + " WHERE SQDV_VALID_TO_DT = TIMESTAMP '9999-12-31 00:00:00' AND SQDV_DELETE_FLAG = 'N'");
        }
        ExportTableTemplateScriptResponsePayload response = new ExportTableTemplateScriptResponsePayload();
        response.setTableScript(JsonMapper.toPrettyJson(statements));
        return response;
    }

    private static long nextId(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT NEXT VALUE FOR SQ_DATASQILL_TREE_ELEMENT");
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static DatasqillException notFound(String command, String message) {
        return new DatasqillException(DatasqillErrorID.ERR_OBJECT_NOT_FOUND, LAYER, command, "ArtifactCommands",
                message, null);
    }
}
