/* Stand-in for the maker's library class de.datasqill.ui.status.StatusType (not served by any registry): written from its callers in this project. */
package de.datasqill.ui.status;

/**
 * How a status bar item is shown.
 */
public enum StatusType {
    /** Text only. */
    TEXT,
    /** Text with a coloured light. */
    TRAFFIC_LIGHT
}
