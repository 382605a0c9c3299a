/*
 * Tree node for one artifact that wraps an ArtifactEntity and offers edit, copy, paste, delete and
 * copy-path actions in a context menu, with entries disabled by right checks. Each action persists
 * through ArtifactServiceClient, then refreshes or re-sorts the parent node and reloads or closes
 * a matching editor tab. Copy fills the shared ArtifactClipboard, and paste saves a renamed copy
 * into the parent folder. Double-clicking opens the artifact in a tab. Identity and the
 * tree-element accessors all delegate to the wrapped entity.
 */
package de.galvevel.workbench.gui.editor.tree.item.artifact;

import de.datasqill.entity.artifact.TreeElementType;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.artifact.ArtifactTab;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.gui.editor.tree.TreeUtil;
import de.galvevel.workbench.gui.editor.tree.item.EditorDragDropTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.Openable;
import de.galvevel.workbench.gui.editor.tree.item.TreeElementInterface;
import de.galvevel.workbench.gui.editor.tree.item.artifact.controls.ArtifactAttributeDialog;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.rest.ArtifactServiceClient;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.text.Text;

public class ArtifactItem extends EditorDragDropTreeItem implements TreeElementInterface, Openable {

   private static final Logger LOGGER = Logger.getLogger(ArtifactItem.class.getName());

   private final EditorTabs editorTabs;

   private final ArtifactEntity artifactEntity;

   private final ArtifactServiceClient artifactServiceClient;

   public ArtifactItem(ArtifactEntity artifactEntity, EditorTreeItem parentItem) {
      super(artifactEntity,
            parentItem,
            IconService.getIconAsImageView(artifactEntity.getIconId(), artifactEntity.getDbConnection(), 16),
            Icon.ARTIFACT,
            false,
            List.of(FolderItem.class, ArtifactItem.class));

      this.artifactEntity = artifactEntity;
      this.artifactServiceClient = BeanProvider.getBean(ArtifactServiceClient.class);
      this.editorTabs = BeanProvider.getBean(EditorTabs.class);

      // Uses the inherited authorization and transDbConnection, so it must run after the
      // superclass constructor.
      initContextMenu();

      setDragDroppedHandler(new DroppedArtifactHandler(this));
   }

   /**
    * Resulting order: Edit Attributes, the copy and paste entries gated by read and create rights,
    * a separator, Delete, then the copy-path entry. Missing update or delete rights disable those
    * entries rather than hiding them.
    */
   private void initContextMenu() {
      ContextMenu contextMenu = new ContextMenu();

      MenuItem deleteArtifact = new MenuItem("Delete", IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
      MenuItem editAttributes = new MenuItem("Edit Attributes", IconService.getIconAsImageView(IconSize.PIX16, Icon.EDIT));

      editAttributes.setOnAction(event -> editAttributes((ActionEvent) event));
      deleteArtifact.setOnAction(event -> deleteArtifact((ActionEvent) event));

      contextMenu.getItems().add(editAttributes);

      addCopyPasteMenuItems(contextMenu,
                            Right.EDITOR_ARTIFACTS_ARTIFACT_READ,
                            Right.EDITOR_ARTIFACTS_ARTIFACT_CREATE);

      contextMenu.getItems().addAll(new SeparatorMenuItem(), deleteArtifact);
      addCopyPathMenuItem(contextMenu);

      authorization.setDisable(editAttributes, transDbConnection, Right.EDITOR_ARTIFACTS_ARTIFACT_UPDATE);
      authorization.setDisable(deleteArtifact, transDbConnection, Right.EDITOR_ARTIFACTS_ARTIFACT_DELETE);

      setContextMenu(contextMenu);
   }

   private void editAttributes(ActionEvent actionEvent) {
      try {
         // Name and sorting are captured before the dialog so the later comparison can tell
         // whether the dialog changed them on artifactEntity.
         String artifactName = artifactEntity.getName();
         String sorting = artifactEntity.getSorting();

         ArtifactAttributeDialog artifactAttributeDialog = BeanProvider.getBean(ArtifactAttributeDialog.class);
         Optional<ArtifactAttributeDialog.ArtifactAttributes> folderTreeElementOptional = artifactAttributeDialog.openEditArtifactDialog(artifactEntity, IconService.getIconAsImageView(Icon.ARTIFACT_ID, artifactEntity.getDbConnection(), 32), "Artifact Name");
         if (folderTreeElementOptional.isPresent()) {
            // The entity is reloaded from the server and only name, type and sorting are copied
            // onto it. The saved entity therefore carries the server's other fields rather than
            // the locally held ones.
            ArtifactEntity loadedArtifactEntity = artifactServiceClient.loadArtifactEntity(artifactEntity.getId(), (TransDbConnection) artifactEntity.getDbConnection());

            loadedArtifactEntity.setName(artifactEntity.getName());
            loadedArtifactEntity.setArtifactType(artifactEntity.getArtifactType());
            loadedArtifactEntity.setSorting(artifactEntity.getSorting());

            artifactServiceClient.saveArtifactTreeElement(loadedArtifactEntity, transDbConnection);

            // Only a changed name or sorting re-sorts the parent's children with the order
            // comparator. A type change alone skips the re-sort.
            boolean forceRefresh = !artifactName.equals(artifactEntity.getName()) || !sorting.equals(artifactEntity.getSorting());
            if (forceRefresh) {
               EditorTreeItem parentEditorItem = getParentEditorItem();
               FXCollections.sort(parentEditorItem.getChildren(), TreeUtil.getOrderComparator());
               parentEditorItem.refresh();
            }
            // An open tab for this artifact is given the reloaded entity and reloaded, so it shows
            // the saved attributes.
            editorTabs.findTabFor(artifactEntity).ifPresent(editorTab -> {
               ArtifactTab artifactTab = (ArtifactTab) editorTab;
               artifactTab.setModelData(loadedArtifactEntity);
               artifactTab.load();
            });
         }
      } catch (Exception e) {
         LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Edit artifact attributes", e);
      } finally {
         actionEvent.consume();
      }
   }

   private void deleteArtifact(ActionEvent actionEvent) {
      // If the connection reports unsaved edits for this artifact id, only a warning is shown and
      // nothing is deleted.
      if (transDbConnection.editArtifactProperty(artifactEntity.getId()).get()) {
         TreeDialogs.openUnsavedChangesDialog("Delete Artifact \"" + artifactEntity.getName() + "\"");
      } else {
         Optional<ButtonType> buttonType = DialogDefault.yesNoDialog("Delete Artifact '%s'?".formatted(artifactEntity.getName()), "Are you sure you want to delete the Artifact?", ButtonType.NO);
         if ((buttonType.isPresent()) && (buttonType.get() == ButtonType.YES)) {
            try {
               EditorTabs editorTabs =  BeanProvider.getBean(EditorTabs.class);

               // The tab is looked up before the delete and removed only after the delete and
               // parent refresh succeed. If the delete throws, the tab stays open.
               Optional<Tab> tabFor = editorTabs.findTabFor(artifactEntity);
               artifactServiceClient.deleteArtifact(artifactEntity.getId(), transDbConnection);

               EditorTreeItem parentEditorItem = getParentEditorItem();
               // The parent is refreshed and then selected, because this item no longer exists
               // after the delete.
               parentEditorItem.refresh();
               parentEditorItem.selectInTree();

               tabFor.ifPresent(tab -> tab.getTabPane().getTabs().remove(tab));
            } catch (Exception e) {
               LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete artifact", e);
            }
         }
      }
      actionEvent.consume();
   }

   @Override
   public void updateTreeCell(TextFieldTreeCell<TreeElementEntity> treeCell, Text text) {
      super.updateTreeCell(treeCell, text);
      // The handler is set again on every cell update, replacing the previous one, so a cell
      // reused for another item opens that item.
      treeCell.setOnMouseClicked(event -> {
         if (UserInputUtil.isPrimaryDoubleClick(event)) {
            open();
         }
      });
   }

   @Override
   protected void onPaste(ActionEvent actionEvent) {
      try {
         if (!ArtifactClipboard.hasArtifact()) {
            DialogDefault.infoDialog("Clipboard is empty");
            return;
         }
         if (!authorization.isAuthorized(transDbConnection, Right.EDITOR_ARTIFACTS_ARTIFACT_CREATE)) {
            DialogDefault.infoDialog("You are not authorized to Paste an Artifact!");
            return;
         }
         EditorTreeItem parent = getParentEditorItem();

         if (!(parent instanceof FolderItem folderItem)) {
            return;
         }

         ArtifactEntity artifactEntityInClipboard = ArtifactClipboard.get();
         if (artifactEntityInClipboard != null) {
            // deepCopy leaves out id, parent and connection, so they are set here for the target
            // folder and this item's connection.
            artifactEntityInClipboard.setId(-1L);
            artifactEntityInClipboard.setParentId(folderItem.getValue().getId());
            artifactEntityInClipboard.setDbConnection(transDbConnection);

            String name = artifactEntityInClipboard.getName();
            // Example: "Report" becomes "Report Copy", and a null or blank name becomes "Artifact
            // Copy". Because get returns a fresh copy of the stored entity each time, repeated
            // pastes all produce "Report Copy", never "Report Copy Copy".
            if (name == null || name.isBlank()) {
               name = "Artifact";
            }
            artifactEntityInClipboard.setName(name + " Copy");

            artifactServiceClient.saveArtifactTreeElement(artifactEntityInClipboard, transDbConnection);

            // The folder is expanded and refreshed so the new artifact becomes visible.
            folderItem.setExpanded(true);
            folderItem.refresh();
         }
      } catch (Exception e) {
         LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Paste artifact", e);
      } finally {
         actionEvent.consume();
      }
   }

   @Override
   protected void onCopy(ActionEvent actionEvent) {
      try {
         if (!authorization.isAuthorized(transDbConnection, Right.EDITOR_ARTIFACTS_ARTIFACT_READ)) {
            DialogDefault.infoDialog("You are not authorized to Copy an Artifact!");
            return;
         }
         artifactServiceClient.loadArtifactContent(artifactEntity, null);
         ArtifactClipboard.set(artifactEntity);
      } catch (Exception e) {
         LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Copy artifact", e);
      } finally {
         actionEvent.consume();
      }
   }

   @Override
   public void open() {
      if (authorization.isAuthorized(transDbConnection, Right.EDITOR_ARTIFACTS_ARTIFACT_READ)) {
         try {
            artifactServiceClient.loadArtifactContent(artifactEntity, null);
            editorTabs.addArtifactTab(artifactEntity);
         } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open artifact", e);
         }
      }
   }

   @Override
   public boolean equals(Object object) {
      if ((object == null) || (getClass() != object.getClass())) {
         return false;
      }
      ArtifactItem that = (ArtifactItem) object;
      return Objects.equals(artifactEntity, that.artifactEntity);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(artifactEntity);
   }

   /**
    * Getters and setters below act directly on the wrapped entity. The setters do not call the
    * service client.
    */
   @Override
   public Long getId() {
      return artifactEntity.getId();
   }

   @Override
   public String getName() {
      return artifactEntity.getName();
   }

   public String getDescription() {
      return artifactEntity.getArtifactDesc();
   }

   @Override
   public Long getParentId() {
      return artifactEntity.getParentId();
   }

   @Override
   public String getSorting() {
      return artifactEntity.getSorting();
   }

   @Override
   public void setName(String name) {
      artifactEntity.setName(name);
   }

   @Override
   public void setSorting(String order) {
      artifactEntity.setSorting(order);
   }

   @Override
   public void setId(Long id) {
      artifactEntity.setId(id);
   }

   @Override
   public TreeElementType getTreeElementType() {
      return artifactEntity.getTreeElementType();
   }

   /**
    * Traversal is delegated to the wrapped entity.
    */
   @Override
   public void visit(Consumer<EditorTreeItem> visitor) {
      artifactEntity.visit(visitor);
   }
}
