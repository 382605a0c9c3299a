/* Stand-in for the maker's library class de.datasqill.entity.tree.ElementIcon (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.tree;

/**
 * An icon of the icon library (row of VV_SQTS_ICON): id, name and the image as Base64 PNG.
 */
public record ElementIcon(Long iconId, String iconName, String iconBase64) {
}
