/* Stand-in for the maker's library class de.datasqill.ui.status.StatusPosition (not served by any registry): written from its callers in this project. */
package de.datasqill.ui.status;

/**
 * The band of the status bar an item is shown in.
 */
public enum StatusPosition {
    LEFT,
    CENTER,
    RIGHT
}
