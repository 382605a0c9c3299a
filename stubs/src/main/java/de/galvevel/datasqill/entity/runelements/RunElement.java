/* Stand-in for the maker's library class de.galvevel.datasqill.entity.runelements.RunElement (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.runelements;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An element to run: elementType "A" action, "S" sheet, "F" transformation folder or "B" batch.
 */
public class RunElement {

    private String elementType;
    private Long elementId;
    private String name;

    public RunElement() {
    }

    public RunElement(String elementType, Long elementId, String name) {
        this.elementType = elementType;
        this.elementId = elementId;
        this.name = name;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public Long getElementId() {
        return elementId;
    }

    public void setElementId(Long elementId) {
        this.elementId = elementId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The element type as a word for messages.
     *
     * @return "Action", "Sheet", "Folder", "Batch" or the type code itself
     */
    @JsonIgnore
    public String getElementTypeFullName() {
        if (elementType == null) {
            return "Element";
        }
        return switch (elementType) {
            case "A" -> "Action";
            case "S" -> "Sheet";
            case "F" -> "Folder";
            case "B" -> "Batch";
            default -> elementType;
        };
    }
}
