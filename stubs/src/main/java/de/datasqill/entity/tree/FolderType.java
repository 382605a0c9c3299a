/* Stand-in for the maker's library class de.datasqill.entity.tree.FolderType (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.tree;

import java.util.Objects;

/**
 * The type of a root folder of the tree (Transformations, Artifacts, Batches, Runs, ..., Projects).
 * Two folder types are equal when their ids are equal.
 */
public class FolderType {

    public static final Long TRANSFORMATIONS_ID = 1L;
    public static final Long ARTIFACTS_ID = 2L;
    public static final Long BATCHES_ID = 3L;
    public static final Long RUNS_ID = 4L;
    public static final Long PROJECTS_ID = 7L;

    public static final FolderType TRANSFORMATIONS = new FolderType(TRANSFORMATIONS_ID, "Transformations");
    public static final FolderType ARTIFACTS_FOLDER_TYPE = new FolderType(ARTIFACTS_ID, "Artifacts");

    private Long id;
    private String name;
    private Long iconId;

    public FolderType() {
    }

    public FolderType(Long id, String name) {
        this.id = id;
        this.name = name;
    }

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

    public Long getIconId() {
        return iconId;
    }

    public void setIconId(Long iconId) {
        this.iconId = iconId;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof FolderType other && Objects.equals(id, other.id));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
