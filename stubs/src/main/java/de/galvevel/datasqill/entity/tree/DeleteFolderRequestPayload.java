/* Stand-in for the maker's library class de.galvevel.datasqill.entity.tree.DeleteFolderRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.tree;

/**
 * Request payload of DELETE_FOLDER.
 */
public class DeleteFolderRequestPayload {

    private Long folderId;

    public DeleteFolderRequestPayload() {
    }

    public DeleteFolderRequestPayload(Long folderId) {
        this.folderId = folderId;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }
}
