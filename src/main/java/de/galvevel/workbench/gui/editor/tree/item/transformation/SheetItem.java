/*
 * A tree node for one transformation sheet that never has children. A primary double-click opens
 * the sheet in an editor tab when the read right allows it. Its context menu sends each action to
 * SheetFolderService, TransDbModel, the export service or RunElementService, and each item is
 * disabled unless its matching right is granted. Deleting is a chain: deleteSheet takes a lock and
 * asks for confirmation, then openDeleteExportFileChooser requires an export before committing and
 * calling the server; every abort or failure after the lock ends in rollbackDeleteLock. Cloning
 * and renaming refresh the parent tree item afterwards.
 */
package de.galvevel.workbench.gui.editor.tree.item.transformation;

import de.datasqill.entity.DsEntityType;
import de.galvevel.datasqill.entity.deletesheet.DeleteSheetRequestPayload;
import de.galvevel.datasqill.entity.runelements.RunElement;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.export.sheet.SheetScriptExport;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.SheetCopyManager;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.runelement.RunElementService;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetContentView;
import de.galvevel.workbench.gui.editor.tabs.sheet.vworkflow.VWorkflowBuilder;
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
import java.util.List;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

/**
 * Represents a sheet tree item
 */
public class SheetItem extends EditorDragDropTreeItem implements Openable {
  private static final Logger LOGGER = Logger.getLogger(SheetItem.class.getName());
  private final TransDbModel transDbModel;
  private final Authorization auth;
  private final EditorTabs editorTabs = BeanProvider.getBean(EditorTabs.class);
  private final SheetFolderService sheetFolderService;
  private final SheetScriptExport sheetScriptExport;
  private final RunElementService runElementService;
  /**
   * These three stay non-final because clearReferences nulls them and load may replace
   * parentFolder with a freshly loaded folder.
   */
  private Sheet sheet;
  private Folder parentFolder;
  private TransDbConnection transDbConnection;

  /**
   * Constructor
   * @param sheet sheet to load
   * @param parentFolder parentFolder of this item
   * @param parentTreeitem parent tree item if available
   */
  public SheetItem(Sheet sheet, Folder parentFolder, TreeItem<TreeElementEntity> parentTreeitem) {
    // The parent tree item is cast to EditorTreeItem, so a parent of any other TreeItem type fails
    // here with a ClassCastException; SheetItem and FolderItem are passed as the accepted drop
    // types.
    super(sheet, (EditorTreeItem) parentTreeitem, Icon.SHEET, false, Arrays.asList(SheetItem.class, FolderItem.class));
    transDbModel = BeanProvider.getBean(TransDbModel.class);
    auth = BeanProvider.getBean(Authorization.class);
    sheetFolderService = BeanProvider.getBean(SheetFolderService.class);
    sheetScriptExport = BeanProvider.getBean(SheetScriptExport.class);
    runElementService = BeanProvider.getBean(RunElementService.class);
    this.sheet = sheet;
    this.parentFolder = parentFolder;
    // The connection is read from the sheet once and cached; open, the context menu and the rights
    // checks all use this cached value.
    this.transDbConnection = sheet.getDbConnection();
    this.isLoadedProperty().set(true); // no children, nothing to load
    initContextMenu();
    // Items dropped on a sheet are handled against the sheet's parent folder and parent tree item,
    // so they land beside the sheet rather than inside it.
    setDragDroppedHandler(new DroppedSheetFolderHandler(parentFolder, parentTreeitem, transDbConnection));
  }

  /**
   * Loads the parent folder of this sheet
   */
  @Override
  protected void load() throws Exception {
    // The folder id comes from the item's value, which is the sheet given to super; an id of zero
    // or below loads nothing and leaves parentFolder as passed in.
    long folderId = ((Sheet) getValue()).getFolderId();
    if (folderId > 0) {
      // super item is not 0 -> load folder content
      parentFolder = transDbModel.loadFolder(folderId, sheet.getDbConnection());
      // The loaded folder is wrapped in a new FolderItem with this item as its third argument and
      // stored in the inherited parentItem.
      parentItem = new FolderItem(parentFolder, null, this);
    }
  }

  @Override
  public void updateTreeCell(TextFieldTreeCell<TreeElementEntity> treeCell, Text text) {
    // JavaFX reuses tree cells for different items, so each update reinstalls the click handler,
    // replacing any earlier handler and binding the cell to this sheet.
    super.updateTreeCell(treeCell, text);
    // create onDoubleClick event
    treeCell.setOnMouseClicked((MouseEvent event) -> {
      if (UserInputUtil.isPrimaryDoubleClick(event)) {
        LOGGER.config("double clicked in Tree: " + sheet);
        open();
      }
    });
  }

  /**
   * Open sheet on workbench method.
   */
  @Override
  public void open() {
    // Without the read right the call does nothing and shows no message, both for a double-click
    // and for direct calls.
    if (auth.isAuthorized(transDbConnection, Right.EDITOR_TRANSFORMATIONS_SHEET_READ)) {
      editorTabs.addSheetTab(sheet);
    }
  }

  private void initContextMenu() {
    ContextMenu contextMenu = new ContextMenu();
    MenuItem addSheet = new MenuItem("New Sheet", IconService.getIconAsImageView(IconSize.PIX16, Icon.SHEET));
    MenuItem cloneSheet = new MenuItem("Clone Sheet", IconService.getIconAsImageView(IconSize.PIX16, Icon.SHEET_CLONE));
    MenuItem addFolder = new MenuItem("New folder", IconService.getIconAsImageView(IconSize.PIX16, Icon.FOLDER));
    MenuItem editSheet = new MenuItem("Rename/Sort by", IconService.getIconAsImageView(IconSize.PIX16, Icon.EDIT));
    MenuItem deleteEmptySheet = new MenuItem("Delete", IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
    MenuItem exportSheetSQL = new MenuItem("Export Sheet", IconService.getIconAsImageView(IconSize.PIX16, Icon.EDITOREXPORTDOWNLOAD));
    MenuItem runAsBatch = new MenuItem("Run", IconService.getIconAsImageView(IconSize.PIX16, Icon.RUN));

    addSheet.setOnAction((ActionEvent e) -> addSheet());
    addFolder.setOnAction((ActionEvent e) -> addFolder());
    editSheet.setOnAction((ActionEvent e) -> editSheet());
    cloneSheet.setOnAction((ActionEvent e) -> cloneSheet());
    deleteEmptySheet.setOnAction((ActionEvent e) -> deleteSheet());
    exportSheetSQL.setOnAction((ActionEvent e) -> sheetScriptExport.saveExportSheetScriptDialog(sheet));
    // Running builds a list with a single RunElement made from the type code "S", the sheet's
    // mapped primary key id and its title.
    runAsBatch.setOnAction((ActionEvent e) -> runElementService.openDialogAndExecuteRunAndOpenTab(sheet.getDbConnection(), List.of(new RunElement("S", sheet.getMappedPK().getId(), sheet.getTitle()))));

    // Copy-path and search items are appended after these entries and receive no rights check
    // below.
    contextMenu.getItems().addAll(addFolder, addSheet, cloneSheet, new SeparatorMenuItem(), runAsBatch, exportSheetSQL, editSheet, deleteEmptySheet);
    addCopyPathMenuItem(contextMenu);
    addSearchMenuItem(contextMenu, DsEntityType.SHEET, sheet.getId());
    // Each menu item is disabled unless its right is held on this connection: create for new and
    // clone, update for rename, delete, read for export and execute for run.
    auth.setDisable(addSheet, transDbConnection, Right.EDITOR_TRANSFORMATIONS_SHEET_CREATE);
    auth.setDisable(cloneSheet, transDbConnection, Right.EDITOR_TRANSFORMATIONS_SHEET_CREATE);
    auth.setDisable(addFolder, transDbConnection, Right.EDITOR_TRANSFORMATIONS_FOLDER_CREATE);
    auth.setDisable(editSheet, transDbConnection, Right.EDITOR_TRANSFORMATIONS_SHEET_UPDATE);
    auth.setDisable(deleteEmptySheet, transDbConnection, Right.EDITOR_TRANSFORMATIONS_SHEET_DELETE);
    auth.setDisable(exportSheetSQL, transDbConnection, Right.EDITOR_TRANSFORMATIONS_SHEET_READ);
    auth.setDisable(runAsBatch, transDbConnection, Right.EDITOR_TRANSFORMATIONS_SHEET_EXECUTE);
    setContextMenu(contextMenu);
  }


  /**
   * Copy a sheet
   */
  private void cloneSheet() {
    try {
      // load sheet
      transDbModel.loadSheet1Sheet(sheet);
      transDbModel.loadSheet2ActionsWithContent(sheet);
      transDbModel.loadSheet3Objects(sheet);
      transDbModel.loadSheet4ActionTargetsSources(sheet);
      // create new Item and create copy action
      // --------------------------------------------------------------------------------------------------------------
      // clone Sheet (get an openend connection from SheetFolderService)
      final Sheet newSheet = sheetFolderService.cloneSheet((String) this.getTitleProperty().get(), (EditorTreeItem) getParent(), transDbConnection, parentFolder);
      if (newSheet != null) {
        // prepare new Sheet
        SheetContentView sheetContentView = new SheetContentView();
        sheetContentView.build(newSheet);
        // get vis workflow
        VWorkflowBuilder vWorkflowBuilder = sheetContentView.getVWorkflowBuilder();
        // copy to newSheet with new vis workflow
        SheetCopyManager.copy(sheet, newSheet, vWorkflowBuilder, transDbModel);
        // save new Sheet, commit immediately
        transDbModel.saveSheet(newSheet, transDbConnection);
        // The commit uses the new sheet's connection, right after saving through the cached
        // connection, so the clone persists at once.
        transDbModel.transactionCommit(newSheet.getDbConnection());
        // let parent refresh itself and select the new item_Sheet
        // ------------------------------------------------------
        EditorTreeItem parent = (EditorTreeItem) this.getParent();
        // Refreshing the parent reloads its children so the clone appears; the parent item is then
        // selected.
        parent.refresh();
        parent.selectInTree();
      }
    } catch (Exception e) {
      // Any failure in loading, cloning, copying or saving is logged and shown; no rollback is
      // attempted on this path.
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Clone sheet", e);
    }

  }

  /**
   * Delete this sheet after confirmation
   */
  private void deleteSheet() {
    // While the connection holds unsaved edits, deleting is refused with a dialog before any lock
    // is taken.
    if (transDbConnection.isTransDBInEditMode()) {
      TreeDialogs.openUnsavedChangesDialog("delete sheet " + sheet.getTitle());
      return;
    }

    try {
      // Loading with a lock reserves the sheet; if this fails the method returns without rolling
      // back, because no lock is held.
      transDbModel.loadSheet1SheetWithLock(sheet);
    } catch (Exception lockException) {
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Lock sheet for deletion", sheet.getTitle(), lockException);
      return; // nothing to roll back
    }
    // now all set, open dialog
    try {
      String title = "Deleting sheet " + sheet.getTitle() + " on " + transDbConnection.getName();
      // Yes moves on to the export step and No releases the lock; the export step catches its own
      // exceptions, so this catch covers the confirmation part.
      boolean delete = TreeDialogs.openYesNoDialog(title, "Are you sure?");
      if (delete) {
        openDeleteExportFileChooser();
      } else {
        rollbackDeleteLock();
      }
    } catch (Exception deleteException) {
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete sheet", ("#" + sheet.getMappedPK().getId()), deleteException);
      rollbackDeleteLock();
    }
  }

  /**
   * Nested try-catch-blocks to roll back whenever an exception occurs
   */
  private void openDeleteExportFileChooser() {
    try {
      // The sheet is deleted only when the export dialog returns true; a false result, such as a
      // cancel, releases the lock and stops.
      if (!sheetScriptExport.saveExportDeletedSheetScriptDialog(sheet)) {
        rollbackDeleteLock();
        return;
      }
      try {
        // commit lock before actual dba
        transDbModel.transactionCommit(transDbConnection);
        // Delete sheet on the server
        transDbConnection.callServer(new ServerRequest(ServerCommand.DELETE_SHEET, new DeleteSheetRequestPayload(sheet.getMappedPK().getId())));
        // delete in GUI
        transDbModel.transactionCommit(transDbConnection);
        // The sheet is removed from the folder field's list; the local variable declared three
        // lines below shadows that field and holds the parent tree item.
        this.parentFolder.getSheets().remove(sheet);
        editorTabs.closeTabOfModelData(sheet, transDbConnection);
        DialogDefault.infoDialog("Sheet '" + sheet.getTitle() + "' was deleted successfully on the server.");
        EditorTreeItem parentFolder = (EditorTreeItem) this.getParent();
        parentFolder.refresh();
        parentFolder.selectInTree();
      } catch (Exception e) {
        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete sheet", sheet.getTitle(), e);
        // Rethrowing sends the failure to the outer catch, so each error is both shown and rolled
        // back, including errors after the server delete has run.
        throw e;
      }
    } catch (Exception e) {
      rollbackDeleteLock();
    }
  }

  private void rollbackDeleteLock() {
    // After clearReferences the connection is null, and the rollback is skipped.
    if (transDbConnection == null) {
      return;
    }
    try {
      // A failed rollback is only logged and shown, never rethrown, so callers always return
      // normally.
      transDbModel.transactionRollback(transDbConnection);
    } catch (Exception e) {
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Rollback transaction", e);
    }
  }

  /**
   * Add a new folder to the existing tree
   */
  private void addFolder() {
    // The new folder is created next to this sheet, in the same parent folder and under the same
    // parent tree item.
    sheetFolderService.addFolder((EditorTreeItem) getParent(), transDbConnection, parentFolder);
  }


  /**
   * adds a new sheet to the same folder as the current sheet
   */
  private void addSheet() {
    // The new sheet goes into the same parent folder and parent tree item as this one, so it
    // becomes a sibling.
    sheetFolderService.addSheet((EditorTreeItem) getParent(), transDbConnection, parentFolder);
  }

  /**
   * Changes name of this sheet
   */
  private void editSheet() {
    try {
      if (transDbConnection.isTransDBInEditMode()) { // no editing in edit mode
        TreeDialogs.openUnsavedChangesDialog("edit Sheet \"" + sheet.getTitle() + "\"");
      } else {
        // Only a true result, meaning the dialog changed the sheet, leads to persisting and
        // refreshing.
        boolean sheetChanged = TreeDialogs.openEditSheetDialog(sheet);
        if (sheetChanged) {
          // move to other folder, lock parent and sheet (update new parent, update current parent entity)
          transDbModel.setParentFolder(sheet, parentFolder, transDbConnection);
          // Edit info for this sheet in the open tabs is set with true, then the parent item is
          // refreshed and selected.
          editorTabs.setEditInfoContent(true, sheet);
          EditorTreeItem parentFolder = (EditorTreeItem) this.getParent();
          parentFolder.refresh();
          parentFolder.selectInTree();
        }
      }
    } catch (Exception e) {
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Edit sheet", sheet.getTitle(), e);
    }
  }


  @Override
  public void clearReferences() {
    // The base references are cleared first, then this item's own; the menu actions use these
    // fields afterwards.
    super.clearReferences();
    sheet = null;
    parentFolder = null;
    transDbConnection = null;
  }
}
