/* Stand-in for the maker's library class de.datasqill.serverversion.ServerVersionInfoService (not served by any registry): written from its callers in this project. */
package de.datasqill.serverversion;

import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.security.client.WebClient;
import de.galvevel.datasqill.entity.serverinfo.ServerInfoResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;

import java.io.IOException;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

/**
 * Tells which features a datasqill server offers.
 */
@Component
public class ServerVersionInfoService {

    private static final Logger LOGGER = Logger.getLogger(ServerVersionInfoService.class.getName());

    /**
     * Asks the server (SERVER_INFO) whether it lists the command of the feature.
     *
     * @param feature the feature
     * @param webClient the client of the server, may be {@code null}
     * @return true if the server offers the feature; false if not, or if it cannot be asked
     */
    public boolean supports(Feature feature, WebClient webClient) {
        if (webClient == null) {
            return false;
        }
        try {
            ServerInfoResponsePayload serverInfo = webClient
                    .execute(new ServerRequest(ServerCommand.SERVER_INFO, null))
                    .getPayload(ServerInfoResponsePayload.class);
            return serverInfo != null && serverInfo.hasService(feature.command().getCommand());
        } catch (DatasqillException | IOException e) {
            LOGGER.warning("Could not ask the server for feature " + feature + ": " + e.getMessage());
            return false;
        }
    }
}
