/* Stand-in for the maker's library class de.galvevel.datasqill.entity.tree.LoadFolderTypeRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.tree;

/**
 * Request payload of LOAD_FOLDER_TYPE (no content).
 */
public class LoadFolderTypeRequestPayload {

    public LoadFolderTypeRequestPayload() {
    }
}
