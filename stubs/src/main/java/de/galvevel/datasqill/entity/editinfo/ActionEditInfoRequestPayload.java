/* Stand-in for the maker's library class de.galvevel.datasqill.entity.editinfo.ActionEditInfoRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.editinfo;

/**
 * Request payload of the legacy ACTION_EDIT_INFO command.
 */
public class ActionEditInfoRequestPayload {

    private Long actionId;

    public ActionEditInfoRequestPayload() {
    }

    public ActionEditInfoRequestPayload(Long actionId) {
        this.actionId = actionId;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }
}
