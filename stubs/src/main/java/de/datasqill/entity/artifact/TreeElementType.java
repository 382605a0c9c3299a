/* Stand-in for the maker's library class de.datasqill.entity.artifact.TreeElementType (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.artifact;

/**
 * Kinds of elements of the GUI tree: transformation (sheet) folders, batch folders and artifacts (R).
 */
public enum TreeElementType {
    SHEET_FOLDER,
    BATCH_FOLDER,
    R
}
