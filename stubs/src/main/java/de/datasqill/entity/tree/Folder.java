/* Stand-in for the maker's library class de.datasqill.entity.tree.Folder (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.tree;

/**
 * A folder in the deployable-elements tree, of a {@link FolderType}, with an optional attribute.
 */
public class Folder extends TreeElement {

    public static final String ELEMENT_TYPE = "F";

    private Long folderTypeId;
    private Long folderAttributeTypeId;
    private String folderAttributeValue;
    private boolean deletable;

    @Override
    public String getElementType() {
        return ELEMENT_TYPE;
    }

    public Long getFolderTypeId() {
        return folderTypeId;
    }

    public void setFolderTypeId(Long folderTypeId) {
        this.folderTypeId = folderTypeId;
    }

    public Long getFolderAttributeTypeId() {
        return folderAttributeTypeId;
    }

    public void setFolderAttributeTypeId(Long folderAttributeTypeId) {
        this.folderAttributeTypeId = folderAttributeTypeId;
    }

    public String getFolderAttributeValue() {
        return folderAttributeValue;
    }

    public void setFolderAttributeValue(String folderAttributeValue) {
        this.folderAttributeValue = folderAttributeValue;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }
}
