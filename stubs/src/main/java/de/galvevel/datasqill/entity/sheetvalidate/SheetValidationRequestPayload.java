/* Stand-in for the maker's library class de.galvevel.datasqill.entity.sheetvalidate.SheetValidationRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.sheetvalidate;

/**
 * Request payload of SHEET_VALIDATION.
 */
public class SheetValidationRequestPayload {

    private Long sheetId;

    public SheetValidationRequestPayload() {
    }

    public SheetValidationRequestPayload(Long sheetId) {
        this.sheetId = sheetId;
    }

    public Long getSheetId() {
        return sheetId;
    }

    public void setSheetId(Long sheetId) {
        this.sheetId = sheetId;
    }
}
