/* Stand-in for the maker's library class de.datasqill.security.client.WebClient (not served by any registry): written from its callers in this project. */
package de.datasqill.security.client;

import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.serverinterface.ServiceClient;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;

/**
 * A client of one working server URL, found by {@link WebClientDiscovery}.
 */
public class WebClient {

    private final ServiceClient serviceClient;

    private final String token;

    /**
     * @param serviceClient the client of the working URL
     * @param token the JWT, or {@code null} for the token of the TokenProvider
     */
    WebClient(ServiceClient serviceClient, String token) {
        this.serviceClient = serviceClient;
        this.token = token;
    }

    /**
     * Sends a request to the server.
     *
     * @param serverRequest the request
     * @return the answer
     * @throws DatasqillException as {@link ServiceClient#execute(ServerRequest, String)}
     */
    public ServerResponse execute(ServerRequest serverRequest) throws DatasqillException {
        return serviceClient.execute(serverRequest, token);
    }
}
