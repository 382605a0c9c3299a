/* Stand-in for the maker's library class de.datasqill.entity.DsEntityType (not served by any registry): written from its callers in this project. */
package de.datasqill.entity;

/**
 * Kinds of entities the usage search starts from or points to. The abbreviation is the code the usage result links carry.
 */
public enum DsEntityType {

    CONNECTION("C"),
    FOLDER("F"),
    SHEET("S"),
    ACTION("A"),
    OBJECT("O"),
    BATCH("B"),
    BATCH_FOLDER("BF"),
    ARTIFACT("R"),
    ARTIFACT_FOLDER("RF"),
    PROJECT("P"),
    PROJECT_FOLDER("PF"),
    PROJECT_ELEMENT("PE");

    private final String abbreviation;

    DsEntityType(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    /**
     * @param abbreviation the code of an entity type (e.g. "S" for a sheet)
     * @return the matching entity type
     * @throws IllegalArgumentException if no type has this abbreviation
     */
    public static DsEntityType fromAbbreviation(String abbreviation) {
        for (DsEntityType type : values()) {
            if (type.abbreviation.equals(abbreviation)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown entity type abbreviation: " + abbreviation);
    }
}
