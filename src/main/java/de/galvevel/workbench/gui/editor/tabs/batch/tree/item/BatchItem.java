/*
 * Leaf tree item for a batch in the dependencies tree. Its check box adds a BatchDependency to, or
 * removes one from, the holder's selected objects, and since the item never has children, loading
 * does nothing.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.tree.item;

import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.BatchDependenciesTreeHolder;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

public class BatchItem extends BatchTreeItem {

  public BatchItem(Batch batch, BatchDependenciesTreeHolder treeHolder) {
    super(batch, batch.nameProperty(),
        IconService.getIconAsImageView(IconSize.PIX16, Icon.BATCH), false,
            treeHolder, true);
    childrenLoaded = true;
  }

  @Override
  protected void doLoad() throws Exception {
    // nothing to do - no children
  }

}
