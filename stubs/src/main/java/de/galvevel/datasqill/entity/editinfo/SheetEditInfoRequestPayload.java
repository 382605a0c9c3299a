/* Stand-in for the maker's library class de.galvevel.datasqill.entity.editinfo.SheetEditInfoRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.editinfo;

/**
 * Request payload of the legacy SHEET_EDIT_INFO command.
 */
public class SheetEditInfoRequestPayload {

    private Long sheetId;

    public SheetEditInfoRequestPayload() {
    }

    public SheetEditInfoRequestPayload(Long sheetId) {
        this.sheetId = sheetId;
    }

    public Long getSheetId() {
        return sheetId;
    }

    public void setSheetId(Long sheetId) {
        this.sheetId = sheetId;
    }
}
