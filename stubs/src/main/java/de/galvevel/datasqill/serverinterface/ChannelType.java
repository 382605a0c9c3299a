/* Stand-in for the maker's library class de.galvevel.datasqill.serverinterface.ChannelType (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.serverinterface;

/**
 * Output channels of a server-side validation; the constant names are the keys of
 * {@link ServerResponse#getDebugData()}.
 */
public enum ChannelType {
    stdOut,
    stdError,
    log
}
