/* Stand-in for the maker's library class de.galvevel.datasqill.entity.tree.ReadTreeAncestorsRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.tree;

/**
 * Request payload of READ_TREE_ANCESTORS: the folder ids from the top down to the folder.
 */
public class ReadTreeAncestorsRequestPayload {

    private Long folderId;
    private Long folderTypeId;

    public ReadTreeAncestorsRequestPayload() {
    }

    public ReadTreeAncestorsRequestPayload(Long folderId, Long folderTypeId) {
        this.folderId = folderId;
        this.folderTypeId = folderTypeId;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public Long getFolderTypeId() {
        return folderTypeId;
    }

    public void setFolderTypeId(Long folderTypeId) {
        this.folderTypeId = folderTypeId;
    }
}
