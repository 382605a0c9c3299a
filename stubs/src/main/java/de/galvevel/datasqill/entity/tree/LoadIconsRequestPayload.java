/* Stand-in for the maker's library class de.galvevel.datasqill.entity.tree.LoadIconsRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.tree;

/**
 * Request payload of LOAD_ICONS (no content).
 */
public class LoadIconsRequestPayload {

    public LoadIconsRequestPayload() {
    }
}
