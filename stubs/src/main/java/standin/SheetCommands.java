/* Stand-in of the datasqill server (a server that commands other machines; not rebuilt): the commands of
   the tree, transformation folders and sheets, the sheet editor (issue 7), computed from the request and the repository rows. */
package standin;

import java.util.Map;

import de.galvevel.datasqill.serverinterface.ServerCommand;

final class SheetCommands {

    private SheetCommands() {
    }

    static void register(Map<ServerCommand, DatasqillServerStandIn.Handler> handlers) {
    }
}
