/* Stand-in for the maker's library class de.datasqill.entity.permission.Role2UserRight (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.permission;

/**
 * Assignment of a right to a role.
 */
public class Role2UserRight {

    private Long roleId;
    private Long userRightId;

    public Role2UserRight() {
    }

    public Role2UserRight(Long roleId, Long userRightId) {
        this.roleId = roleId;
        this.userRightId = userRightId;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public Long getUserRightId() {
        return userRightId;
    }

    public void setUserRightId(Long userRightId) {
        this.userRightId = userRightId;
    }
}
