/* Stand-in of the datasqill server (a server that commands other machines; not rebuilt): the commands of
   the connections settings of a TransDB (issue 10), computed from the request and the repository rows. */
package standin;

import java.util.Map;

import de.galvevel.datasqill.serverinterface.ServerCommand;

final class ConnectionCommands {

    private ConnectionCommands() {
    }

    static void register(Map<ServerCommand, DatasqillServerStandIn.Handler> handlers) {
    }
}
