/* Stand-in for the maker's library class de.galvevel.datasqill.entity.editinfo.EditInfoResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.editinfo;

import java.time.LocalDateTime;

/**
 * Response payload of the legacy edit info commands: one edit of an object.
 */
public class EditInfoResponsePayload {

    private Long editId;
    private LocalDateTime editTimeStamp;
    private String editUser;
    private boolean currentVersion;

    public EditInfoResponsePayload() {
    }

    public Long getEditId() {
        return editId;
    }

    public void setEditId(Long editId) {
        this.editId = editId;
    }

    public LocalDateTime getEditTimeStamp() {
        return editTimeStamp;
    }

    public void setEditTimeStamp(LocalDateTime editTimeStamp) {
        this.editTimeStamp = editTimeStamp;
    }

    public String getEditUser() {
        return editUser;
    }

    public void setEditUser(String editUser) {
        this.editUser = editUser;
    }

    public boolean isCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(boolean currentVersion) {
        this.currentVersion = currentVersion;
    }
}
