/* Stand-in for the maker's library class de.datasqill.security.client.WebClientDiscovery (not served by any registry): written from its callers in this project. */
package de.datasqill.security.client;

import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.serverinterface.ServiceClient;

import java.util.List;
import java.util.logging.Logger;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Finds the first server URL that answers and gives a {@link WebClient} for it. As a Spring bean it also makes
 * the program's {@link TokenProvider} bean known to the library ({@link #tokenProvider()}).
 */
@Component
public class WebClientDiscovery {

    private static final Logger LOGGER = Logger.getLogger(WebClientDiscovery.class.getName());

    private static volatile ObjectProvider<TokenProvider> tokenProviders;

    public WebClientDiscovery(ObjectProvider<TokenProvider> tokenProviders) {
        WebClientDiscovery.tokenProviders = tokenProviders;
    }

    /**
     * @return the TokenProvider bean of the running Spring context, or {@code null} if there is none
     */
    public static TokenProvider tokenProvider() {
        ObjectProvider<TokenProvider> providers = tokenProviders;
        return providers == null ? null : providers.getIfAvailable();
    }

    /**
     * @see #getFirstWorkingRestUrl(List, String, String)
     */
    public WebClient getFirstWorkingRestUrl(List<String> restUrls, String layer) {
        return getFirstWorkingRestUrl(restUrls, layer, null);
    }

    /**
     * Asks each URL in turn for the server version.
     *
     * @param restUrls the URLs of the server
     * @param layer the layer named in errors
     * @param token the JWT, or {@code null} for the token of the TokenProvider
     * @return a client of the first URL that answers, or {@code null} if none does
     */
    public WebClient getFirstWorkingRestUrl(List<String> restUrls, String layer, String token) {
        if (restUrls == null) {
            return null;
        }
        for (String url : restUrls) {
            ServiceClient serviceClient = new ServiceClient(List.of(url), layer);
            try {
                serviceClient.getServerVersion(token);
                return new WebClient(serviceClient, token);
            } catch (DatasqillException e) {
                LOGGER.info("REST URL " + url + " does not answer: " + e.getMessage());
            }
        }
        return null;
    }
}
