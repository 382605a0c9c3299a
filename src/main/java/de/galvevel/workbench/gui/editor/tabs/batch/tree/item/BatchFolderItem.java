/*
 * Tree item for a batch folder in the dependencies tree. Its first load adds a BatchFolderItem for
 * each subfolder and loads it at once, so the whole folder hierarchy below is built eagerly. It
 * then adds a BatchItem for each batch of the folder, so subfolders come before batches.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.tree.item;

import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolder;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.BatchDependenciesTreeHolder;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import java.util.List;

public class BatchFolderItem extends BatchTreeItem {

  private final BatchFolder folder;

  private final BatchDependenciesTreeHolder treeHolder;

  public BatchFolderItem(BatchFolder folder,
      BatchDependenciesTreeHolder treeHolder) {
    super(folder, folder.nameProperty(),
        IconService.getIconAsImageView(IconSize.PIX16,
            Icon.BATCH_FOLDER), true, treeHolder, false);
    this.folder = folder;
    this.treeHolder = treeHolder;
  }

  @Override
  public void doLoad() throws Exception {
    // Children are built only while the list is empty, so a second load, for example on
    // re-expansion, keeps the existing items.
    if (getChildren().isEmpty()) {
      List<BatchFolder> subFolders = folder.getBatchFolders();
      // A null list of subfolders or batches is treated as empty.
      if (subFolders != null) {
        for (BatchFolder subFolder : subFolders) {
          BatchTreeItem folderTreeItem = new BatchFolderItem(subFolder, treeHolder);
          getChildren().add(folderTreeItem);
          folderTreeItem.load();
        }
      }
      List<Batch> batches = folder.getBatches();
      if (batches != null) {
        for (Batch batch : batches) {
          BatchTreeItem batchTreeItem = new BatchItem(batch, treeHolder);
          batchTreeItem.load();
          getChildren().add(batchTreeItem);
        }
      }
    }
  }
}
