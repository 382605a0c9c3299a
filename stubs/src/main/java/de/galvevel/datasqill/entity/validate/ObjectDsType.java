/* Stand-in for the maker's library class de.galvevel.datasqill.entity.validate.ObjectDsType (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.validate;

/**
 * Object types of the repository (vv_sqts_object_type) that the code names.
 */
public enum ObjectDsType {
    TABLE(1L);

    private final long typeId;

    ObjectDsType(long typeId) {
        this.typeId = typeId;
    }

    /** The id of the type in vv_sqts_object_type. */
    public long getTypeId() {
        return typeId;
    }
}
