/*
 * Handles a tree item dropped onto a batch folder node by moving a dragged batch folder or batch
 * into the handler's target folder. Each move is first checked against the matching create right.
 * It is then ignored if it lands in the same folder or below itself. Otherwise it goes to
 * saveAndMoveItem with two steps: one reparents the entity in the model, and one builds the
 * replacement tree item under the target node. Any other dropped entity type only produces an info
 * dialog.
 */
package de.galvevel.workbench.gui.editor.tree.item.batch;

import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.item.DragDroppedHandler;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;

import javafx.scene.control.TreeItem;

public class DroppedBatchFolderHandler extends DragDroppedHandler<BatchFolder>
{

    /**
     * The target folder and tree item are cast back to BatchFolder and EditorTreeItem when a move
     * runs, so callers pass those types.
     */
    public DroppedBatchFolderHandler(BatchFolder newMotherFolder,
        TreeItem<TreeElementEntity> newMotherTreeItem,
        TransDbConnection transDbConnection)
    {
        super(newMotherFolder, newMotherTreeItem, transDbConnection);
    }

    @Override
    public void handleDragDropped(TreeItem<TreeElementEntity> dragItem)
    {
        TreeElementEntity dragItemEntity = dragItem.getValue();
        final boolean hasDroppedBatchFolder = dragItemEntity instanceof BatchFolder;
        if (hasDroppedBatchFolder)
        {
            // Moving a folder requires the folder-create right; without it the user sees a dialog
            // and the drop is discarded.
            if (!this.authorization.isAuthorized(this.transDbConnection,
                Right.EDITOR_BATCHES_FOLDER_CREATE))
            {
                DialogDefault
                    .infoDialog("You are not authorized to Move a Batch Folder!");
                return;
            }
        }
        final boolean hasDroppedBatch = dragItemEntity instanceof Batch;
        if (hasDroppedBatch)
        {
            if (!this.authorization.isAuthorized(this.transDbConnection,
                Right.EDITOR_BATCHES_BATCH_CREATE))
            {
                DialogDefault
                    .infoDialog("You are not authorized to Move a Batch!");
                return;
            }
        }
        // The rights checks run before this test, so an unauthorized drop onto its own folder
        // still shows the refusal dialog.
        if (isDroppedIntoSameFolderOrChild(dragItem))
        {
            return;
        }
        if (hasDroppedBatchFolder)
        {
            BatchFolder droppedFolder = (BatchFolder) dragItemEntity;
            saveAndMoveItem(dragItem, () -> this.transDbModel.setParentFolder(
                droppedFolder, (BatchFolder) this.newMotherFolder,
                this.transDbConnection),
                () -> new BatchFolderItem(droppedFolder,
                    (BatchFolder) this.newMotherFolder,
                    (EditorTreeItem) this.newMotherTreeItem));
        }
        else if (hasDroppedBatch)
        {
            Batch droppedBatch = (Batch) dragItemEntity;
            saveAndMoveItem(dragItem, () -> this.transDbModel.setParentFolder(
                droppedBatch, (BatchFolder) this.newMotherFolder,
                this.transDbConnection),
                () -> new BatchItem(droppedBatch,
                    (BatchFolder) this.newMotherFolder,
                    (EditorTreeItem) this.newMotherTreeItem));
        }
        else
        {
            DialogDefault.infoDialog("You cannot Move to Batches.");
        }
    }
}
