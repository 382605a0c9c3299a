/* Stand-in for the maker's library class de.galvevel.datasqill.entity.validate.ValidateResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.validate;

import java.util.List;

/**
 * Response payload of VALIDATE.
 */
public class ValidateResponsePayload {

    private String resultingStatement;
    private Integer errorPosition;
    private List<ValidationObject> validationObjects;

    public ValidateResponsePayload() {
    }

    public String getResultingStatement() {
        return resultingStatement;
    }

    public void setResultingStatement(String resultingStatement) {
        this.resultingStatement = resultingStatement;
    }

    public Integer getErrorPosition() {
        return errorPosition;
    }

    public void setErrorPosition(Integer errorPosition) {
        this.errorPosition = errorPosition;
    }

    public List<ValidationObject> getValidationObjects() {
        return validationObjects;
    }

    public void setValidationObjects(List<ValidationObject> validationObjects) {
        this.validationObjects = validationObjects;
    }
}
