/* Stand-in for the maker's library class de.datasqill.entity.businessarea.BusinessArea (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.businessarea;

/**
 * A business area (row of VV_DATASQILL_BUSINESS_AREA).
 */
public class BusinessArea {

    private Long businessAreaId;
    private String businessAreaName;
    private String businessAreaDescription;
    private Long iconId;
    private String businessAreaSorting;

    public BusinessArea() {
    }

    public BusinessArea(Long businessAreaId, String businessAreaName, String businessAreaDescription, Long iconId,
                        String businessAreaSorting) {
        this.businessAreaId = businessAreaId;
        this.businessAreaName = businessAreaName;
        this.businessAreaDescription = businessAreaDescription;
        this.iconId = iconId;
        this.businessAreaSorting = businessAreaSorting;
    }

    public Long getBusinessAreaId() {
        return businessAreaId;
    }

    public void setBusinessAreaId(Long businessAreaId) {
        this.businessAreaId = businessAreaId;
    }

    public String getBusinessAreaName() {
        return businessAreaName;
    }

    public void setBusinessAreaName(String businessAreaName) {
        this.businessAreaName = businessAreaName;
    }

    public String getBusinessAreaDescription() {
        return businessAreaDescription;
    }

    public void setBusinessAreaDescription(String businessAreaDescription) {
        this.businessAreaDescription = businessAreaDescription;
    }

    public Long getIconId() {
        return iconId;
    }

    public void setIconId(Long iconId) {
        this.iconId = iconId;
    }

    public String getBusinessAreaSorting() {
        return businessAreaSorting;
    }

    public void setBusinessAreaSorting(String businessAreaSorting) {
        this.businessAreaSorting = businessAreaSorting;
    }
}
