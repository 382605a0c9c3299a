/*
 * Holds deployment options serialized by Jackson; NON_NULL drops dbid and intoFolder from the
 * output while they are null, but the two boolean flags are always written because they cannot be
 * null.
 */
package de.galvevel.workbench.gui.restclient;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeployOption {
    private boolean validate;
    private String dbid;
    private boolean keepSheetIfEmpty;
    private Long intoFolder;

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public String getDbid() {
        return dbid;
    }

    public void setDbid(String dbid) {
        this.dbid = dbid;
    }

    public boolean isKeepSheetIfEmpty() {
        return keepSheetIfEmpty;
    }

    public void setKeepSheetIfEmpty(boolean keepSheetIfEmpty) {
        this.keepSheetIfEmpty = keepSheetIfEmpty;
    }

    public Long getIntoFolder() {
        return intoFolder;
    }

    /**
     * Takes a primitive and boxes it, so once set, intoFolder cannot be reset to null through this
     * setter.
     */
    public void setIntoFolder(long intoFolder) {
        this.intoFolder = intoFolder;
    }
}
