package de.galvevel.workbench.gui.editor.tree.item.transformation;

import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.item.DragDroppedHandler;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;

import javafx.scene.control.TreeItem;

public class DroppedSheetFolderHandler extends DragDroppedHandler<Folder> {

	/**
	 * Constructor.
	 * 
	 * @param newMotherFolder
	 *            {@link #newMotherFolder}
	 * @param newMotherTreeItem
	 *            {@link #newMotherTreeItem}
	 * @param transDbConnection
	 *            {@link #transDbConnection}
	 */
	public DroppedSheetFolderHandler(final Folder newMotherFolder, final TreeItem<TreeElementEntity> newMotherTreeItem, final TransDbConnection transDbConnection) {
		super(newMotherFolder, newMotherTreeItem, transDbConnection);
	}

	/**
	 * Handle dragged and dropped {@link Sheet} or {@link Folder} to this moved into
	 * item of the tree
	 */

	@Override
	public void handleDragDropped(final TreeItem<TreeElementEntity> dragItem) {
		TreeElementEntity dragItemEntity = dragItem.getValue();

		// - check if user is authorized
		boolean hasDroppedFolder = dragItemEntity instanceof Folder;
		// Moving a folder is checked against the folder create right, and moving a sheet against
		// the sheet create right; there is no separate move right. The folder check runs first and
		// ends the drop with its own dialog.
		if (hasDroppedFolder && !authorization.isAuthorized(transDbConnection, Right.EDITOR_TRANSFORMATIONS_FOLDER_CREATE)) {
			DialogDefault.infoDialog("You are not authorized to Move a Folder!");
			return;
		}
		boolean hasDroppedSheet = dragItemEntity instanceof Sheet;
		if (hasDroppedSheet && !authorization.isAuthorized(transDbConnection, Right.EDITOR_TRANSFORMATIONS_SHEET_CREATE)) {
			DialogDefault.infoDialog("You are not authorized to Move a Sheet!");
			return;
		}

		// - check if moved into same folder - then do nothing
		if (isDroppedIntoSameFolderOrChild(dragItem)) {
			return;
		}

		// - check if Folder or Sheet is moved - these types are processed
		if (hasDroppedFolder) {
			final Folder droppedFolder = (Folder) dragItemEntity;
			// The first lambda persists the new parent in the database; the second builds the
			// replacement tree item under the new mother item. The cast to EditorTreeItem is
			// needed because the FolderItem constructor takes that type.
			saveAndMoveItem(dragItem,
					() -> transDbModel.setParentFolder(droppedFolder, (Folder) newMotherFolder, transDbConnection),
					() -> new FolderItem(droppedFolder, (Folder) newMotherFolder, (EditorTreeItem) newMotherTreeItem));
		} else if (hasDroppedSheet) {
			final Sheet droppedSheet = (Sheet) dragItemEntity;
			saveAndMoveItem(dragItem,
					() -> transDbModel.setParentFolder(droppedSheet, (Folder) newMotherFolder, transDbConnection),
					() -> new SheetItem(droppedSheet, (Folder) newMotherFolder, newMotherTreeItem));
		} else {
			// Reached for any dragged entity that is neither a Folder nor a Sheet.
			DialogDefault.infoDialog("You cannot Move to Transformations.");
		}

	}
}
