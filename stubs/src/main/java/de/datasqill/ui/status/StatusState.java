/* Stand-in for the maker's library class de.datasqill.ui.status.StatusState (not served by any registry): written from its callers in this project. */
package de.datasqill.ui.status;

import java.util.List;

/**
 * The items the status bar shows, in display order.
 *
 * @param items the items
 */
public record StatusState(List<StatusItemEntity> items) {

    public StatusState {
        items = List.copyOf(items);
    }
}
