/* Stand-in for the maker's library class de.galvevel.datasqill.deployment.DeployRepositoryRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.deployment;

import de.galvevel.datasqill.repository.DsRepository;
import java.util.List;

/**
 * Request payload of DEPLOY_REPOSITORY: the connections repository to write, either one repository (older servers)
 * or a list of repositories, with the deployment options.
 */
public class DeployRepositoryRequestPayload {

    private DsRepository dsRepository;
    private List<DsRepository> dsRepositories;
    private DeployOptions deployOptions;

    public DeployRepositoryRequestPayload() {
    }

    public DeployRepositoryRequestPayload(DsRepository dsRepository, DeployOptions deployOptions) {
        this.dsRepository = dsRepository;
        this.deployOptions = deployOptions;
    }

    public DeployRepositoryRequestPayload(List<DsRepository> dsRepositories, DeployOptions deployOptions) {
        this.dsRepositories = dsRepositories;
        this.deployOptions = deployOptions;
    }

    public DsRepository getDsRepository() {
        return dsRepository;
    }

    public void setDsRepository(DsRepository dsRepository) {
        this.dsRepository = dsRepository;
    }

    public List<DsRepository> getDsRepositories() {
        return dsRepositories;
    }

    public void setDsRepositories(List<DsRepository> dsRepositories) {
        this.dsRepositories = dsRepositories;
    }

    public DeployOptions getDeployOptions() {
        return deployOptions;
    }

    public void setDeployOptions(DeployOptions deployOptions) {
        this.deployOptions = deployOptions;
    }
}
