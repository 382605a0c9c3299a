/* Stand-in of the datasqill server (a server that commands other machines; not rebuilt): the commands of
   environments, icons, authorization (issue 11), computed from the request and the repository rows. */
package standin;

import java.util.Map;

import de.galvevel.datasqill.serverinterface.ServerCommand;

final class SettingsCommands {

    private SettingsCommands() {
    }

    static void register(Map<ServerCommand, DatasqillServerStandIn.Handler> handlers) {
    }
}
