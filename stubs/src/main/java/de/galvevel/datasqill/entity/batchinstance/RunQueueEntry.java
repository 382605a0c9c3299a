/* Stand-in for the maker's library class de.galvevel.datasqill.entity.batchinstance.RunQueueEntry (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.batchinstance;

import java.util.Map;

/**
 * One row of a run queue: column name (upper case) to value as text.
 */
public class RunQueueEntry {

    private Map<String, String> values;

    public RunQueueEntry() {
    }

    public RunQueueEntry(Map<String, String> values) {
        this.values = values;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }
}
