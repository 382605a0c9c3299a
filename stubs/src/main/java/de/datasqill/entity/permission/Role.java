/* Stand-in for the maker's library class de.datasqill.entity.permission.Role (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.permission;

/**
 * A role: a named set of rights; roleType "C" (config rights) or "T" (transformation environment rights).
 */
public class Role {

    private Long roleId;
    private String roleName;
    private String roleDescription;
    private String roleType;

    public Role() {
    }

    public Role(Long roleId, String roleName, String roleDescription, String roleType) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleDescription = roleDescription;
        this.roleType = roleType;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleDescription() {
        return roleDescription;
    }

    public void setRoleDescription(String roleDescription) {
        this.roleDescription = roleDescription;
    }

    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }
}
