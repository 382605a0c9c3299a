/* Stand-in for the maker's library class de.galvevel.datasqill.entity.editinfo.EditInfoRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.editinfo;

import de.datasqill.entity.tree.ObjectType;

/**
 * Request payload of EDIT_INFOS: the history of one object; maxHistory null means unlimited.
 */
public class EditInfoRequestPayload {

    private Long objectId;
    private ObjectType objectType;
    private Integer maxHistory;

    public EditInfoRequestPayload() {
    }

    public EditInfoRequestPayload(Long objectId, ObjectType objectType) {
        this.objectId = objectId;
        this.objectType = objectType;
    }

    public EditInfoRequestPayload(Long objectId, ObjectType objectType, Integer maxHistory) {
        this.objectId = objectId;
        this.objectType = objectType;
        this.maxHistory = maxHistory;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }

    public Integer getMaxHistory() {
        return maxHistory;
    }

    public void setMaxHistory(Integer maxHistory) {
        this.maxHistory = maxHistory;
    }
}
