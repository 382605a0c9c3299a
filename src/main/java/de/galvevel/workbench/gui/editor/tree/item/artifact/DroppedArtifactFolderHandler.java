/*
 * Moves a dragged artifact or folder into the target folder of the editor tree. handleDragDropped
 * accepts only ArtifactEntity or FolderEntity values and loads the full artifact from the server
 * when its content is absent. It checks the create right for the dragged type and ignores drops
 * into the item's own folder or below. It then hands the inherited saveAndMoveItem two things: a
 * step that sets the new parent id and saves through the tree or artifact REST client, and a
 * factory for the replacement tree item under the target.
 */
package de.galvevel.workbench.gui.editor.tree.item.artifact;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.item.DragDroppedHandler;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.FolderEntity;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.rest.ArtifactServiceClient;
import de.galvevel.workbench.rest.TreeServiceClient;

import java.util.logging.Logger;

import javafx.scene.control.TreeItem;

/**
 * Handle, when something is dragged into {@link FolderItem}.
 */
public class DroppedArtifactFolderHandler extends DragDroppedHandler<FolderEntity> {

	private static final Logger LOGGER = Logger.getLogger(DroppedArtifactFolderHandler.class.getName());

	/**
	 * Both REST clients are taken from BeanProvider when the handler is created.
	 */
	private final ArtifactServiceClient artifactServiceClient = BeanProvider.getBean(ArtifactServiceClient.class);
	private final TreeServiceClient treeServiceClient = BeanProvider.getBean(TreeServiceClient.class);

	public DroppedArtifactFolderHandler(FolderEntity newMotherFolder,
			TreeItem<TreeElementEntity> newMotherTreeItem, TransDbConnection transDbConnection) {
		super(newMotherFolder, newMotherTreeItem, transDbConnection);
	}

	@Override
	public void handleDragDropped(TreeItem<TreeElementEntity> dragItem) {

		TreeElementEntity dragItemEntity = dragItem.getValue();

		//first Check if it is an Artifact or a Folder
		if (!(dragItemEntity instanceof ArtifactEntity) && !(dragItemEntity instanceof FolderEntity)) {
			LOGGER.warning("Dragged item is neither an Artifact nor a Folder!");
			return;
		}

		try {
			// An artifact with null content is replaced by the server copy, so the rights check
			// and the save below work on the fully loaded entity. If loading fails, the error is
			// shown and the drop is abandoned.
			if (dragItemEntity instanceof ArtifactEntity artifactEntity && artifactEntity.getArtifactContent() == null) {
				// load full artifact entity from server if lazy loaded
				dragItemEntity = artifactServiceClient.loadArtifactEntity(artifactEntity.getId(), transDbConnection);
			}
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Move artifact", e);
			return;
		}

		//second check for the rights
		boolean droppedFolder = (dragItemEntity instanceof FolderEntity);
		// Moving counts as creating in the target: a folder needs the folder create right and an
		// artifact the artifact create right. A missing right ends the drop with an info message.
		if (droppedFolder && !authorization.isAuthorized(transDbConnection, Right.EDITOR_ARTIFACTS_FOLDER_CREATE)) {
			String message = "You are not authorized to Move an Artifact Folder!";
			LOGGER.warning(message);
			DialogDefault.infoDialog(message);
			return;
		}
		boolean dropedArtifact = (dragItemEntity instanceof ArtifactEntity);
		if (dropedArtifact && !authorization.isAuthorized(transDbConnection, Right.EDITOR_ARTIFACTS_ARTIFACT_CREATE)) {
			String message = "You are not authorized to Move an Artifact!";
			LOGGER.warning(message);
			DialogDefault.infoDialog(message);
			return;
		}

		//we don't make any changes, if the dropped item os already in this folder
		if (isDroppedIntoSameFolderOrChild(dragItem))
			return;

		if (droppedFolder) {
			FolderEntity folder = (FolderEntity) dragItemEntity;
			saveAndMoveItem(dragItem, () -> { // save to database
				// newMotherFolder is cast to FolderEntity, the type this handler is built with.
				// The parent id is set before saving so the server stores the new location.
				folder.setParentId(((FolderEntity) this.newMotherFolder).getId());
				treeServiceClient.saveFolderTreeElement(folder, transDbConnection);
			}, () -> { // add to view
				// The new FolderItem is built under the target tree item and refreshed before it
				// is handed back for the view.
				FolderItem folderItem = new FolderItem(folder, (EditorTreeItem) this.newMotherTreeItem);
				folderItem.refresh();
				return folderItem;
			});
		} else if (dropedArtifact) {
			ArtifactEntity artifactEntity = (ArtifactEntity) dragItemEntity;
			saveAndMoveItem(dragItem, () -> { // save to database
				artifactEntity.setParentId(((FolderEntity) this.newMotherFolder).getId());
				artifactServiceClient.saveArtifactTreeElement(artifactEntity, transDbConnection);
			}, () -> { // add to view
				return new ArtifactItem(artifactEntity, (EditorTreeItem) this.newMotherTreeItem);
			});
		} else {
			String message = "You cannot Move to Artifacts.";
			LOGGER.warning(message);
			DialogDefault.infoDialog(message);
		}

	}
}
