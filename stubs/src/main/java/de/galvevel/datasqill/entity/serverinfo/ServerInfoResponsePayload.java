/* Stand-in for the maker's library class de.galvevel.datasqill.entity.serverinfo.ServerInfoResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.serverinfo;

import java.util.Map;

/**
 * Response payload of SERVER_INFO: the commands the server implements (wire name to service version) and whether it
 * accepts the JWT of a transformation environment.
 */
public class ServerInfoResponsePayload {

    private Map<String, Integer> services;
    private boolean acceptsTransDbJwt;

    public ServerInfoResponsePayload() {
    }

    public Map<String, Integer> getServices() {
        return services;
    }

    public void setServices(Map<String, Integer> services) {
        this.services = services;
    }

    public boolean isAcceptsTransDbJwt() {
        return acceptsTransDbJwt;
    }

    public void setAcceptsTransDbJwt(boolean acceptsTransDbJwt) {
        this.acceptsTransDbJwt = acceptsTransDbJwt;
    }

    /**
     * Tells whether the server implements a command.
     *
     * @param command the wire name of the command
     * @return true if the command is listed
     */
    public boolean hasService(String command) {
        return services != null && command != null && services.containsKey(command);
    }
}
