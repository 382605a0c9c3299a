/*
 * Shows one batch as a leaf tree node. A double-click or open() opens the batch's editor tab, but
 * only if the user holds the batch read right. The context menu works on the batch's surroundings:
 * new batches and folders are created in the parent folder and refresh the parent node. A copy is
 * handed to BatchItemService. Delete closes the batch's tab, deletes the batch through
 * TransDbModel and reselects the parent. Run passes the batch to RunElementService. Every action
 * except Run first checks the connection's edit mode.
 */
package de.galvevel.workbench.gui.editor.tree.item.batch;

import de.galvevel.datasqill.entity.runelements.RunElement;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.runelement.RunElementService;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.gui.editor.tree.item.EditorDragDropTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.Openable;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Logger;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

/**
 * Special tree item for a batch represents a batch in the tree.
 */
public class BatchItem extends EditorDragDropTreeItem implements Openable {

	/**
	 * Failures of the menu actions are logged with this logger and shown in a dialog.
	 */
	private static final Logger LOGGER = Logger.getLogger(BatchItem.class.getName());

	/**
	 * These beans are fetched from BeanProvider, except editorTabs, which is fetched by its
	 * initializer.
	 */
	private final TransDbModel transDbModel;
	private final EditorTabs editorTabs = BeanProvider.getBean(EditorTabs.class);
	private final BatchItemService batchItemService;
	private final RunElementService runElementService;

	/**
	 * These are the batch, the folder that contains it, and its connection; the parent folder is
	 * the target for add, copy and delete. All three are nulled by clearReferences.
	 */
	private Batch batch;
	private BatchFolder parentBatchFolder;
	private TransDbConnection transDbConnection;

	/**
	 * Creates a new tree item for a batch.
	 *
	 * @param pBatch The related batch for this tree item.
	 * @param pParentBatchFolder The parent batch folder.
	 * @param pParentTreeItem The parent tree item.
	 */
	public BatchItem(Batch pBatch, BatchFolder pParentBatchFolder, EditorTreeItem pParentTreeItem) {
		// The activated icon is used only when isEnabled equals "Y" and the frequency is not
		// "ONCE". For example, "Y" with "ONCE" gives the deactivated icon, and so does a null
		// isEnabled.
		super(pBatch, pParentTreeItem,
				"Y".equals(pBatch.getIsEnabled()) && !"ONCE".equals(pBatch.getFrequency()) ? Icon.BATCH_ACTIVATED : Icon.BATCH_DEACTIVATED,
				false, Arrays.asList(BatchItem.class, BatchFolderItem.class));
		this.transDbModel = BeanProvider.getBean(TransDbModel.class);
		this.batchItemService = BeanProvider.getBean(BatchItemService.class);
		this.runElementService = BeanProvider.getBean(RunElementService.class);

		this.batch = pBatch;
		this.parentBatchFolder = pParentBatchFolder;
		// The connection is taken directly from the batch, with no cast, unlike in
		// BatchFolderItem.
		this.transDbConnection = pBatch.getDbConnection();

		this.setContextMenu(this.createContextMenu());
		// Drops onto a batch target its parent folder and parent tree item, so dropping onto a
		// batch has the same target as dropping onto its containing folder.
		this.setDragDroppedHandler(new DroppedBatchFolderHandler(pParentBatchFolder, pParentTreeItem, transDbConnection));
	}

	@Override
	public void updateTreeCell(TextFieldTreeCell<TreeElementEntity> treeCell, Text text) {
		// TreeView reuses cells, so the click handler is set again on every update and replaces
		// the cell's previous handler.
		super.updateTreeCell(treeCell, text);

		// Set mouse listener to handle double clicks on tree item.
		treeCell.setOnMouseClicked((MouseEvent event) -> {
			// Single clicks and secondary clicks fall through to the default selection behaviour.
			if (UserInputUtil.isPrimaryDoubleClick(event)) {
				this.open();
			}
		});
	}

	/**
	 * Without the read right nothing happens and no message is shown.
	 */
	@Override
	public void open() {

		// Only open the Tab if the user is authorized to access the batch data
		if (this.authorization.isAuthorized(this.transDbConnection, Right.EDITOR_BATCHES_BATCH_READ)) {
			// Open the new or existing tab for the batch.
			this.editorTabs.addBatchTab(this.batch);
		}
	}

	/**
	 * Unlike the folder menu, there is no Refresh or Search entry here.
	 */
	private ContextMenu createContextMenu() {
		final ContextMenu contextMenu = new ContextMenu();

		// Create context menu items
		final MenuItem addBatch = new MenuItem("New Batch", IconService.getIconAsImageView(IconSize.PIX16, Icon.BATCH));
		final MenuItem addFolder = new MenuItem("New Folder", IconService.getIconAsImageView(IconSize.PIX16, Icon.BATCH_FOLDER));
		final MenuItem runAsBatch = new MenuItem("Run", IconService.getIconAsImageView(IconSize.PIX16, Icon.RUN));
		final MenuItem makeACopy = new MenuItem("Make a Copy", IconService.getIconAsImageView(IconSize.PIX16, Icon.COPY));
		final MenuItem deleteBatch = new MenuItem("Delete", IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));

		// Set the action event handler
		addBatch.setOnAction(e -> this.addBatch());
		addFolder.setOnAction(e -> this.addBatchFolder());
		runAsBatch.setOnAction(e -> this.runAsBatch());
		makeACopy.setOnAction(e -> this.addCopyOfBatch());
		deleteBatch.setOnAction(e -> this.deleteBatch());

		// The entries are displayed in this order, with Copy Path appended after Delete.
		contextMenu.getItems().addAll(
				addFolder,
				addBatch,
				new SeparatorMenuItem(),
				runAsBatch,
				makeACopy,
				deleteBatch
		);

		// Copy path
		this.addCopyPathMenuItem(contextMenu);

		// Update authorization
		this.authorization.setDisable(addFolder, this.transDbConnection, Right.EDITOR_BATCHES_FOLDER_CREATE);
		this.authorization.setDisable(addBatch, this.transDbConnection, Right.EDITOR_BATCHES_BATCH_CREATE);
		this.authorization.setDisable(runAsBatch, this.transDbConnection, Right.EDITOR_BATCHES_BATCH_EXECUTE);
		// Making a copy requires the same create right as New Batch, because it creates a new
		// batch.
		this.authorization.setDisable(makeACopy, this.transDbConnection, Right.EDITOR_BATCHES_BATCH_CREATE);
		this.authorization.setDisable(deleteBatch, this.transDbConnection, Right.EDITOR_BATCHES_BATCH_DELETE);

		return contextMenu;
	}

	/**
	 * The new folder becomes a sibling of this batch: the parent node and parent folder are
	 * passed, not this item.
	 */
	private void addBatchFolder() {
		if (this.transDbConnection.isTransDBInEditMode()) {
			TreeDialogs.openUnsavedChangesDialog("add Batch Folder");
		} else {
			this.batchItemService.addBatchFolder((EditorTreeItem)(this.getParent()), this.transDbConnection, this.parentBatchFolder);
		}
	}

	private void addBatch() {
		if (this.transDbConnection.isTransDBInEditMode()) {
			TreeDialogs.openUnsavedChangesDialog("add Batch");
		} else {
			// As with folders, the new batch goes into the same folder as this one, and the parent
			// node is the one refreshed.
			this.batchItemService.addBatch((EditorTreeItem)(this.getParent()), this.transDbConnection, this.parentBatchFolder);
		}
	}

	private void addCopyOfBatch() {
		if (this.transDbConnection.isTransDBInEditMode()) {
			TreeDialogs.openUnsavedChangesDialog("make a Copy of Batch");
		} else {
			// BatchItemService saves the copy into this batch's folder with isEnabled set to "N".
			this.batchItemService.addCopyOfBatch((EditorTreeItem)(this.getParent()), this.batch, this.parentBatchFolder);
		}
	}

	/**
	 * The deletion only goes ahead after the user confirms it in the yes/no dialog.
	 */
	private void deleteBatch() {
		try {
			if (this.transDbConnection.isTransDBInEditMode()) {
				TreeDialogs.openUnsavedChangesDialog("delete Batch \"" + this.batch.getName() + "\"");
			} else {
				// Show confirmation dialog
				if (TreeDialogs.openYesNoDialog("Delete Batch", this.batch.getName(), this.batch.getDbConnection().getName())) {
					// Close opened tab for the batch, if any
					this.editorTabs.closeTabOfModelData(this.batch, this.transDbConnection);
					// Delete batch
					transDbModel.deleteBatch(this.batch, this.parentBatchFolder);
					// The parent is captured before the refresh, because the refresh rebuilds the
					// parent's children and can detach this item.
					EditorTreeItem parentFolder = (EditorTreeItem)(this.getParent());
					// Refresh the tree display
					parentFolder.refresh();
					// Select the parent folder
					parentFolder.selectInTree();
				}
			}
		} catch (Exception e) {
			// Errors are reported with the batch's primary key id.
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete batch", "#" + this.batch.getMappedPK().getId(), e);
		}
	}

	/**
	 * This action has no edit-mode check; a single run element built from the marker "B", the
	 * batch id and the batch name is passed on.
	 */
	private void runAsBatch() {
		this.runElementService.openDialogAndExecuteRunAndOpenTab(this.transDbConnection,
				Collections.singletonList(new RunElement("B", this.batch.getMappedPK().getId(), this.batch.getName())));
	}

	@Override
	public void clearReferences() {
		// After the super call, the entity references are dropped; the menu actions read these
		// fields, so they must not run afterwards.
		super.clearReferences();
		this.batch = null;
		this.parentBatchFolder = null;
		this.transDbConnection = null;
	}
}
