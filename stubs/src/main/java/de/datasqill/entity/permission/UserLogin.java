/* Stand-in for the maker's library class de.datasqill.entity.permission.UserLogin (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.permission;

/**
 * A login of a user: userSystem is "userName@system".
 */
public class UserLogin {

    private Long userId;
    private String userSystem;

    public UserLogin() {
    }

    public UserLogin(Long userId, String userSystem) {
        this.userId = userId;
        this.userSystem = userSystem;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserSystem() {
        return userSystem;
    }

    public void setUserSystem(String userSystem) {
        this.userSystem = userSystem;
    }
}
