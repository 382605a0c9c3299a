/* Stand-in for the maker's library class de.datasqill.errorhandling.DatasqillError (not served by any registry): written from its callers in this project. */
package de.datasqill.errorhandling;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Describes an error: its id, where it happened (layer, logical and physical source), the messages,
 * the exception that caused it and the object (e.g. the failing SQL with its parameters) that caused it.
 * Travels as JSON inside server responses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatasqillError {

    private DatasqillErrorID datasqillErrorID;

    private String errorSourceLayer;

    private String errorSourceLogical;

    private String errorSourcePhysical;

    /** Technical message, used for logging. */
    private String message;

    /** Message for the user; the dialogs fall back to {@link #message} when it is not set. */
    private String errorMessage;

    private String errorDetailMessage;

    private String exceptionMessage;

    private String errorCausingObject;

    /** For JSON. */
    public DatasqillError() {
    }

    public DatasqillError(DatasqillErrorID datasqillErrorID) {
        this(datasqillErrorID, null, null, null, null, null);
    }

    public DatasqillError(DatasqillErrorID datasqillErrorID, String errorSourceLayer, String errorSourceLogical,
            String errorSourcePhysical) {
        this(datasqillErrorID, errorSourceLayer, errorSourceLogical, errorSourcePhysical, null, null);
    }

    /**
     * @param errorDetailMessage details of the error (may contain a stack trace)
     */
    public DatasqillError(DatasqillErrorID datasqillErrorID, String errorSourceLayer, String errorSourceLogical,
            String errorSourcePhysical, String errorDetailMessage) {
        this(datasqillErrorID, errorSourceLayer, errorSourceLogical, errorSourcePhysical, errorDetailMessage, null);
    }

    /**
     * @param cause the exception that caused the error; its message and stack trace are kept
     */
    public DatasqillError(DatasqillErrorID datasqillErrorID, String errorSourceLayer, String errorSourceLogical,
            String errorSourcePhysical, Throwable cause) {
        this(datasqillErrorID, errorSourceLayer, errorSourceLogical, errorSourcePhysical, null, cause);
    }

    DatasqillError(DatasqillErrorID datasqillErrorID, String errorSourceLayer, String errorSourceLogical,
            String errorSourcePhysical, String detail, Throwable cause) {
        this.datasqillErrorID = datasqillErrorID;
        this.errorSourceLayer = errorSourceLayer;
        this.errorSourceLogical = errorSourceLogical;
        this.errorSourcePhysical = errorSourcePhysical;
        StringBuilder text = new StringBuilder(datasqillErrorID == null ? "Error" : datasqillErrorID.getErrorMessage());
        if (detail != null && !detail.contains("\tat ")) {
            text.append(' ').append(detail);
        }
        if (cause != null) {
            this.exceptionMessage = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            text.append(' ').append(this.exceptionMessage);
            StringWriter stackTrace = new StringWriter();
            cause.printStackTrace(new PrintWriter(stackTrace));
            detail = detail == null ? stackTrace.toString() : detail + "\n\n" + stackTrace;
        }
        this.errorDetailMessage = detail;
        this.message = text.toString();
    }

    /**
     * Records the SQL statement and its bind values that caused the error.
     *
     * @param sql the statement
     * @param parameters the bind values in order, may be {@code null}
     * @param object a further description of the causing object, may be {@code null}
     */
    public void defineErrorCausingObjectDetails(String sql, String[] parameters, Object object) {
        StringBuilder text = new StringBuilder();
        if (sql != null) {
            text.append(sql);
        }
        if (parameters != null && parameters.length > 0) {
            text.append("\nParameters: ").append(Arrays.toString(parameters));
        }
        if (object != null) {
            text.append('\n').append(object);
        }
        this.errorCausingObject = text.toString();
    }

    public DatasqillErrorID getDatasqillErrorID() {
        return datasqillErrorID;
    }

    public void setDatasqillErrorID(DatasqillErrorID datasqillErrorID) {
        this.datasqillErrorID = datasqillErrorID;
    }

    public String getErrorSourceLayer() {
        return errorSourceLayer;
    }

    public void setErrorSourceLayer(String errorSourceLayer) {
        this.errorSourceLayer = errorSourceLayer;
    }

    public String getErrorSourceLogical() {
        return errorSourceLogical;
    }

    public void setErrorSourceLogical(String errorSourceLogical) {
        this.errorSourceLogical = errorSourceLogical;
    }

    public String getErrorSourcePhysical() {
        return errorSourcePhysical;
    }

    public void setErrorSourcePhysical(String errorSourcePhysical) {
        this.errorSourcePhysical = errorSourcePhysical;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorDetailMessage() {
        return errorDetailMessage;
    }

    public void setErrorDetailMessage(String errorDetailMessage) {
        this.errorDetailMessage = errorDetailMessage;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public String getErrorCausingObject() {
        return errorCausingObject;
    }

    public void setErrorCausingObject(String errorCausingObject) {
        this.errorCausingObject = errorCausingObject;
    }

    @Override
    public String toString() {
        return datasqillErrorID + ": " + message;
    }
}
