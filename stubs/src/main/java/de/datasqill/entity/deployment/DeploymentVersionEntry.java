/* Stand-in for the maker's library class de.datasqill.entity.deployment.DeploymentVersionEntry (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.deployment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * One version of a deployment object: its statement groups and its data.
 * Equality is identity: the GUI keys maps by entries while it edits them.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeploymentVersionEntry {

    private String version;
    private List<ConditionStatement> conditionStatementList = new ArrayList<>();
    private List<DeploymentDataEntry> data;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<ConditionStatement> getConditionStatementList() {
        return conditionStatementList;
    }

    public void setConditionStatementList(List<ConditionStatement> conditionStatementList) {
        this.conditionStatementList = conditionStatementList;
    }

    /**
     * Appends a statement group to this version.
     *
     * @param conditionStatement the statement group
     */
    public void addStatement(ConditionStatement conditionStatement) {
        if (conditionStatementList == null) {
            conditionStatementList = new ArrayList<>();
        }
        conditionStatementList.add(conditionStatement);
    }

    public List<DeploymentDataEntry> getData() {
        return data;
    }

    public void setData(List<DeploymentDataEntry> data) {
        this.data = data;
    }
}
