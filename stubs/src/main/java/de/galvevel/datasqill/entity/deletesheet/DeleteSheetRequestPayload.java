/* Stand-in for the maker's library class de.galvevel.datasqill.entity.deletesheet.DeleteSheetRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.deletesheet;

/**
 * Request payload of DELETE_SHEET.
 */
public class DeleteSheetRequestPayload {

    private Long sheetId;

    public DeleteSheetRequestPayload() {
    }

    public DeleteSheetRequestPayload(Long sheetId) {
        this.sheetId = sheetId;
    }

    public Long getSheetId() {
        return sheetId;
    }

    public void setSheetId(Long sheetId) {
        this.sheetId = sheetId;
    }
}
