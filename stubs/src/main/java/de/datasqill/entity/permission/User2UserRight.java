/* Stand-in for the maker's library class de.datasqill.entity.permission.User2UserRight (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.permission;

/**
 * Assignment of a single right to a user on one transformation environment (by UUID).
 */
public class User2UserRight {

    private Long userId;
    private Long userRightId;
    private String transformationEnvironmentUUID;

    public User2UserRight() {
    }

    public User2UserRight(Long userId, Long userRightId, String transformationEnvironmentUUID) {
        this.userId = userId;
        this.userRightId = userRightId;
        this.transformationEnvironmentUUID = transformationEnvironmentUUID;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getUserRightId() {
        return userRightId;
    }

    public void setUserRightId(Long userRightId) {
        this.userRightId = userRightId;
    }

    public String getTransformationEnvironmentUUID() {
        return transformationEnvironmentUUID;
    }

    public void setTransformationEnvironmentUUID(String transformationEnvironmentUUID) {
        this.transformationEnvironmentUUID = transformationEnvironmentUUID;
    }
}
