/*
 * Base for handling a tree item dropped onto a target folder: a subclass implements
 * handleDragDropped, can use isDroppedIntoSameFolderOrChild to detect a drop into the current
 * parent or into the dragged item's own subtree, then calls saveAndMoveItem, which asks the user
 * for confirmation before doMove runs the database save and rearranges the tree. The target
 * folder, target tree item, connection, model and authorization are set in the constructor and
 * shared with subclasses.
 */
package de.galvevel.workbench.gui.editor.tree.item;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.log.LogUtilities;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javafx.scene.control.ButtonType;
import javafx.scene.control.TreeItem;

public abstract class DragDroppedHandler<F> {

	private static final Logger LOGGER = Logger.getLogger(DragDroppedHandler.class.getName());
	protected F newMotherFolder;
	protected TreeItem<TreeElementEntity> newMotherTreeItem;
	protected TransDbConnection transDbConnection;
	protected TransDbModel transDbModel;
	protected Authorization authorization;

	public DragDroppedHandler(final F newMotherFolder, final TreeItem<TreeElementEntity> newMotherTreeItem,
			final TransDbConnection transDbConnection) {
		this.newMotherFolder = newMotherFolder;
		this.newMotherTreeItem = newMotherTreeItem;
		this.transDbConnection = transDbConnection;
		this.transDbModel = BeanProvider.getBean(TransDbModel.class);
		this.authorization = BeanProvider.getBean(Authorization.class);
	}

	public abstract void handleDragDropped(TreeItem<TreeElementEntity> droppedItem);

	/**
	 * Walks up from item through its parents and returns true as soon as one equals itemDropped;
	 * passing the root's null parent ends the walk with false.
	 */
	protected boolean isChild(final TreeItem<TreeElementEntity> item,
			final TreeItem<TreeElementEntity> itemDropped) {
		if (item == null) {
			return false;
		} else if (item.equals(itemDropped)) {
			return true;
		}
		return this.isChild(item.getParent(), itemDropped);
	}

	/**
	 * True when the target is already the dragged item's parent, or when the target is the dragged
	 * item or lies below it, since a folder cannot move into its own subtree; dragItem must have a
	 * parent.
	 */
	protected boolean isDroppedIntoSameFolderOrChild(final TreeItem<TreeElementEntity> dragItem) {
		// Did we drag and drop into the same folder
		if (dragItem.getParent().equals(this.newMotherTreeItem)) {
			return true;
		}
		// Did we drop into one of the children.
		return this.isChild(this.newMotherTreeItem, dragItem);
	}

	protected void saveAndMoveItem(final TreeItem<TreeElementEntity> dragItem, final RunnableWithException dbSaveAction,
			final Supplier<EditorDragDropTreeItem> newItem) {
		// The supplier is called here only for the message text; doMove may call it again for the
		// item it inserts.
		final String message = "Move '%s' to Folder '%s'".formatted(newItem.get(), this.newMotherTreeItem);
		final Optional<ButtonType> move = DialogDefault.yesNoDialog(message, null);
		// A dialog closed without an answer leaves move empty, so nothing is moved.
		if (move.isPresent() && move.get() == ButtonType.YES) {
			this.doMove(dragItem, dbSaveAction, newItem);
		}
	}

	private void doMove(final TreeItem<TreeElementEntity> dragItem, final RunnableWithException dbSaveAction,
			final Supplier<EditorDragDropTreeItem> newItem) {
		try {
			// Counting before the save shows whether the save already inserted a node: 3 children
			// before and 4 after means no second item is added.
			final int folderChildrenSize = this.newMotherTreeItem.getChildren().size();
			// Save the item new in the db
			dbSaveAction.run();
			// Remove the old item from the tree
			dragItem.getParent().getChildren().remove(dragItem);
			// The new item was not added to the tree by the insert process.
			if (folderChildrenSize == this.newMotherTreeItem.getChildren().size()) {
				final EditorDragDropTreeItem dropTreeItem = newItem.get();
				// Add the new item to the tree.
				this.newMotherTreeItem.getChildren().add(dropTreeItem);
				// Select the new item
				dropTreeItem.selectInTree();
			}
		} catch (final Exception e) {
			// If dbSaveAction throws, the tree is untouched, because the old item is removed only
			// after the save.
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Move item to new parent", dragItem.toString(), e);
		}
	}

	@FunctionalInterface
	public interface RunnableWithException {
		/**
		 * Lets dbSaveAction throw checked exceptions, which doMove catches.
		 */
		void run() throws Exception;
	}
}
