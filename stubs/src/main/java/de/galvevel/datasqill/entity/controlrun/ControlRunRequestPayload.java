/* Stand-in for the maker's library class de.galvevel.datasqill.entity.controlrun.ControlRunRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.controlrun;

/**
 * Request payload of CONTROL_RUN: a GUI action on a batch instance or a queue entry.
 */
public class ControlRunRequestPayload {

    private String guiAction;
    private Long id;
    private String user;

    public ControlRunRequestPayload() {
    }

    public ControlRunRequestPayload(String guiAction, Long id, String user) {
        this.guiAction = guiAction;
        this.id = id;
        this.user = user;
    }

    public String getGuiAction() {
        return guiAction;
    }

    public void setGuiAction(String guiAction) {
        this.guiAction = guiAction;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
