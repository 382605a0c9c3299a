/*
 * Handles a drop onto an artifact as a drop into the folder that contains that artifact,
 * delegating the work to DroppedArtifactFolderHandler.
 */
package de.galvevel.workbench.gui.editor.tree.item.artifact;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.DragDroppedHandler;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.FolderEntity;

import javafx.scene.control.TreeItem;

/**
 * Handle, when something is dragged onto {@link ArtifactItem}.
 */
public class DroppedArtifactHandler extends DragDroppedHandler<FolderEntity> {

	private final ArtifactItem targetArtifactItem;


	public DroppedArtifactHandler(ArtifactItem targetArtifactItem) {
		// No target folder or tree item is passed, because they are found from the artifact's
		// parent only when something is dropped. The connection comes from the target artifact.
		super(null, null, (TransDbConnection) targetArtifactItem.getValue().getDbConnection());
		this.targetArtifactItem = targetArtifactItem;
	}

	@Override
	public void handleDragDropped(TreeItem<TreeElementEntity> dragItem) {

		var parentItem = targetArtifactItem.getParentEditorItem();
		// the drop is delegated to the folder containing the target artifact
		if (parentItem instanceof FolderItem folderItem) {
			FolderEntity parentFolder = (FolderEntity) folderItem.getValue();

			var delegate = new DroppedArtifactFolderHandler(parentFolder, parentItem, (TransDbConnection) this.targetArtifactItem.getValue().getDbConnection());
			delegate.handleDragDropped(dragItem);
			return;
		} 
	}
}
