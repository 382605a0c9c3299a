/* Stand-in for the maker's library class de.galvevel.datasqill.deployment.DeployRepositoryResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.deployment;

import de.datasqill.errorhandling.DatasqillError;
import java.util.List;
import java.util.Map;

/**
 * Response payload of DEPLOY_REPOSITORY: an error of the deployment, or the result lists (key "error" lists failures).
 */
public class DeployRepositoryResponsePayload {

    private DatasqillError datasqillError;
    private Map<String, List<String>> resultLists;

    public DeployRepositoryResponsePayload() {
    }

    public DatasqillError getDatasqillError() {
        return datasqillError;
    }

    public void setDatasqillError(DatasqillError datasqillError) {
        this.datasqillError = datasqillError;
    }

    public Map<String, List<String>> getResultLists() {
        return resultLists;
    }

    public void setResultLists(Map<String, List<String>> resultLists) {
        this.resultLists = resultLists;
    }
}
