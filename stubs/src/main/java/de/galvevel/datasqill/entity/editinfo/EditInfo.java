/* Stand-in for the maker's library class de.galvevel.datasqill.entity.editinfo.EditInfo (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.editinfo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

/**
 * One edit of an object: who saved which version when. {@code new EditInfo()} stands for "no edit information".
 */
public class EditInfo {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Long editId;
    private LocalDateTime editTimeStamp;
    private String editUser;
    private boolean currentVersion;

    public EditInfo() {
    }

    public EditInfo(Long editId, LocalDateTime editTimeStamp, String editUser, boolean currentVersion) {
        this.editId = editId;
        this.editTimeStamp = editTimeStamp;
        this.editUser = editUser;
        this.currentVersion = currentVersion;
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

    /**
     * Text for toolbars and version lists, e.g. "last edited 2024-05-01 12:00:00 by alice".
     *
     * @return the display text
     */
    @JsonIgnore
    public String getEditInfoString() {
        if (editTimeStamp == null && editUser == null) {
            return "no edit information";
        }
        StringBuilder sb = new StringBuilder("last edited");
        if (editTimeStamp != null) {
            sb.append(' ').append(editTimeStamp.format(FORMAT));
        }
        if (editUser != null) {
            sb.append(" by ").append(editUser);
        }
        if (currentVersion) {
            sb.append(" (current)");
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EditInfo other)) {
            return false;
        }
        return currentVersion == other.currentVersion && Objects.equals(editId, other.editId)
                && Objects.equals(editTimeStamp, other.editTimeStamp) && Objects.equals(editUser, other.editUser);
    }

    @Override
    public int hashCode() {
        return Objects.hash(editId, editTimeStamp, editUser, currentVersion);
    }

    @Override
    public String toString() {
        return getEditInfoString();
    }
}
