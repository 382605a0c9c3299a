/* Stand-in for the maker's library class de.galvevel.datasqill.entity.sheetvalidate.SheetValidationError (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.sheetvalidate;

/**
 * One finding of SHEET_VALIDATION; also a row of the validation table (property names used by PropertyValueFactory).
 */
public class SheetValidationError {

    private String errorClass;
    private Integer sqtsActionId;
    private String actionName;
    private Integer errorCode;
    private String errorType;
    private String errorMsg;

    public SheetValidationError() {
    }

    public String getErrorClass() {
        return errorClass;
    }

    public void setErrorClass(String errorClass) {
        this.errorClass = errorClass;
    }

    public Integer getSqtsActionId() {
        return sqtsActionId;
    }

    public void setSqtsActionId(Integer sqtsActionId) {
        this.sqtsActionId = sqtsActionId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
