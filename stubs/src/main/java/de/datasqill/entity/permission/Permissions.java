/* Stand-in for the maker's library class de.datasqill.entity.permission.Permissions (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.permission;

import java.util.Map;

/**
 * Snapshot of the users, logins, roles and right assignments of the Auth server (GET_PERMISSIONS / PUT_PERMISSIONS).
 * Keys: user id, "userId,userSystem", role id, "userId,roleId,teUuid", "userId,rightId,teUuid", "roleId,rightId".
 */
public class Permissions {

    private Map<Long, User> userList;
    private Map<String, UserLogin> userLoginList;
    private Map<Long, Role> roleList;
    private Map<String, User2Role> user2RoleList;
    private Map<String, User2UserRight> user2UserRightList;
    private Map<String, Role2UserRight> role2UserRightList;

    public Map<Long, User> getUserList() {
        return userList;
    }

    public void setUserList(Map<Long, User> userList) {
        this.userList = userList;
    }

    public Map<String, UserLogin> getUserLoginList() {
        return userLoginList;
    }

    public void setUserLoginList(Map<String, UserLogin> userLoginList) {
        this.userLoginList = userLoginList;
    }

    public Map<Long, Role> getRoleList() {
        return roleList;
    }

    public void setRoleList(Map<Long, Role> roleList) {
        this.roleList = roleList;
    }

    public Map<String, User2Role> getUser2RoleList() {
        return user2RoleList;
    }

    public void setUser2RoleList(Map<String, User2Role> user2RoleList) {
        this.user2RoleList = user2RoleList;
    }

    public Map<String, User2UserRight> getUser2UserRightList() {
        return user2UserRightList;
    }

    public void setUser2UserRightList(Map<String, User2UserRight> user2UserRightList) {
        this.user2UserRightList = user2UserRightList;
    }

    public Map<String, Role2UserRight> getRole2UserRightList() {
        return role2UserRightList;
    }

    public void setRole2UserRightList(Map<String, Role2UserRight> role2UserRightList) {
        this.role2UserRightList = role2UserRightList;
    }
}
