/*
 * Sends deployment requests to a server for a given connection. Each method wraps a request
 * payload in a ServerRequest, hands it to the injected RestClient and decodes the reply payload
 * into a typed list through a Jackson TypeReference. Only the running-deployment query keeps
 * state: it caches its last list and fetch time in fields shared by all callers of this component.
 */
package de.galvevel.workbench.gui.editor.tabs.connections;

import com.fasterxml.jackson.core.type.TypeReference;

import de.datasqill.entity.deployment.ReadDeploymentInstancesRequestPayload;
import de.datasqill.entity.deployment.RunningDeploymentsRequestPayload;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.deployment.DeployProjectRequestPayload;
import de.galvevel.datasqill.deployment.DeploymentInstance;
import de.galvevel.datasqill.deployment.ReadDIsByProjectRequestPayload;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.rest.RestClient;

import jakarta.inject.Inject;

import java.time.LocalDateTime;
import java.util.List;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

@Component
public class DeploymentServiceClient {

    public static final long CACHING_LIFETIME_IN_MINUTES = 1;
    Logger LOGGER = Logger.getLogger(getClass().getName());

    @Inject
    private RestClient restClient;

    private List<Long> runningDistances;
    /**
     * Starts at construction time, but the first call still fetches because the cached list is
     * still null.
     */
    private LocalDateTime lastRequestTime = LocalDateTime.now();

    public ServerResponse deployProject(final TransDbConnection transDbConnection, final DeployProjectRequestPayload deployProjectRequestPayload) throws DatasqillException {
        return restClient.request(transDbConnection, new ServerRequest(deployProjectRequestPayload));
    }

    /**
     * Returns the running deployments. If cached is set, a previously fetched result is reused
     * until it is older than {@link #CACHING_LIFETIME_IN_MINUTES}.
     */
    public List<Long> runningDeployments(final TransDbConnection transDbConnection, final boolean cached) throws Exception {
        // Refetches when caching is off, nothing is cached yet, or the last request was over a
        // minute ago; a list fetched 30 seconds ago is reused, one fetched 90 seconds ago is not.
        if (!cached || runningDistances == null || lastRequestTime.isBefore(LocalDateTime.now().minusMinutes(CACHING_LIFETIME_IN_MINUTES))) {
            // Stamped before the request, so after a server error a cached call within the next
            // minute returns the previously stored list if there is one.
            lastRequestTime = LocalDateTime.now();
            final ServerRequest serverRequest = new ServerRequest(new RunningDeploymentsRequestPayload());

            final ServerResponse serverResponse = restClient.requestWithCatchServerException(transDbConnection, serverRequest);
            if(serverResponse.hasErrorOnServerOccurred()){
                LOGGER.warning("Error occurred while fetching running deployments: " + serverResponse.getError());
                // The empty list is returned but not stored, leaving the cached field unchanged.
                return List.of();
            }

            // The anonymous TypeReference takes its element type List<Long> from the assignment
            // target.
            runningDistances = serverResponse.getPayload(new TypeReference<>() {
            });
        }

        return runningDistances;
    }
    
	public List<DeploymentInstance> readDeploymentInstances (final TransDbConnection transDbConnection) throws Exception
	{
	    final ServerRequest request = new ServerRequest(new ReadDeploymentInstancesRequestPayload());
	    // Unlike the running-deployments query, the response is not checked for a server error
	    // here; the payload is decoded directly.
	    final ServerResponse resp = restClient.requestWithThrowServerException(transDbConnection, request);
	    return resp.getPayload(new TypeReference<List<DeploymentInstance>>() {});
	}
	
	/**
	 * Reads all deployment instances belonging to a given project ID from the server.
	 * @param transDbConnection Database connection.
	 * @param projectId Project ID.
	 * @return List of deployment instances for the project.
	 * @throws Exception on error.
	 */
	public List<DeploymentInstance> readDeploymentInstancesByProjectId (final TransDbConnection transDbConnection, final Long projectId) throws Exception
	{
	    final ServerRequest request = new ServerRequest(new ReadDIsByProjectRequestPayload(projectId));
	    // As in readDeploymentInstances, the payload is decoded without checking the response for
	    // a server error.
	    final ServerResponse resp = restClient.requestWithThrowServerException(transDbConnection, request);
	    return resp.getPayload(new TypeReference<List<DeploymentInstance>>() {});
	}
    
}
