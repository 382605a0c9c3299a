/*
 * Root tree node for the batches of one TransDb connection, showing the batch overview, the
 * top-level batch folders and the batches stored directly in the root folder. The constructor sets
 * up two things: a drop handler that moves dragged folders and batches into the root folder, and a
 * context menu for refresh, folder creation, path copy and search. load() reads the folder tree
 * and the overview through TransDbModel on the calling thread, then rebuilds the children on the
 * JavaFX thread. clearReferences() releases the connection and root folder; the menu actions and
 * load() all dereference the connection, so they cannot run after that.
 */
package de.galvevel.workbench.gui.editor.tree.item.batch;

import de.datasqill.entity.DsEntityType;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchOverview;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.FolderEntityFactory;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.gui.editor.tree.item.EditorDragDropTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.List;
import java.util.logging.Logger;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

/**
 * TreeItem for root node "Batches".
 *
 */
public class BatchesRootItem extends EditorDragDropTreeItem
{
    private static final Logger LOGGER = Logger.getLogger(BatchesRootItem.class
        .getName());

    private final Authorization authorization;

    private final TransDbModel transDbModel = BeanProvider
        .getBean(TransDbModel.class);

    private final BatchItemService batchItemService;

    private TransDbConnection transDbConnection;

    /**
     * Taken from the connection once in the constructor and used as the drop target and as the
     * parent for new folders, while load() reads the connection's batch folder again on every
     * call.
     */
    private BatchFolder rootFolder;

    public BatchesRootItem(TransDbConnection transDbConnection, 
        EditorTreeItem parentItem)
    {
        super(
            FolderEntityFactory.createBatchesRootFolderEntity(
                transDbConnection), parentItem, Icon.BATCH_ROOT, true, false, 
            List.of(BatchFolderItem.class));
        this.authorization = BeanProvider.getBean(Authorization.class);
        this.batchItemService = BeanProvider.getBean(BatchItemService.class);
        this.transDbConnection = transDbConnection;
        this.rootFolder = this.transDbConnection.getBatchFolder();
        // Drops onto this node are reparented into the root folder, with this item as the tree
        // parent of the recreated child.
        setDragDroppedHandler(new DroppedBatchFolderHandler(rootFolder, this,
            transDbConnection));
        setContextMenu(createContextMenu());
    }

    private ContextMenu createContextMenu()
    {
        final ContextMenu contextMenu = new ContextMenu();
        final MenuItem refreshFolder = new MenuItem("Refresh", IconService
            .getIconAsImageView(IconSize.PIX16, Icon.NET_RECONNECT));
        final MenuItem addFolder = new MenuItem("New Folder", IconService
            .getIconAsImageView(IconSize.PIX16, Icon.BATCH_FOLDER));
        refreshFolder.setOnAction(e -> refresh());
        addFolder.setOnAction(e -> addBatchFolder());
        contextMenu.getItems().addAll(refreshFolder, addFolder);
        addCopyPathMenuItem(contextMenu);
        addSearchMenuItem(contextMenu, DsEntityType.BATCH_FOLDER, 1L);

        // The authorization service disables the New Folder entry for users without the
        // folder-create right on this connection; Refresh stays enabled.
        this.authorization.setDisable(addFolder, this.transDbConnection,
            Right.EDITOR_BATCHES_FOLDER_CREATE);
        return contextMenu;
    }

    private void addBatchFolder()
    {
        // Starts loading the children if this node has not been loaded yet, before the folder is
        // added.
        if (!isLoadedProperty().get())
        {
            startLoading();
        }

        // Creating a folder is refused while the TransDb has unsaved edits; the user only gets a
        // dialog and nothing is added.
        if (transDbConnection.isTransDBInEditMode())
        {
            TreeDialogs.openUnsavedChangesDialog("add Batch Folder");
        }
        else
        {
            batchItemService.addBatchFolder(this, transDbConnection, 
                rootFolder);
        }
    }

    @Override
    public void load() throws Exception
    {
        try
        {
            // Both reads happen before the FX block, so a failing read leaves the current children
            // untouched.
            this.transDbModel.loadBatchFolder(
                this.transDbConnection.getBatchFolder(), this.transDbConnection);
            BatchOverview batchOverview = this.transDbModel
                .loadBatchOverview(this.transDbConnection);

            runOnFxThreadAndWait(() ->
            {
                // Children are rebuilt from scratch in a fixed order: overview first, then
                // subfolders, then batches, each in the order the root folder lists them.
                getChildren().clear();
                // Add Batch Overview
                final EditorTreeItem batchOverviewItem = new BatchOverviewItem(
                    batchOverview, this);
                getChildren().add(batchOverviewItem);

                // Add subfolders
                List<BatchFolder> subFolders = transDbConnection
                    .getBatchFolder().getBatchFolders();
                for (BatchFolder subFolder : subFolders)
                {
                    EditorTreeItem batchFolderItem = new BatchFolderItem(
                        subFolder, transDbConnection.getBatchFolder(), this);
                    getChildren().add(batchFolderItem);
                }

                // Add Batches that are directly located in that folder
                List<Batch> batches = transDbConnection.getBatchFolder()
                    .getBatches();
                for (Batch batch : batches)
                {
                    final EditorTreeItem sheetTreeItem = new BatchItem(batch,
                        transDbConnection.getBatchFolder(), this);
                    getChildren().add(sheetTreeItem);
                }
            });
        }
        catch (Exception e)
        {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER,
                "Load batches (root)", "#"
                    + this.transDbConnection.getMappedPK().getId(), e);
            // After logging and showing the dialog the exception is rethrown, so the caller also
            // sees the load as failed.
            throw e;
        }
    }

    @Override
    public void clearReferences()
    {
        super.clearReferences();
        transDbConnection = null;
        rootFolder = null;
    }
}
