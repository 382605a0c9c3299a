/*
 * Holds one usage record as plain mutable fields: the action, object and sheet ids, the action and
 * sheet names, and a usedAs text. No method checks, converts or derives any value.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.objectUsagesDialog;

/**
 * One usage of an object as source or target of an action in a sheet.
 */
public class ObjectUsage {

    private String actionName;
    /**
     * The ids are primitive longs, so an id that was never set reads as 0, not null.
     */
    private long objectId;
    private long actionId;
    private long sheetId;
    private String sheetName;
    /**
     * Free text with no fixed set of values in this class. A null stays null through getUsedAs.
     */
    private String usedAs;

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public long getActionId() {
        return actionId;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
    }

    public long getSheetId() {
        return sheetId;
    }

    public void setSheetId(long sheetId) {
        this.sheetId = sheetId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getUsedAs() {
        return usedAs;
    }

    public void setUsedAs(String usedAs) {
        this.usedAs = usedAs;
    }
}
