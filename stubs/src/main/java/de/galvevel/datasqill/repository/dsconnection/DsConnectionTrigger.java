/* Stand-in for the maker's library class de.galvevel.datasqill.repository.dsconnection.DsConnectionTrigger (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.repository.dsconnection;

/**
 * A trigger of a connection: runs the named statement set.
 */
public class DsConnectionTrigger {

    private Long databaseId;
    private String triggerName;
    private String statementSetName;

    public DsConnectionTrigger() {
    }

    public Long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(Long databaseId) {
        this.databaseId = databaseId;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public void setTriggerName(String triggerName) {
        this.triggerName = triggerName;
    }

    public String getStatementSetName() {
        return statementSetName;
    }

    public void setStatementSetName(String statementSetName) {
        this.statementSetName = statementSetName;
    }
}
