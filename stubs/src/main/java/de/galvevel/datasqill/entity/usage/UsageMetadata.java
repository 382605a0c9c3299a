/* Stand-in for the maker's library class de.galvevel.datasqill.entity.usage.UsageMetadata (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.usage;

import java.util.Objects;

/**
 * A searchable field of the usage search: the kind of location it belongs to, its key and its display name.
 * Equal by value, as it is a map key across reloads.
 */
public class UsageMetadata {

    private String locationName;
    private String field;
    private String fieldName;

    public UsageMetadata() {
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UsageMetadata other)) {
            return false;
        }
        return Objects.equals(locationName, other.locationName) && Objects.equals(field, other.field)
                && Objects.equals(fieldName, other.fieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(locationName, field, fieldName);
    }
}
