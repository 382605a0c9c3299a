/*
 * Shows one batch folder as a lazily loaded tree node and carries its context menu actions. When
 * it loads, it asks TransDbModel to fill the folder's data. It then rebuilds its children on the
 * JavaFX thread: a BatchFolderItem for each subfolder, followed by a BatchItem for each batch.
 * Each menu action first checks whether the connection is in edit mode. If it is, the action only
 * shows an unsaved-changes dialog. Otherwise, adding goes through BatchItemService with this item
 * as the node to refresh, and renaming or deleting goes through TransDbModel and then refreshes
 * the parent node.
 */
package de.galvevel.workbench.gui.editor.tree.item.batch;

import de.datasqill.entity.DsEntityType;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolder;
import de.galvevel.workbench.gui.editor.model.exceptions.FolderIsNotEmptyException;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.gui.editor.tree.item.EditorDragDropTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * Special tree items for a batch folder represent the tree element of a batch folder.
 */
public class BatchFolderItem extends EditorDragDropTreeItem {

	/**
	 * Shared by every instance; failures are logged through LogUtilities, which also shows an
	 * error dialog.
	 */
	private static final Logger LOGGER = Logger.getLogger(BatchFolderItem.class.getName());

	/**
	 * These beans are fetched from BeanProvider each time a folder item is constructed.
	 */
	private final TransDbModel transdbModel = BeanProvider.getBean(TransDbModel.class);
	private final Authorization authorization = BeanProvider.getBean(Authorization.class);
	private final BatchItemService batchItemService = BeanProvider.getBean(BatchItemService.class);

	/**
	 * These hold the folder shown by this node and its parent folder; the parent is what
	 * setParentFolder and deleteEmptyBatchFolder need. All three are nulled by clearReferences.
	 */
	private BatchFolder batchFolder;
	private BatchFolder parentBatchFolder;
	private TransDbConnection transDbConnection;

	/**
	 * Create a batch folder item.
	 *
	 * @param pBatchFolder the related batch folder
	 * @param pParentBatchFolder the parent batch folder
	 * @param pParent our parent tree item
	 */
	public BatchFolderItem(BatchFolder pBatchFolder, BatchFolder pParentBatchFolder, EditorTreeItem pParent) {
		// The list names the tree item types that may be dropped onto this node, which are batches
		// and other folders.
		super(pBatchFolder, pParent, Icon.BATCH_FOLDER, true, Arrays.asList(BatchItem.class, BatchFolderItem.class));
		this.batchFolder = pBatchFolder;
		// The cast requires the folder's connection to be a TransDbConnection; any other type
		// fails here with a ClassCastException.
		this.transDbConnection = (TransDbConnection) pBatchFolder.getDbConnection();
		this.parentBatchFolder = pParentBatchFolder;

		// Context menu
		this.setContextMenu(this.initContextMenu());
		// The drop target is this folder and this item, whereas a BatchItem passes its parent
		// folder, so both lead to the same containing folder.
		this.setDragDroppedHandler(new DroppedBatchFolderHandler(pBatchFolder, this, transDbConnection));
	}

	/**
	 * Menu entries are disabled here according to the user's rights on this connection; Refresh,
	 * Copy Path and Search are not gated.
	 */
	private ContextMenu initContextMenu() {
		final ContextMenu contextMenu = new ContextMenu();

		// Context menu items for folder
		final MenuItem addBatch = new MenuItem("New Batch", IconService.getIconAsImageView(IconSize.PIX16, Icon.BATCH));
		final MenuItem addFolder = new MenuItem("New Folder", IconService.getIconAsImageView(IconSize.PIX16, Icon.BATCH_FOLDER));
		final MenuItem editFolder = new MenuItem("Rename/Sort by", IconService.getIconAsImageView(IconSize.PIX16, Icon.EDIT));
		final MenuItem deleteEmptyFolder = new MenuItem("Delete", IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
		final MenuItem refreshFolder = new MenuItem("Refresh", IconService.getIconAsImageView(IconSize.PIX16, Icon.NET_RECONNECT));
		addBatch.setOnAction(e -> this.addBatch());
		addFolder.setOnAction(e -> this.addBatchFolder());
		editFolder.setOnAction(e -> this.editBatchFolder());
		deleteEmptyFolder.setOnAction(e -> this.deleteEmptyBatchFolder());
		refreshFolder.setOnAction(e -> this.refreshBatchFolder());

		// The order given here is the display order; the inherited helpers below append Copy Path
		// and Search after Delete.
		contextMenu.getItems().addAll(
				refreshFolder,
				new SeparatorMenuItem(),
				addFolder,
				addBatch,
				new SeparatorMenuItem(),
				editFolder,
				deleteEmptyFolder
		);

		// Copy path
		this.addCopyPathMenuItem(contextMenu);

		// Search
		this.addSearchMenuItem(contextMenu, DsEntityType.BATCH_FOLDER, null);

		// Update authorization
		this.authorization.setDisable(addBatch, transDbConnection, Right.EDITOR_BATCHES_BATCH_CREATE);
		this.authorization.setDisable(addFolder, transDbConnection, Right.EDITOR_BATCHES_FOLDER_CREATE);
		this.authorization.setDisable(deleteEmptyFolder, transDbConnection, Right.EDITOR_BATCHES_FOLDER_DELETE);
		this.authorization.setDisable(editFolder, transDbConnection, Right.EDITOR_BATCHES_FOLDER_UPDATE);

		return contextMenu;
	}

	private void addBatchFolder() {
		// If the children were never loaded, loading is started but not awaited, so it may still
		// be running when the add dialog opens.
		if (!this.isLoadedProperty().get()) {
			this.startLoading();
		}

		if (transDbConnection.isTransDBInEditMode()) {
			TreeDialogs.openUnsavedChangesDialog("add Batch Folder");
		} else {
			// This item is passed as the node to refresh and select once the new folder has been
			// placed under batchFolder.
			this.batchItemService.addBatchFolder(this, transDbConnection, batchFolder);
		}
	}

	private void editBatchFolder() {
		try {
			if (this.transDbConnection.isTransDBInEditMode()) {
				TreeDialogs.openUnsavedChangesDialog("edit Batch Folder \"" + this.batchFolder.getName() + "\"");
			} else {
				// After the dialog, the folder is linked to its parent again, and the parent node
				// is refreshed so the renamed or re-sorted folder shows among its siblings.
				TreeDialogs.openEditBatchFolderDialog(this.batchFolder);
				// Update parent folder
				transdbModel.setParentFolder(this.batchFolder, this.parentBatchFolder, this.transDbConnection);
				// Refresh the tree display
				((EditorTreeItem)(this.getParent())).refresh();
			}
		} catch (Exception e) {
			// Errors are reported with the folder's primary key id rather than its name.
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Edit batch folder", "#" + this.batchFolder.getMappedPK().getId(), e);
		}
	}

	private void addBatch() {
		// Expand node if not already done
		if (!this.isLoadedProperty().get()) {
			this.startLoading();
		}
		// Like adding a folder, adding a batch starts the lazy load above without waiting for it
		// to finish.
		if (this.transDbConnection.isTransDBInEditMode()) {
			TreeDialogs.openUnsavedChangesDialog("add Batch");
		} else {
			this.batchItemService.addBatch(this, this.transDbConnection, this.batchFolder);
		}
	}

	/**
	 * The caller is blocked until the load task finishes; an interruption or a failure inside the
	 * task is rethrown unchecked.
	 */
	private void refreshBatchFolder() {
		try {
			// Start the load task and wait for it to finish
			this.startLoading().get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	private void deleteEmptyBatchFolder() {
		try {
			// Expand node if not already done
			if (!this.isLoadedProperty().get()) {
				// Unlike the add actions, this waits for the load, so the folder's contents are
				// current before the delete is attempted.
				this.startLoading().get();
			}

			if (this.transDbConnection.isTransDBInEditMode()) {
				TreeDialogs.openUnsavedChangesDialog("delete Batch Folder \"" + this.batchFolder.getName() + "\"");
			} else {
				// Delete batch folder, will not delete if not empty
				this.transdbModel.deleteEmptyBatchFolder(this.batchFolder, this.parentBatchFolder);
				// Refresh the tree display
				((EditorTreeItem)(this.getParent())).refresh();
			}
		} catch (FolderIsNotEmptyException notEmptyEx) {
 			// A non-empty folder is reported by name; any other failure falls through to the next
 			// handler and is reported by id.
 			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete batch folder", this.batchFolder.getName(), notEmptyEx);
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete batch folder", "#" + this.batchFolder.getMappedPK().getId(), e);
		}
	}

	@Override
	public void load() throws Exception {
		// Model loading runs on the calling thread; only the changes to the children list are
		// moved onto the FX thread.
		try {
			// Load batch folder data
			this.transdbModel.loadBatchFolder(this.batchFolder, this.transDbConnection);

			// Add sub folder items
			this.runOnFxThreadAndWait(() -> {
				// Existing children are cleared first, so a repeated load or refresh replaces
				// nodes instead of duplicating them.
				this.clearChildren();

				// Batch folders
				final List<BatchFolder> subFolders = this.batchFolder.getBatchFolders();
				// Subfolders are added before batches, so folders are listed first, each in the
				// model's list order; each child gets this folder as its parent folder.
				for (final BatchFolder subFolder : subFolders) {
					final BatchFolderItem batchFolderItem = new BatchFolderItem(subFolder, this.batchFolder, this);
					this.getChildren().add(batchFolderItem);
				}

				// Batches
				final List<Batch> batches = this.batchFolder.getBatches();
				for (final Batch batch : batches) {
					final BatchItem batchItem = new BatchItem(batch, this.batchFolder, this);
					this.getChildren().add(batchItem);
				}
			});

			// Set mark, that tree items sub elements are loaded
			this.isLoadedProperty().set(true);
		} catch (Exception e) {
			// The failure is shown and then rethrown. Because the loaded flag above is never set,
			// the node stays unloaded, and the add actions will start loading it again.
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load batch folder", "#" + this.batchFolder.getMappedPK().getId(), e);
			throw e;
		}
	}

	@Override
	public void clearReferences() {
		// The super call runs first, then this node's own entity references are dropped; the menu
		// actions read these fields, so they must not run afterwards.
		super.clearReferences();
		this.batchFolder = null;
		this.parentBatchFolder = null;
		this.transDbConnection = null;
	}
}
