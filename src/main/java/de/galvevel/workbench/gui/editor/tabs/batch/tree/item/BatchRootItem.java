/*
 * Tree item grouping the batches of one connection, titled with the connection name, for example
 * "Batches [main]" for a connection named main. Loading fills the children on the JavaFX
 * application thread from the connection's top batch folder: one BatchFolderItem per subfolder,
 * then one BatchItem per batch. It reads the folders as already present on the connection, which
 * BatchDependenciesRootItem ensures by loading all folders before creating this item.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.tree.item;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolder;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.BatchDependenciesTreeHolder;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import java.util.List;

import javafx.application.Platform;

/**
 * Root of the batches of a connection.
 *
 */
public class BatchRootItem extends BatchTreeItem {

  private final TransDbConnection transDbConnection;

  private final BatchDependenciesTreeHolder depsTreeHolder;

  public BatchRootItem(TransDbConnection transDbConnection, BatchDependenciesTreeHolder treeHolder) {
    super(transDbConnection, "Batches [" + transDbConnection.getName() + "]",
        IconService.getIconAsImageView(IconSize.PIX16, Icon.BATCH_ROOT), true, treeHolder, false);
    this.transDbConnection = transDbConnection;
    this.depsTreeHolder = treeHolder;
  }

  @Override
  public void doLoad() throws Exception {
    Platform.runLater(this::loadGUI);
  }

  private void loadGUI() {
    // Only an empty item is filled, so repeated loads add no duplicates. The subfolder items are
    // not loaded here; being expandable, each one loads when it is expanded.
    if (getChildren().isEmpty()) {
      List<BatchFolder> subFolders = transDbConnection.getBatchFolder().getBatchFolders();
      for (BatchFolder subFolder : subFolders) {
        BatchTreeItem batchFolderItem = new BatchFolderItem(subFolder, depsTreeHolder);
        getChildren().add(batchFolderItem);
      }
      List<Batch> batches = transDbConnection.getBatchFolder().getBatches();
      for (Batch batch : batches) {
        BatchTreeItem batchTreeItem = new BatchItem(batch, depsTreeHolder);
        getChildren().add(batchTreeItem);
      }
    }
  }
}
