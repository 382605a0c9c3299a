/* Stand-in for the maker's library class de.galvevel.datasqill.entity.sheetvalidate.SheetValidationResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.sheetvalidate;

import java.util.List;

/**
 * Response payload of SHEET_VALIDATION.
 */
public class SheetValidationResponsePayload {

    private List<SheetValidationError> sheetValidationErrors;

    public SheetValidationResponsePayload() {
    }

    public List<SheetValidationError> getSheetValidationErrors() {
        return sheetValidationErrors;
    }

    public void setSheetValidationErrors(List<SheetValidationError> sheetValidationErrors) {
        this.sheetValidationErrors = sheetValidationErrors;
    }
}
