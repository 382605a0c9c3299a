/* Stand-in for the maker's library class de.datasqill.ui.status.StatusGroupEntity (not served by any registry): written from its callers in this project. */
package de.datasqill.ui.status;

/**
 * A group of status bar items.
 *
 * @param id the id of the group
 * @param label the name of the group
 * @param order the place of the group within its band (lower first)
 * @param separatorBefore whether a separator goes before the group
 */
public record StatusGroupEntity(String id, String label, int order, boolean separatorBefore) {
}
