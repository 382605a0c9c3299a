/*
 * Determines whether the server behind a database connection supports project features. It picks
 * the first working REST URL through the WebClientDiscovery bean, then asks the
 * ServerVersionInfoService bean about Feature.PROJECTS. If the lookup fails with an
 * IllegalStateException, the failure is logged and the answer is false.
 */
package de.galvevel.workbench;

import de.datasqill.security.client.WebClient;
import de.datasqill.security.client.WebClientDiscovery;
import de.datasqill.serverversion.Feature;
import de.datasqill.serverversion.ServerVersionInfoService;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;

import java.util.logging.Logger;

public class FeatureToggle {

    private static final Logger LOGGER = Logger.getLogger(FeatureToggle.class.getName());

    private FeatureToggle() {
    }

    public static boolean supportsProjectFeatures(DbConnection dbConnection) {
        // Stays false when the connection is null, has no REST URLs, or the lookup throws
        // IllegalStateException.
        boolean hasProjectsFeatures = false;

        if (dbConnection != null && !dbConnection.getRestUrls().isEmpty()) {
            try {
                WebClientDiscovery webClientDiscovery = BeanProvider.getBean(WebClientDiscovery.class);
                WebClient webClient = webClientDiscovery.getFirstWorkingRestUrl(dbConnection.getRestUrls(), "gui", null);
                ServerVersionInfoService serverVersionInfoService = BeanProvider.getBean(ServerVersionInfoService.class);
                hasProjectsFeatures = serverVersionInfoService.supports(Feature.PROJECTS, webClient);
                LOGGER.info("Project features are " + (hasProjectsFeatures ? "supported" : "not supported"));

            } catch (IllegalStateException e) {
                // Only IllegalStateException is caught here, so any other runtime exception from
                // discovery or the version check reaches the caller.
                LOGGER.warning("Could not determine whether project features are supported: " + e.getMessage());
            }
        }

        return hasProjectsFeatures;
    }
}
