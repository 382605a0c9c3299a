/* Stand-in for the maker's library class de.datasqill.entity.tree.ObjectType (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.tree;

/**
 * Kinds of objects that have an edit history; the abbreviation is the element-type letter of deployment events.
 */
public enum ObjectType {

    SHEET("S", "Sheet"),
    ACTION("A", "Action"),
    BATCH("B", "Batch"),
    CONNECTION("C", "Connection"),
    ARTIFACT("R", "Artifact"),
    PROJECT("P", "Project");

    private final String abbreviation;
    private final String typeName;

    ObjectType(String abbreviation, String typeName) {
        this.abbreviation = abbreviation;
        this.typeName = typeName;
    }

    /**
     * @return the display name of the type
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * @param abbreviation the element-type letter (e.g. "S" for a sheet)
     * @return the matching object type
     * @throws IllegalArgumentException if no type has this abbreviation
     */
    public static ObjectType fromAbbreviation(String abbreviation) {
        for (ObjectType type : values()) {
            if (type.abbreviation.equals(abbreviation)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown object type abbreviation: " + abbreviation);
    }
}
