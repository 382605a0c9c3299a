/* Stand-in for the maker's library class de.datasqill.entity.permission.User (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.permission;

/**
 * A user of the Auth server.
 */
public class User {

    private Long userId;
    private String firstName;
    private String lastName;

    public User() {
    }

    public User(Long userId, String firstName, String lastName) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
