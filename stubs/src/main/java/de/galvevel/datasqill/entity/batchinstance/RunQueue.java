/* Stand-in for the maker's library class de.galvevel.datasqill.entity.batchinstance.RunQueue (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.batchinstance;

import java.util.List;
import java.util.Map;

/**
 * The run queue of a batch instance: the type of each column (LONG, TIMESTAMP, DATE, STRING) and the rows.
 */
public class RunQueue {

    private Map<String, String> columnTypes;
    private List<RunQueueEntry> entries;

    public RunQueue() {
    }

    public RunQueue(Map<String, String> columnTypes, List<RunQueueEntry> entries) {
        this.columnTypes = columnTypes;
        this.entries = entries;
    }

    public Map<String, String> getColumnTypes() {
        return columnTypes;
    }

    public void setColumnTypes(Map<String, String> columnTypes) {
        this.columnTypes = columnTypes;
    }

    public List<RunQueueEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<RunQueueEntry> entries) {
        this.entries = entries;
    }
}
