/* Stand-in for the maker's library class de.galvevel.datasqill.entity.validate.ValidateRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.validate;

import de.galvevel.datasqill.entity.sheet.Sheet;

/**
 * Request payload of VALIDATE: a sheet document with the action and its sources and targets.
 */
public class ValidateRequestPayload {

    private Sheet sheet;

    public ValidateRequestPayload() {
    }

    public ValidateRequestPayload(Sheet sheet) {
        this.sheet = sheet;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }
}
