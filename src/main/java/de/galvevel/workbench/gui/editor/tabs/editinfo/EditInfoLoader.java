package de.galvevel.workbench.gui.editor.tabs.editinfo;

import com.fasterxml.jackson.core.type.TypeReference;

import de.datasqill.entity.tree.ObjectType;
import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.editinfo.ActionEditInfoRequestPayload;
import de.galvevel.datasqill.entity.editinfo.BatchEditInfoRequestPayload;
import de.galvevel.datasqill.entity.editinfo.ConnectionEditInfoRequestPayload;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.entity.editinfo.EditInfoRequestPayload;
import de.galvevel.datasqill.entity.editinfo.EditInfoResponsePayload;
import de.galvevel.datasqill.entity.editinfo.SheetEditInfoRequestPayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Service to load edit info of a data object.
 */
@Component
public class EditInfoLoader {

    /**
     * Returns the latest sheet edit ID of the given sheet.
     *
     * @param db    the database connection to query
     * @param sheet the sheet to query
     * @return {@code Long.MAX_VALUE} when not found
     * @throws Exception on server or parsing errors.
     */
    public long lastSheetEditId(TransDbConnection db, Sheet sheet) throws Exception {
        // Missing edit info maps to Long.MAX_VALUE, so a "not found" result compares greater than
        // any real edit ID.
        Long result = loadEditInfo(db, sheet).getEditId();
        return Objects.requireNonNullElse(result, Long.MAX_VALUE);
    }

    /**
     * Load edit info for one data object from the server. If not found, the result has no edit ID.
     *
     * @param db    database.
     * @param sheet sheet to examine.
     * @return edit info, not {@code null}.
     */
    public EditInfo loadEditInfo(TransDbConnection db, Sheet sheet) throws Exception {

        // Only the first entry is used, in the order the server returned them.
        var list = loadEditInfoList(db, sheet.getMappedPK().getId(), ObjectType.SHEET);
        // An empty list gives an EditInfo without edit ID instead of null; a null payload has
        // already raised ERR_REST_OBJECT_NOT_FOUND in loadEditInfoList.
        if (list.isEmpty()) {
            return new EditInfo();
        }
        return list.get(0);
    }

    /**
     * Load edit info for one data object from the server. If not found, result has no edit ID.
     *
     * @param db     database.
     * @param action action to examine.
     * @return edit info, not {@code null}.
     */
    public EditInfo loadEditInfo(TransDbConnection db, Action action) throws Exception {

        var list = loadEditInfoList(db, action.getMappedPK().getId(), ObjectType.ACTION);
        if (list.isEmpty()) {
            return new EditInfo();
        }
        return list.get(0);
    }

    /**
     * Load edit info for one data object from the server. If not found, result has no edit ID.
     *
     * @param db    database.
     * @param batch batch to examine.
     * @return edit info, not {@code null}.
     */
    public EditInfo loadEditInfo(TransDbConnection db, Batch batch) throws Exception {

        var list = loadEditInfoList(db, batch);
        if (list.isEmpty()) {
            return new EditInfo();
        }
        return list.get(0);
    }

    /**
     * Returns the whole list with no maxHistory limit, unlike loadEditInfo, which keeps only the
     * first entry.
     */
    public List<EditInfo> loadEditInfoList(TransDbConnection db, Batch batch) throws DatasqillException {

        return loadEditInfoList(db, batch.getMappedPK().getId(), ObjectType.BATCH);
    }

    /**
     * Load edit info for the connection from the server. If not found, result has no edit ID.
     *
     * @param db database.
     * @return edit info, not {@code null}.
     */
    public EditInfo loadConnectionEditInfo(TransDbConnection db) throws Exception {

        // A connection needs no object ID; the connection is given by db itself.
        var list = loadEditInfoList(db, null, ObjectType.CONNECTION);
        if (list.isEmpty()) {
            return new EditInfo();
        }
        return list.get(0);
    }

    /**
     * Converting method.
     *
     * @param editInfoPayload converted
     * @return converted
     */
    private EditInfo toEditInfo(EditInfoResponsePayload editInfoPayload) {

        return new EditInfo(
                editInfoPayload.getEditId(),
                editInfoPayload.getEditTimeStamp(),
                editInfoPayload.getEditUser(),
                editInfoPayload.isCurrentVersion()
        );
    }

    /**
     * Loads edit information from the server: edit ID, edit time stamp, edit user and current version flag.
     *
     * @param transDbConnection the database on which to query
     * @param objectId          the object ID to query
     * @param objectType        the object type to query
     * @return a list of edit information entries
     */
    public List<EditInfo> loadEditInfoList(TransDbConnection transDbConnection, Long objectId, ObjectType objectType) throws DatasqillException {

        // A null maxHistory sends no limit to the server.
        return loadEditInfoList(transDbConnection, objectId, objectType, null);
    }

    /**
     * Loads edit information from the server: edit ID, edit time stamp, edit user and current version flag.
     *
     * @param transDbConnection the database on which to query
     * @param objectId          the object ID to query
     * @param objectType        the object type to query
     * @param maxHistory        limits the number of edit info.
     * @return a list of edit information entries
     */
    public List<EditInfo> loadEditInfoList(
            TransDbConnection transDbConnection,
            Long objectId,
            ObjectType objectType,
            Integer maxHistory) throws DatasqillException {

        var token = transDbConnection.getToken();
        // Asked on every call; the answer chooses between the generic EDIT_INFOS command and the
        // per-type legacy commands.
        var editInfosV1 = transDbConnection.requireServiceClient()
                .serviceIsActual(ServerCommand.EDIT_INFOS.getCommand(), token);

        Object requestPayload;
        ServerCommand command;

        if (editInfosV1) {
            // maxHistory reaches the server only on this path; the legacy payloads carry no limit.
            requestPayload = new EditInfoRequestPayload(objectId, objectType, maxHistory);
            command = ServerCommand.EDIT_INFOS;
        } else {
            requestPayload = legacyRequestPayload(objectId, objectType);
            command = legacyCommand(objectType);
        }

        ServerResponse serverResponse = transDbConnection.callServer(
                new ServerRequest(command, requestPayload)
        );

        List<EditInfo> editInfoList;

        try {
            // Must use the same flag as the request, because the two commands answer with
            // differently shaped payloads.
            if(editInfosV1) {
                // Request v1: generic edit infos command
                editInfoList = serverResponse.getPayload(new TypeReference<>() {
                });
            } else {
                // Request v0: legacy command for different types
                editInfoList = parseLegacyResponse(serverResponse, objectType);
            }

            // A null payload means the object was not found and becomes an error; an empty list is
            // returned unchanged.
            if (editInfoList == null) {
                DatasqillError datasqillError = new DatasqillError(
                        DatasqillErrorID.ERR_REST_OBJECT_NOT_FOUND,
                        "gui",
                        "load edit info",
                        this.getClass().getName(),
                        "Missing object id: " + objectId + ", object type: " + objectType
                                + " on  " + transDbConnection.getName()
                );
                throw new DatasqillException(datasqillError);
            }
        } catch (IOException e) {
            // Parsing failures keep only the message of the IOException.
            DatasqillError datasqillError = new DatasqillError(
                    DatasqillErrorID.ERR_JSON_PROCESSING,
                    "gui",
                    "edit info list",
                    this.getClass().getName(),
                    e.getMessage()
            );
            throw new DatasqillException(datasqillError);
        }

        return editInfoList;
    }

    /**
     * Must stay in step with legacyRequestPayload and parseLegacyResponse; other types fall back
     * to the generic command in all three.
     */
    private static ServerCommand legacyCommand(ObjectType objectType) {

        return switch (objectType) {
            case BATCH -> ServerCommand.BATCH_EDIT_INFO;
            case SHEET -> ServerCommand.SHEET_EDIT_INFO;
            case ACTION -> ServerCommand.ACTION_EDIT_INFO;
            case CONNECTION -> ServerCommand.CONNECTION_EDIT_INFO;
            default -> ServerCommand.EDIT_INFOS;
        };
    }

    private static Object legacyRequestPayload(Long objectId, ObjectType objectType) {

        return switch (objectType) {
            case BATCH -> new BatchEditInfoRequestPayload(objectId);
            case SHEET -> new SheetEditInfoRequestPayload(objectId);
            case ACTION -> new ActionEditInfoRequestPayload(objectId);
            // The connection payload carries no object ID.
            case CONNECTION -> new ConnectionEditInfoRequestPayload();
            default -> new EditInfoRequestPayload(objectId, objectType);
        };
    }

    private List<EditInfo> parseLegacyResponse(ServerResponse serverResponse, ObjectType objectType) throws IOException {

        return switch (objectType) {
            // The per-type legacy commands answer with one object, which is wrapped in a
            // one-element list; null stays null so it is reported as not found.
            case BATCH, SHEET, ACTION, CONNECTION -> {
                EditInfoResponsePayload single = serverResponse.getPayload(EditInfoResponsePayload.class);
                yield single == null ? null : List.of(toEditInfo(single));
            }
            default -> {
                // Other types still use the generic command, which answers with a list.
                List<EditInfoResponsePayload> legacyList = serverResponse.getPayload(new TypeReference<>() {
                });
                yield legacyList == null ? null : legacyList.stream()
                        .map(this::toEditInfo)
                        .toList();
            }
        };
    }
}
