/*
 * Invisible root of the batch dependencies tree. Loading reads the connection and then all batch
 * folders recursively through the model bean, and afterwards puts a single expanded BatchRootItem
 * under it. The item loads into the object returned by createCopy, not into the connection passed
 * to the constructor, and that same object is handed to the BatchRootItem.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.tree.item;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolder;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.BatchDependenciesTreeHolder;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;

/**
 * Root of the tree of dependencies of folders and batches.
 *
 */
public class BatchDependenciesRootItem extends BatchTreeItem {

  private static final Logger LOGGER =
      Logger.getLogger(BatchDependenciesRootItem.class.getName());

  private TransDbModel transDbModel;

  TransDbConnection transDbConnection;

  private BatchDependenciesTreeHolder treeHolder;

  public BatchDependenciesRootItem(TransDbConnection transDbConnection,
      BatchDependenciesTreeHolder treeHolder) {
    super(null, "",
        IconService.getIconAsImageView(IconSize.PIX16,
            Icon.DBNETWORK), true, treeHolder, false);
    this.transDbConnection = transDbConnection.createCopy();
    transDbModel = BeanProvider.getBean(TransDbModel.class);
    this.treeHolder = treeHolder;
  }

  @Override
  public void doLoad() throws Exception {
    try {
      transDbModel.loadConnection(transDbConnection);
      BatchFolder rootBatchFolder = transDbConnection.getBatchFolder();
      transDbModel.loadAllBatchFoldersRec(rootBatchFolder);
    } catch (Exception e) {
      // A failed load is logged and shown in a dialog but not rethrown. The child is therefore
      // still built from whatever the connection object holds.
      LogUtilities.logSevereExceptionAndShowDialog(
          LOGGER,
          "Load batch dependencies tree", e);
    }
    // The children change is posted with Platform.runLater so that it runs on the JavaFX
    // application thread. setAll replaces any earlier child, so a reload leaves exactly one
    // BatchRootItem.
    Platform.runLater(() -> {
      BatchRootItem tRootItem =
            new BatchRootItem(transDbConnection, treeHolder);
        tRootItem.setExpanded(true);
        getChildren().setAll(List.of(tRootItem));
    });
  }
}
