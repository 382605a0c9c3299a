/* Stand-in for the maker's library class de.datasqill.entity.tree.Sheet (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.tree;

/**
 * A sheet (transformation) in the deployable-elements tree.
 */
public class Sheet extends TreeElement {

    public static final String ELEMENT_TYPE = "S";

    @Override
    public String getElementType() {
        return ELEMENT_TYPE;
    }
}
