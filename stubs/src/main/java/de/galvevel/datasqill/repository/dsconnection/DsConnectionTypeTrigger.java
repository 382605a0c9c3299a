/* Stand-in for the maker's library class de.galvevel.datasqill.repository.dsconnection.DsConnectionTypeTrigger (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.repository.dsconnection;

/**
 * A trigger of a connection type: runs the named statement set.
 */
public class DsConnectionTypeTrigger {

    private Long databaseTypeId;
    private String triggerName;
    private String statementSetName;

    public DsConnectionTypeTrigger() {
    }

    public Long getDatabaseTypeId() {
        return databaseTypeId;
    }

    public void setDatabaseTypeId(Long databaseTypeId) {
        this.databaseTypeId = databaseTypeId;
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
