/* Stand-in for the maker's library class de.datasqill.serverversion.Feature (not served by any registry): written from its callers in this project. */
package de.datasqill.serverversion;

import de.galvevel.datasqill.serverinterface.ServerCommand;

/**
 * Features a datasqill server may offer; each is known by a command the server lists in SERVER_INFO.
 */
public enum Feature {
    /** Projects and deployments. */
    PROJECTS(ServerCommand.READ_PROJECTS);

    private final ServerCommand command;

    Feature(ServerCommand command) {
        this.command = command;
    }

    /** The command that tells whether a server offers the feature. */
    ServerCommand command() {
        return command;
    }
}
