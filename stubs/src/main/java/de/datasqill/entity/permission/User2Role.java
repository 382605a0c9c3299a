/* Stand-in for the maker's library class de.datasqill.entity.permission.User2Role (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.permission;

/**
 * Assignment of a role to a user on one transformation environment (by UUID).
 */
public class User2Role {

    private Long userId;
    private Long roleId;
    private String transformationEnvironmentUUID;

    public User2Role() {
    }

    public User2Role(Long userId, Long roleId, String transformationEnvironmentUUID) {
        this.userId = userId;
        this.roleId = roleId;
        this.transformationEnvironmentUUID = transformationEnvironmentUUID;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public String getTransformationEnvironmentUUID() {
        return transformationEnvironmentUUID;
    }

    public void setTransformationEnvironmentUUID(String transformationEnvironmentUUID) {
        this.transformationEnvironmentUUID = transformationEnvironmentUUID;
    }
}
