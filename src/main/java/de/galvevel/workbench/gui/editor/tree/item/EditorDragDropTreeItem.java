package de.galvevel.workbench.gui.editor.tree.item;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.img.Icon;

import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * Abstract class for {@link EditorTreeItem} which includes the Drag&dropped-Functionality.
 * It includes the interface to the {@link DragDroppedHandler} class which implements the actual movement of the tree elements.
 *
 */
public abstract class EditorDragDropTreeItem extends EditorTreeItem {

	private static final Logger LOGGER = Logger.getLogger(EditorDragDropTreeItem.class.getName());

	/**
	 * Hover time in milliseconds before a folder under the drag is expanded. For example, 800
	 * means the folder opens after 0.8 seconds.
	 */
	public static final int DELAY = 800;

	/**
	 * Shared by every tree item and cell, so a drag-over on any other cell can read the item being
	 * dragged. It is set only when a drag starts and is never reset, not even by clearReferences.
	 */
	private static TreeItem<TreeElementEntity> dragItem;

	private final boolean dragAble;
	private List<Class<? extends EditorDragDropTreeItem>> allowedDropToTypes;

	private DragDroppedHandler<? extends MappedEntity<? extends MappedPrimaryKey>> dragDroppedHandler; // handler for execute a drag and dropped action

	private Timeline openTimer = null;

	/**
	 * Constructor. Will initialize the tree element with setting dragAble for this
	 * element true.
	 *
	 * @param entity
	 *            {@link TreeElementEntity} for this tree element
	 * @param parentItem
	 *            parent tree element of this element. Can be null if this element
	 *            is the top level element of all
	 * @param icon
	 *            {@link Icon} to display at this element in the tree
	 * @param expandable
	 *            flag for indicating whether the user can expand this element
	 * @param allowedDropToTypes
	 *            {@link List} of {@link Class} that are allowed to drop to this element
	 */
	public EditorDragDropTreeItem(TreeElementEntity entity, EditorTreeItem parentItem, Icon icon, boolean expandable,
			List<Class<? extends EditorDragDropTreeItem>> allowedDropToTypes) {
		// Delegates with dragAble set to true.
		this(entity, parentItem, icon, expandable, true, allowedDropToTypes);
	}

	/**
	 * Constructor. Will initialize the tree element with setting dragAble for this
	 * element true.
	 *
	 * @param entity
	 *            {@link TreeElementEntity} for this tree element
	 * @param parentItem
	 *            parent tree element of this element. Can be null if this element
	 *            is the top level element of all
	 * @param icon
	 *            {@link ImageView} of the icon to display at this element in the
	 *            tree
	 * @param defaultIcon
	 *            the default {@link Icon} set to this item
	 * @param expandable
	 *            flag for indicating whether the user can expand this element
	 * @param allowedDropToTypes
	 *            {@link List} of {@link Class} that are allowed to drop to this element
	 */
	public EditorDragDropTreeItem(TreeElementEntity entity, EditorTreeItem parentItem, ImageView icon, Icon defaultIcon,
			boolean expandable, List<Class<? extends EditorDragDropTreeItem>> allowedDropToTypes) {
		this(entity, parentItem, icon, defaultIcon, expandable, true, allowedDropToTypes);
	}

	/**
	 * Constructor
	 *
	 * @param entity
	 *            {@link TreeElementEntity} for this tree element
	 * @param parentItem
	 *            parent tree element of this element. Can be null if this element
	 *            is the top level element of all
	 * @param icon
	 *            {@link ImageView} of the icon to display at this element in the
	 *            tree
	 * @param defaultIcon
	 *            the default {@link Icon} set to this item
	 * @param expandable
	 *            flag for indicating whether the user can expand this element
	 * @param dragAble
	 *            flag for indicating whether this element can be dragged
	 * @param allowedDropToTypes
	 *            {@link List} of {@link Class} that are allowed to drop to this element
	 */
	public EditorDragDropTreeItem(TreeElementEntity entity, EditorTreeItem parentItem, ImageView icon, Icon defaultIcon,
			boolean expandable, boolean dragAble, List<Class<? extends EditorDragDropTreeItem>> allowedDropToTypes) {
		super(entity, icon, defaultIcon, expandable, parentItem);
		this.dragAble = dragAble;
		this.allowedDropToTypes = allowedDropToTypes;
	}

	/**
	 * Constructor
	 *
	 * @param entity
	 *            {@link TreeElementEntity} for this tree element
	 * @param parentItem
	 *            parent tree element of this element. Can be null if this element
	 *            is the top level element of all
	 * @param icon
	 *            {@link Icon} to display at this element in the tree
	 * @param expandable
	 *            flag for indicating whether the user can expand this element
	 * @param dragAble
	 *            flag for indicating whether this element can be dragged
	 * @param allowedDropToTypes
	 *            {@link List} of {@link Class} that are allowed to drop to this element
	 */
	public EditorDragDropTreeItem(TreeElementEntity entity, EditorTreeItem parentItem, Icon icon, boolean expandable,
			boolean dragAble, List<Class<? extends EditorDragDropTreeItem>> allowedDropToTypes) {
		// Builds the displayed graphic from the icon. That icon also becomes the default icon.
		super(entity,
				createGraphic(icon, null),
				icon,
				expandable,
				parentItem);
		this.dragAble = dragAble;
		this.allowedDropToTypes = allowedDropToTypes;
	}

	@Override
	public void updateTreeCell(TextFieldTreeCell<TreeElementEntity> treeCell, Text text) {
		super.updateTreeCell(treeCell, text);

		// drag & drop functionality
		if (this.dragAble) {
			// drag can be started
			treeCell.setOnDragDetected((MouseEvent event) -> {
				TreeItem<TreeElementEntity> treeItem = treeCell.getTreeItem();
				// only drag & drop items can be dragged
				if (treeItem instanceof EditorDragDropTreeItem) {
					//start drag
					dragItem = treeItem;
					Dragboard dragBoard = treeCell.startDragAndDrop(TransferMode.MOVE);
					ClipboardContent content = new ClipboardContent();

					// toString result to item
					content.put(DataFormat.PLAIN_TEXT, treeCell.getItem().toString());
					dragBoard.setContent(content);
					event.consume();
				}
			});
		}

		// event for detect if element is dropped onto this cell
		treeCell.setOnDragOver((DragEvent dragEvent) -> {
			TreeItem<TreeElementEntity> dragDestination = treeCell.getTreeItem();

			// check that drag destination is an EditorDragDropTreeItem
			if (dragDestination instanceof EditorDragDropTreeItem) {
				if (dragEvent.getDragboard().hasString()) {
					// Objects.equals below treats two null environments as the same, so items
					// without an environment may still be moved among each other.
					TreeItem<TreeElementEntity> environment = TreeNavigation.getParentEnvironment(dragItem);
					TreeItem<TreeElementEntity> destEnvironment = TreeNavigation.getParentEnvironment(dragDestination);

					// check that drag sources and destination are in the same environment
					if (Objects.equals(environment, destEnvironment)) {
						// check that folder is dropped into different destination than origin
						if (dragDroppedHandler != null && !dragDroppedHandler.isDroppedIntoSameFolderOrChild(dragItem)) {
							String valueToMove = dragEvent.getDragboard().getString();

							// check if value to move is equal or allowed to that destination
							if (!valueToMove.equals(dragDestination.toString()) && allowedDropToTypes.stream()
									.anyMatch(allowedClazz -> dragItem.getClass().equals(allowedClazz))) {
								dragEvent.acceptTransferModes(TransferMode.MOVE);
								if (!treeCell.isSelected())
									treeCell.setStyle("-fx-background-color: #FFE4C4; -fx-underline: true;");
							}

							// expand the destination if the drag stays over it long enough
							openTimer = new Timeline(new KeyFrame(Duration.millis(DELAY), e -> openFolder(dragDestination)));
							openTimer.play();
						}
					}
				}
			}
			// Consumed on every drag-over, even when nothing is accepted, so parent nodes never
			// handle it.
			dragEvent.consume();
		});

		// event if element that is dragged gone from the destination cell
		treeCell.setOnDragExited((DragEvent dragEvent) -> {
			// Clears the highlight style set in drag-over. This also removes any other inline
			// style on the cell.
			treeCell.setStyle(null);
			if (openTimer != null)
				openTimer.stop();
			dragEvent.consume();
		});

		treeCell.setOnDragDropped((DragEvent dragEvent) -> {
			if(dragDroppedHandler != null) {
				// Expects a drag to have started before any drop, because dragItem is dereferenced
				// here.
				LOGGER.config("Tree: Drag dropped " + dragItem.toString() + " on " + treeCell.getTreeItem().toString());
				// implement in sub class, move elements, ...
				dragDroppedHandler.handleDragDropped(dragItem);
			}
			dragEvent.consume();
		});

	}

	private void openFolder(TreeItem<TreeElementEntity> item) {
		if (item != null && !item.isLeaf()) {
			// Expands only while the timer held in openTimer is still running. After a drag-exit
			// has stopped it, hovering that ended early does not open the folder.
			if (openTimer.getStatus().equals(Animation.Status.RUNNING))
				item.setExpanded(true);
		}
	}

	/**
	 * Sets the {@link DragDroppedHandler} to this class
	 *
	 * @param dragDroppedHandler
	 *            {@link DragDroppedHandler}
	 */
	public void setDragDroppedHandler(DragDroppedHandler<? extends MappedEntity<? extends MappedPrimaryKey>> dragDroppedHandler) {
		this.dragDroppedHandler = dragDroppedHandler;
	}

	@Override
	public void clearReferences() {
		super.clearReferences();
		// After this call the drag-over handler can no longer check allowed types, and drops are
		// ignored because the handler is null.
		allowedDropToTypes = null;
		dragDroppedHandler = null;
	}

}
