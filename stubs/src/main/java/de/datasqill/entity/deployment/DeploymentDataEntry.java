/* Stand-in for the maker's library class de.datasqill.entity.deployment.DeploymentDataEntry (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.deployment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Data rows to insert into an object on deployment: column names and rows of values.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeploymentDataEntry {

    private DeploymentObjectSpec object;
    private List<String> columns;
    private List<List<Object>> rows;

    public DeploymentObjectSpec getObject() {
        return object;
    }

    public void setObject(DeploymentObjectSpec object) {
        this.object = object;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public List<List<Object>> getRows() {
        return rows;
    }

    public void setRows(List<List<Object>> rows) {
        this.rows = rows;
    }
}
