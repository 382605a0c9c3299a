/* Stand-in for the maker's library class de.datasqill.entity.DsEntity (not served by any registry): written from its callers in this project. */
package de.datasqill.entity;

/**
 * Key of an entity as the usage search uses it: its type, its id (key 1), an optional name (key 2) and the id of the
 * element that contains it (key 3, e.g. the sheet of an object or the batch of a batch element).
 */
public class DsEntity {

    private DsEntityType dsEntityType;
    private Long locationKey1;
    private String locationKey2;
    private Long locationKey3;

    public DsEntity() {
    }

    public DsEntity(DsEntityType dsEntityType, Long locationKey1) {
        this(dsEntityType, locationKey1, null, null);
    }

    public DsEntity(DsEntityType dsEntityType, Long locationKey1, String locationKey2, Long locationKey3) {
        this.dsEntityType = dsEntityType;
        this.locationKey1 = locationKey1;
        this.locationKey2 = locationKey2;
        this.locationKey3 = locationKey3;
    }

    public DsEntityType getDsEntityType() {
        return dsEntityType;
    }

    public void setDsEntityType(DsEntityType dsEntityType) {
        this.dsEntityType = dsEntityType;
    }

    public Long getLocationKey1() {
        return locationKey1;
    }

    public void setLocationKey1(Long locationKey1) {
        this.locationKey1 = locationKey1;
    }

    public String getLocationKey2() {
        return locationKey2;
    }

    public void setLocationKey2(String locationKey2) {
        this.locationKey2 = locationKey2;
    }

    public Long getLocationKey3() {
        return locationKey3;
    }

    public void setLocationKey3(Long locationKey3) {
        this.locationKey3 = locationKey3;
    }

    @Override
    public String toString() {
        return dsEntityType + "[" + locationKey1 + ", " + locationKey2 + ", " + locationKey3 + "]";
    }
}
