/* Stand-in for the maker's library class de.galvevel.datasqill.entity.runelements.CyclicActionElement (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.runelements;

/**
 * One action of a dependency cycle found by RUN_ELEMENTS.
 */
public class CyclicActionElement {

    private Long actionId;
    private String actionName;
    private Long sheetId;
    private String sheetName;
    private Long batchId;
    private String batchName;

    public CyclicActionElement() {
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public Long getSheetId() {
        return sheetId;
    }

    public void setSheetId(Long sheetId) {
        this.sheetId = sheetId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }
}
