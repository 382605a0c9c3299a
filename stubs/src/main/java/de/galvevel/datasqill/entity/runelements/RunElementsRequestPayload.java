/* Stand-in for the maker's library class de.galvevel.datasqill.entity.runelements.RunElementsRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.runelements;

import java.util.List;

/**
 * Request payload of RUN_ELEMENTS: starts (or with validateOnly only checks) a run of the elements.
 */
public class RunElementsRequestPayload {

    private String runName;
    private List<RunElement> runElements;
    private String user;
    private boolean validateOnly;

    public RunElementsRequestPayload() {
    }

    public RunElementsRequestPayload(String runName, List<RunElement> runElements, String user, boolean validateOnly) {
        this.runName = runName;
        this.runElements = runElements;
        this.user = user;
        this.validateOnly = validateOnly;
    }

    public String getRunName() {
        return runName;
    }

    public void setRunName(String runName) {
        this.runName = runName;
    }

    public List<RunElement> getRunElements() {
        return runElements;
    }

    public void setRunElements(List<RunElement> runElements) {
        this.runElements = runElements;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isValidateOnly() {
        return validateOnly;
    }

    public void setValidateOnly(boolean validateOnly) {
        this.validateOnly = validateOnly;
    }
}
