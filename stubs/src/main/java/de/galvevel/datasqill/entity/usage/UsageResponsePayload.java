/* Stand-in for the maker's library class de.galvevel.datasqill.entity.usage.UsageResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.usage;

import java.util.List;

/**
 * Response payload of READ_DATASQILL_USAGE.
 */
public class UsageResponsePayload {

    private List<UsageGroup> usageGroups;
    private String message;

    public UsageResponsePayload() {
    }

    public List<UsageGroup> getUsageGroups() {
        return usageGroups;
    }

    public void setUsageGroups(List<UsageGroup> usageGroups) {
        this.usageGroups = usageGroups;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
