/* Stand-in of the datasqill server (a server that commands other machines; not rebuilt): the commands of
   batches and runs (issue 9), computed from the request and the repository rows. */
package standin;

import java.util.Map;

import de.galvevel.datasqill.serverinterface.ServerCommand;

final class RunCommands {

    private RunCommands() {
    }

    static void register(Map<ServerCommand, DatasqillServerStandIn.Handler> handlers) {
    }
}
