/* Stand-in of the datasqill server (a server that commands other machines; not rebuilt): the commands of
   the action and object dialogs (issue 8), computed from the request and the repository rows. */
package standin;

import java.util.Map;

import de.galvevel.datasqill.serverinterface.ServerCommand;

final class ActionCommands {

    private ActionCommands() {
    }

    static void register(Map<ServerCommand, DatasqillServerStandIn.Handler> handlers) {
    }
}
