/*
 * The root tree node of the transformation area for one connection, whose children are built from
 * the connection's root folder. load has TransDbModel fill that folder's content, then rebuilds
 * the children on the FX thread: FolderItem nodes for subfolders first, then SheetItem nodes for
 * sheets. refreshFolder always reloads, and the add actions start a load only while children are
 * not yet loaded. The two export items differ only in the boolean passed to
 * showExportFoldersDialog.
 */
package de.galvevel.workbench.gui.editor.tree.item.transformation;

import de.datasqill.entity.DsEntityType;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.export.folder.FolderScriptExport;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.FolderEntityFactory;
import de.galvevel.workbench.gui.editor.tree.item.EditorDragDropTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * Root for all folders and sheets
 */
public class TransformationRootItem extends EditorDragDropTreeItem {
  private static final Logger LOGGER = Logger.getLogger(TransformationRootItem.class.getName());

  private final TransDbModel transDbModel;
  private final Authorization auth;
  private final SheetFolderService sheetFolderService;
  private TransDbConnection transDbConnection;

  /**
   * Constructor
   * @param transDbConnection transdbConnection of this sheet root
   */
  public TransformationRootItem(TransDbConnection transDbConnection, EditorTreeItem parentItem) {
    // FolderItem and SheetItem are passed as the accepted drop types, so both can be dropped on
    // the root.
    super(FolderEntityFactory.createTransformations(transDbConnection), parentItem, Icon.TRANSFORMATION, true, false, Arrays.asList(FolderItem.class, SheetItem.class));
    transDbModel = BeanProvider.getBean(TransDbModel.class);
    auth = BeanProvider.getBean(Authorization.class);
    sheetFolderService = BeanProvider.getBean(SheetFolderService.class);
    this.transDbConnection = transDbConnection;
    Folder rootFolder = transDbConnection.getFolder();
    // Drops onto the root are applied to the connection's root folder, with this item as the tree
    // parent.
    setDragDroppedHandler(new DroppedSheetFolderHandler(rootFolder, this, transDbConnection));
    ContextMenu contextMenu = initContextMenu();
    addCopyPathMenuItem(contextMenu);
    // The search entry uses the folder entity type with the fixed id 1L.
    addSearchMenuItem(contextMenu, DsEntityType.FOLDER, 1L);
    setContextMenu(contextMenu);
  }

  private ContextMenu initContextMenu() {
    ContextMenu contextMenu = new ContextMenu();
    MenuItem addFolderItem = new MenuItem("New Folder", IconService.getIconAsImageView(IconSize.PIX16, Icon.FOLDER));
    MenuItem addSheetItem = new MenuItem("New Sheet", IconService.getIconAsImageView(IconSize.PIX16, Icon.SHEET));
    MenuItem refreshFolder = new MenuItem("Refresh", IconService.getIconAsImageView(IconSize.PIX16, Icon.NET_RECONNECT));
    MenuItem exportFolder = new MenuItem("Export Folders", IconService.getIconAsImageView(IconSize.PIX16, Icon.EXPORT_FOLDERS));
    MenuItem exportSheets = new MenuItem("Export Sheets", IconService.getIconAsImageView(IconSize.PIX16, Icon.EXPORT_SHEETS));

    addFolderItem.setOnAction((ActionEvent e) -> addFolder());
    addSheetItem.setOnAction((ActionEvent e) -> addSheet());
    refreshFolder.setOnAction((ActionEvent e) -> refreshFolder());
    exportFolder.setOnAction((ActionEvent e) -> handleExportFolders());
    exportSheets.setOnAction((ActionEvent e) -> handleExportSheets());

    // Add MenuItem to ContextMenu
    contextMenu.getItems().addAll(refreshFolder, new SeparatorMenuItem(), addFolderItem, addSheetItem, new SeparatorMenuItem(), exportFolder, exportSheets);

    // Only the two add items are checked against rights; refresh and both exports stay enabled for
    // everyone.
    auth.setDisable(addFolderItem, transDbConnection, Right.EDITOR_TRANSFORMATIONS_FOLDER_CREATE);
    auth.setDisable(addSheetItem, transDbConnection, Right.EDITOR_TRANSFORMATIONS_SHEET_CREATE);
    return contextMenu;
  }

  /**
   * Add a new folder to the existing tree
   */
  private void addFolder() {
    // When the children are not loaded yet, loading is started first, before the service adds the
    // new folder under this item.
    if (!isLoadedProperty().get()) {
      startLoading();
    }
    sheetFolderService.addFolder(this, transDbConnection, transDbConnection.getFolder());
  }

  /**
   * adds a new sheet to the root folder
   */
  private void addSheet() {
    // The same loading check as for folders, so the new sheet is added to a root whose children
    // are being loaded.
    if (!isLoadedProperty().get()) {
      startLoading();
    }
    sheetFolderService.addSheet(this, transDbConnection, transDbConnection.getFolder());
  }

  private void handleExportFolders() {
    FolderScriptExport folderScriptExport = BeanProvider.getBean(FolderScriptExport.class);
    try {
      // Passing false selects the folder-only export, which the log label distinguishes from the
      // sheet export below.
      folderScriptExport.showExportFoldersDialog(transDbConnection.getFolder(), false);
    } catch (DatasqillException e) {
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Export folders", e);
    }
  }

  private void handleExportSheets() {
    FolderScriptExport folderScriptExport = BeanProvider.getBean(FolderScriptExport.class);
    try {
      // Passing true includes sheets, matching the log label "Export folders with sheets".
      folderScriptExport.showExportFoldersDialog(transDbConnection.getFolder(), true);
    } catch (DatasqillException e) {
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Export folders with sheets", e);
    }
  }

  /**
   * Loads the folders and sheets of the root folder
   */
  @Override
  protected void load() throws Exception {
    try {
      // prepare children
      transDbModel.loadAndSetFolderContent(transDbConnection.getFolder());
      // create tree folder and sheet items, and put them into the UI, thread-safe
      runOnFxThreadAndWait(() -> {
        // Existing children are cleared first, so a refresh rebuilds the list instead of adding
        // duplicates.
        clearChildren();
        // iterate folders
        List<Folder> subFolders = transDbConnection.getFolder().getFolders();
        for (Folder subFolder : subFolders) {
          EditorTreeItem folderTreeItem = new FolderItem(subFolder, transDbConnection.getFolder(), this);
          getChildren().add(folderTreeItem);
        }
        // iterate sheets
        List<Sheet> sheets = transDbConnection.getFolder().getSheets();
        for (Sheet sheet : sheets) {
          EditorTreeItem sheetTreeItem = new SheetItem(sheet, transDbConnection.getFolder(), this);
          getChildren().add(sheetTreeItem);
        }
      });

    } catch (Exception e) {
      // The failure is shown with the connection's name and id, then rethrown so the loading
      // caller also sees it.
      LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load TransDB connection", (transDbConnection.getName() + " (" + transDbConnection.getId() + ")"), e);
      throw e;
    }
  }

  /**
   * refresh the sheets and folders in the Transformation folder
   */
  public void refreshFolder() {
    // Refresh always starts a new load, even when the children are already loaded.
    startLoading();
  }

  @Override
  public void clearReferences() {
    super.clearReferences();
    // After this call, the add, export and load actions can no longer reach the connection.
    transDbConnection = null;
  }
}
