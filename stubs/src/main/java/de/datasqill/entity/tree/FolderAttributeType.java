/* Stand-in for the maker's library class de.datasqill.entity.tree.FolderAttributeType (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.tree;

/**
 * An attribute a folder of a folder type can carry; dataType "STRING" or "CONNECTION".
 */
public class FolderAttributeType {

    private Long id;
    private String name;
    private Long folderTypeId;
    private String dataType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getFolderTypeId() {
        return folderTypeId;
    }

    public void setFolderTypeId(Long folderTypeId) {
        this.folderTypeId = folderTypeId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
