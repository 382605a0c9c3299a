/*
 * Invisible root of the batch elements tree: on load it adds one expanded TransformationRootItem
 * for the connection object returned by createCopy.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.tree.item;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.BatchElementsTreeHolder;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import java.util.List;

/**
 * Root of the tree of connections.
 *
 */
public class BatchElementsRootItem extends BatchTreeItem {

  private final TransDbConnection transDbConnection;

  private final BatchElementsTreeHolder treeHolder;

  public BatchElementsRootItem(TransDbConnection transDbConnection,
      BatchElementsTreeHolder treeHolder) {
    super(null, "",
        IconService.getIconAsImageView(IconSize.PIX16, Icon.DBNETWORK), true,
            treeHolder, false);
    this.transDbConnection = transDbConnection.createCopy();
    this.treeHolder = treeHolder;
  }

  @Override
  public void doLoad() throws Exception {
    // The emptiness check keeps repeated loads, such as collapsing and expanding again, from
    // replacing the existing child.
    if (getChildren().isEmpty()) {
      TransformationRootItem rootItem =
          new TransformationRootItem(transDbConnection, treeHolder);
      rootItem.setExpanded(true);
      getChildren().setAll(List.of(rootItem));
    }
  }

}
