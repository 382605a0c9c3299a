/* Stand-in for the maker's library class de.galvevel.datasqill.repository.dsproject.ProjectElement (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.repository.dsproject;

/**
 * An element of a project: elementType "R" artifact, "S" sheet, "B" batch, "C" connections, "F" folder, "D" dummy;
 * the elements form a chain over previousElementId.
 */
public class ProjectElement {

    private Long projectId;
    private Long elementId;
    private String elementType;
    private String elementName;
    private String elementDescription;
    private Long previousElementId;
    private Boolean enabled;
    private Long iconId;
    private boolean deleted;

    public ProjectElement() {
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getElementDescription() {
        return elementDescription;
    }

    public void setElementDescription(String elementDescription) {
        this.elementDescription = elementDescription;
    }

    public Long getPreviousElementId() {
        return previousElementId;
    }

    public void setPreviousElementId(Long previousElementId) {
        this.previousElementId = previousElementId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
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
}
