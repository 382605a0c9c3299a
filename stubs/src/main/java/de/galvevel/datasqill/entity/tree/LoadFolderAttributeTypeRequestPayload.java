/* Stand-in for the maker's library class de.galvevel.datasqill.entity.tree.LoadFolderAttributeTypeRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.tree;

/**
 * Request payload of LOAD_FOLDER_ATTRIBUTE_TYPE (no content).
 */
public class LoadFolderAttributeTypeRequestPayload {

    public LoadFolderAttributeTypeRequestPayload() {
    }
}
