/* Stand-in for the maker's library class de.galvevel.datasqill.entity.tree.ReadTreeRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.tree;

/**
 * Request payload of READ_TREE.
 */
public class ReadTreeRequestPayload {

    private boolean includeDeleted;

    public ReadTreeRequestPayload() {
    }

    public ReadTreeRequestPayload(boolean includeDeleted) {
        this.includeDeleted = includeDeleted;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public void setIncludeDeleted(boolean includeDeleted) {
        this.includeDeleted = includeDeleted;
    }
}
