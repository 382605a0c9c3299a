/* Stand-in for the maker's library class de.galvevel.datasqill.repository.dsconnection.DsStatementSet (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.repository.dsconnection;

/**
 * A statement set of the connections repository; ignoreErrors is 'Y' or 'N'.
 */
public class DsStatementSet {

    private String statementSetName;
    private String method;
    private String statement;
    private String description;
    private Long sorting;
    private char ignoreErrors;

    public DsStatementSet() {
    }

    public String getStatementSetName() {
        return statementSetName;
    }

    public void setStatementSetName(String statementSetName) {
        this.statementSetName = statementSetName;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getStatement() {
        return statement;
    }

    public void setStatement(String statement) {
        this.statement = statement;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getSorting() {
        return sorting;
    }

    public void setSorting(Long sorting) {
        this.sorting = sorting;
    }

    public char getIgnoreErrors() {
        return ignoreErrors;
    }

    public void setIgnoreErrors(char ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }
}
