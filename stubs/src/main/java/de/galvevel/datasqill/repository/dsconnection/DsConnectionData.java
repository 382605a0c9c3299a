/* Stand-in for the maker's library class de.galvevel.datasqill.repository.dsconnection.DsConnectionData (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.repository.dsconnection;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of the connections repository: connections, their schemas and triggers, connection types and their
 * triggers, and the statement sets the triggers run.
 */
public class DsConnectionData {

    private List<DsConnection> connections = new ArrayList<>();
    private List<DsConnectionSchema> connectionSchemas = new ArrayList<>();
    private List<DsConnectionType> connectionTypes = new ArrayList<>();
    private List<DsConnectionTrigger> connectionTriggers = new ArrayList<>();
    private List<DsConnectionTypeTrigger> connectionTypeTriggers = new ArrayList<>();
    private List<DsStatementSet> statementSets = new ArrayList<>();

    public DsConnectionData() {
    }

    public List<DsConnection> getConnections() {
        return connections;
    }

    public void setConnections(List<DsConnection> connections) {
        this.connections = connections;
    }

    public List<DsConnectionSchema> getConnectionSchemas() {
        return connectionSchemas;
    }

    public void setConnectionSchemas(List<DsConnectionSchema> connectionSchemas) {
        this.connectionSchemas = connectionSchemas;
    }

    public List<DsConnectionType> getConnectionTypes() {
        return connectionTypes;
    }

    public void setConnectionTypes(List<DsConnectionType> connectionTypes) {
        this.connectionTypes = connectionTypes;
    }

    public List<DsConnectionTrigger> getConnectionTriggers() {
        return connectionTriggers;
    }

    public void setConnectionTriggers(List<DsConnectionTrigger> connectionTriggers) {
        this.connectionTriggers = connectionTriggers;
    }

    public List<DsConnectionTypeTrigger> getConnectionTypeTriggers() {
        return connectionTypeTriggers;
    }

    public void setConnectionTypeTriggers(List<DsConnectionTypeTrigger> connectionTypeTriggers) {
        this.connectionTypeTriggers = connectionTypeTriggers;
    }

    public List<DsStatementSet> getStatementSets() {
        return statementSets;
    }

    public void setStatementSets(List<DsStatementSet> statementSets) {
        this.statementSets = statementSets;
    }
}
