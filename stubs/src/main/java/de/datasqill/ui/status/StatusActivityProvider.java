/* Stand-in for the maker's library class de.datasqill.ui.status.StatusActivityProvider (not served by any registry): written from its callers in this project. */
package de.datasqill.ui.status;

import java.util.List;

/**
 * Supplies items of the status bar and handles the actions on them.
 */
public interface StatusActivityProvider {

    /**
     * @return the id of the provider
     */
    String getProviderId();

    /**
     * @return the current items of the provider
     */
    List<StatusItemEntity> createItemEntities();

    /**
     * Handles an action on one of the items.
     *
     * @param itemId the item
     * @param actionId "primary", "primaryDouble" or "menu:" followed by the id of a {@link StatusMenuAction}
     */
    void handleAction(String itemId, String actionId);

    /**
     * Releases what the provider holds.
     */
    void dispose();
}
