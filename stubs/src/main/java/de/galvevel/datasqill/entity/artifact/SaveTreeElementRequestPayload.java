/* Stand-in for the maker's library class de.galvevel.datasqill.entity.artifact.SaveTreeElementRequestPayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.artifact;

import de.datasqill.entity.tree.TreeElement;

/**
 * Request payload of SAVE_TREE_ELEMENT: a folder or an artifact to create or update.
 */
public class SaveTreeElementRequestPayload {

    private TreeElement treeElement;

    public SaveTreeElementRequestPayload() {
    }

    public SaveTreeElementRequestPayload(TreeElement treeElement) {
        this.treeElement = treeElement;
    }

    public TreeElement getTreeElement() {
        return treeElement;
    }

    public void setTreeElement(TreeElement treeElement) {
        this.treeElement = treeElement;
    }
}
