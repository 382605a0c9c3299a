/* Stand-in for the maker's library class de.datasqill.entity.tree.TreeElement (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.tree;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.datasqill.entity.tree.artifact.Artifact;

/**
 * An element of the deployable-elements tree. In JSON the element type tells the kind:
 * "F" {@link Folder}, "S" {@link Sheet}, "R" {@link Artifact}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "elementType")
@JsonSubTypes({
        @JsonSubTypes.Type(value = Folder.class, name = Folder.ELEMENT_TYPE),
        @JsonSubTypes.Type(value = Sheet.class, name = Sheet.ELEMENT_TYPE),
        @JsonSubTypes.Type(value = Artifact.class, name = Artifact.ELEMENT_TYPE)
})
public abstract class TreeElement {

    private Long id;
    private Long parentId;
    private String name;
    private String sorting;
    private Long iconId;
    private boolean deleted;

    /**
     * @return the one-letter kind of the element ("F", "S" or "R")
     */
    public abstract String getElementType();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSorting() {
        return sorting;
    }

    public void setSorting(String sorting) {
        this.sorting = sorting;
    }

    public Long getIconId() {
        return iconId;
    }

    public void setIconId(Long iconId) {
        this.iconId = iconId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", parentId=" + parentId + ", name=" + name + "]";
    }
}
