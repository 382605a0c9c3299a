/* Stand-in for the maker's library class de.datasqill.ui.status.StatusMenuAction (not served by any registry): written from its callers in this project. */
package de.datasqill.ui.status;

/**
 * An entry of the context menu of a status bar item.
 *
 * @param actionId the id of the action (dispatched as "menu:" + actionId)
 * @param label the text of the entry
 * @param enabled whether the entry can be chosen
 */
public record StatusMenuAction(String actionId, String label, boolean enabled) {
}
