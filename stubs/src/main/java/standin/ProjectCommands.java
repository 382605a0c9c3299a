/* Stand-in of the datasqill server (a server that commands other machines; not rebuilt): the commands of
   projects and deployments (issue 13), computed from the request and the repository rows. */
package standin;

import java.util.Map;

import de.galvevel.datasqill.serverinterface.ServerCommand;

final class ProjectCommands {

    private ProjectCommands() {
    }

    static void register(Map<ServerCommand, DatasqillServerStandIn.Handler> handlers) {
    }
}
