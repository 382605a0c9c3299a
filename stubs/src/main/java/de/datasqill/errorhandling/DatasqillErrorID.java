/* Stand-in for the maker's library class de.datasqill.errorhandling.DatasqillErrorID (not served by any registry): written from its callers in this project. */
package de.datasqill.errorhandling;

/**
 * Identifies an error. The constant names travel on the wire (JSON), the code and the default message
 * are shown to the user.
 */
public enum DatasqillErrorID {

    ERR_CTL_CONNECTIONS_NOT_LOCKED(2001, "The connections are not locked by this session."),
    ERR_CTL_DOMAIN_NOT_LOCKED(2002, "The domains are not locked by this session."),
    ERR_CTL_ENV_NOT_LOCKED(2003, "The environments are not locked by this session."),
    ERR_CTL_ICONS_NOT_LOCKED(2004, "The icons are not locked by this session."),
    ERR_CTL_PERM_NOT_LOCKED(2005, "The permissions are not locked by this session."),
    ERR_CTL_TIME_OUT(2006, "No event arrived before the time-out."),
    ERR_CTL_UNEXPECTED_EXCEPTION(2007, "Unexpected exception."),
    ERR_CTL_UNKNOWN_CHANGE_LISTENOR_ID(2008, "Unknown change listener id."),
    ERR_DOMAIN_INSTANCE_NOT_OPEN(3001, "The domain is not open."),
    ERR_DURING_READ_FROM_FILE(1001, "Error while reading from a file."),
    ERR_GUI_CLASS_HISTOGRAM(4001, "The class histogram cannot be read."),
    ERR_GUI_CONFIG_CATALOG_MISSING(4002, "The configuration catalog is missing."),
    ERR_GUI_SETTINGS_LOAD(4003, "The settings file cannot be loaded."),
    ERR_GUI_TAB_OPEN_OR_LOAD(4004, "The tab cannot be opened or loaded."),
    ERR_GUI_TRIGGER_TABLE(4005, "The trigger table cannot be loaded."),
    ERR_HTTP_CONNECTION_FAILED(5001, "The HTTP connection to the server failed."),
    ERR_ILLEGAL_PAYLOD(5002, "Illegal payload."),
    ERR_JSON_OBJECT_CONVERSION(5003, "JSON object conversion failed."),
    ERR_JSON_PROCESSING(5004, "JSON processing failed."),
    ERR_LOAD_CONNECTIONS_BY_GUI(3002, "The database connection cannot be opened."),
    ERR_MISSING_AUTH_SERVER_URL(5005, "The URL of the authorization server is missing."),
    ERR_MISSING_ENTITY_ID(3003, "The entity id is missing."),
    ERR_NO_ERROR(0, "No error."),
    ERR_OBJECT_LOCKED(3004, "The object is locked."),
    ERR_OBJECT_NOT_FOUND(3005, "The object was not found."),
    ERR_REST_CONNECTION_ERROR(5006, "No connection to the REST server."),
    ERR_REST_OBJECT_NOT_FOUND(5007, "The REST server did not find the object."),
    ERR_REST_UNKNOWN_ERROR(5008, "Unknown error of the REST server."),
    ERR_SERVICE_BRIDGE_NO_CONNECTION(5009, "The service bridge has no database connection."),
    ERR_SQL_FORMATTER_NO_CONNECTION_ITEM(4006, "SQL formatter: no connection item."),
    ERR_SQL_FORMATTER_NO_DOMAIN(4007, "SQL formatter: no domain."),
    ERR_SQL_FORMATTER_NO_TRANSDB(4008, "SQL formatter: no transformation database."),
    ERR_UNEXPECTED_IO_ERROR(1002, "Unexpected I/O error."),
    ERR_UNEXPECTED_REPOSITORY_SQL_ERROR(3006, "Unexpected SQL error in the repository."),
    ERR_UNKNOWN(1000, "Unknown error."),
    ERR_UNKNOWN_SERVICE_COMMAND(5010, "Unknown service command."),
    ERR_UNSUPPORTED_IMAGE(4009, "Unsupported image.");

    private final int errorCode;

    private final String errorMessage;

    DatasqillErrorID(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the default message of this error
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
