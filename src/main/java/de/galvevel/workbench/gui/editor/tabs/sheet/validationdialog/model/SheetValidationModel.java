/*
 * Asks the server to validate one sheet over a database connection and turns the reply into an
 * observable list that the validation table can show. The validation errors in the response
 * payload and any error on the response itself are merged into one list. A response error is
 * appended last as a synthetic row with class "Severe" and action id -1. Exceptions thrown by the
 * server call are passed on to the caller.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.validationdialog.model;

import de.galvevel.datasqill.entity.sheetvalidate.SheetValidationError;
import de.galvevel.datasqill.entity.sheetvalidate.SheetValidationRequestPayload;
import de.galvevel.datasqill.entity.sheetvalidate.SheetValidationResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.springframework.stereotype.Component;

@Component
public class SheetValidationModel {

    /**
     * The LOGGER.
     */
    private static final Logger LOGGER = Logger.getLogger(SheetValidationModel.class.getName());

    /**
     * Default Constructor.
     */
    public SheetValidationModel() {
        LOGGER.config("Constructor called");
    }

    /**
     * Example: a payload with two validation errors plus a response error yields three rows, the
     * last being the synthetic "Severe" row; no payload and no error yields an empty list.
     */
    public ObservableList<SheetValidationError> validate(DbConnection db, long sheetId) throws Exception {
        ServerResponse response = db.callServer(new ServerRequest(ServerCommand.SHEET_VALIDATION, new SheetValidationRequestPayload(sheetId)));
        SheetValidationResponsePayload payload = response.getPayload(SheetValidationResponsePayload.class);

        ServerResponse.Error error = response.getError();

        List<SheetValidationError> sheetValidationErrors = null;
        if (payload != null) {
            sheetValidationErrors = payload.getSheetValidationErrors();
        }
        // A missing payload and a payload with a null list are treated alike, as an empty list, so
        // the append below always has a list to work on.
        if (sheetValidationErrors == null) sheetValidationErrors = new ArrayList<>();

        if (error != null) {
            // Empty strings and -1 fill the columns that a transport-level error has no value for,
            // so every table column still has a value to display.
            SheetValidationError sv_error = new SheetValidationError();
            sv_error.setErrorCode(error.getErrorCode());
            sv_error.setErrorMsg(error.getErrorMessage());
            sv_error.setErrorClass("Severe");
            sv_error.setErrorType("");
            sv_error.setSqtsActionId(-1);
            sv_error.setActionName("");
            sheetValidationErrors.add(sv_error);
        }
        // FXCollections.observableArrayList(Collection) builds a new observable list that holds
        // the collected rows.
        return FXCollections.observableArrayList(sheetValidationErrors);
    }
}
