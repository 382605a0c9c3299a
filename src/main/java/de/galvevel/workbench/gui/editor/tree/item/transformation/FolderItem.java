package de.galvevel.workbench.gui.editor.tree.item.transformation;

import de.datasqill.entity.DsEntityType;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.runelements.RunElement;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.export.folder.FolderScriptExport;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.exceptions.FolderIsNotEmptyException;
import de.galvevel.workbench.gui.editor.runelement.RunElementService;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * A TreeItem to represent a {@link Folder} instance.
 */
public class FolderItem extends EditorDragDropTreeItem {

	/**
	 * {@link Logger}
	 */
	private static final Logger LOGGER = Logger.getLogger(FolderItem.class.getName());

	/**
	 * {@link TransDbModel}
	 */
	private final TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);

	/**
	 * {@link Authorization}
	 */
	private final Authorization auth = BeanProvider.getBean(Authorization.class);

	/**
	 * {@link SheetFolderService}
	 */
	private final SheetFolderService sheetFolderService = BeanProvider.getBean(SheetFolderService.class);

	/**
	 * {@link RunElementService}
	 */
	private final RunElementService runElementService = BeanProvider.getBean(RunElementService.class);

	/**
	 * {@link Folder}
	 */
	private Folder folder;

	/**
	 * Parent {@link Folder} of {@link #folder}.
	 */
	private Folder parentFolder;

	/**
	 * {@link TransDbConnection}
	 */
	private TransDbConnection transDbConnection;

	/**
	 * Constructor.
	 * 
	 * @param folder
	 *            {@link Folder}
	 * @param parentFolder
	 *            {@link Folder}
	 * @param parentItem
	 *            {@link EditorTreeItem}
	 */
	public FolderItem(final Folder folder, final Folder parentFolder, final EditorTreeItem parentItem) {
		// Only SheetItem and FolderItem instances are passed as acceptable child item types.
		super(folder, parentItem, Icon.FOLDER, true, Arrays.asList(new Class[] { SheetItem.class, FolderItem.class }));

		// - remember folder
		this.folder = folder;

		// - configure context menu
		if (folder.getDbConnection() instanceof final TransDbConnection transDb) {
			this.transDbConnection = transDb;
			ContextMenu contextMenu = initContextMenu();
			setContextMenu(contextMenu);
			// These two entries are added after initContextMenu, so they appear below the Delete
			// entry.
			addCopyPathMenuItem(contextMenu);
			addSearchMenuItem(contextMenu, DsEntityType.FOLDER, null);
		}

		// - configure folder relationship
		this.parentFolder = parentFolder;

		// - configure drag and drop
		setDragDroppedHandler(new DroppedSheetFolderHandler(folder, this, transDbConnection));
	}

	/**
	 * Build ContextMenu for {@link FolderItem}
	 * 
	 * @return the context menu
	 */
	private ContextMenu initContextMenu() {
		ContextMenu contextMenu = new ContextMenu();

		MenuItem addSheet = new MenuItem("New Sheet", IconService.getIconAsImageView(IconSize.PIX16, Icon.SHEET));
		MenuItem addFolder = new MenuItem("New Folder", IconService.getIconAsImageView(IconSize.PIX16, Icon.FOLDER));
		MenuItem editFolder = new MenuItem("Rename/Sort by", IconService.getIconAsImageView(IconSize.PIX16, Icon.EDIT));
		MenuItem deleteEmptyFolder = new MenuItem("Delete", IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
		MenuItem refreshFolder = new MenuItem("Refresh", IconService.getIconAsImageView(IconSize.PIX16, Icon.NET_RECONNECT));
		MenuItem runAsBatch = new MenuItem("Run", IconService.getIconAsImageView(IconSize.PIX16, Icon.RUN));
		MenuItem exportFolder = new MenuItem("Export Folders", IconService.getIconAsImageView(IconSize.PIX16, Icon.EXPORT_FOLDERS));
		MenuItem exportSheets = new MenuItem("Export Sheets", IconService.getIconAsImageView(IconSize.PIX16, Icon.EXPORT_SHEETS));

		addSheet.setOnAction(e -> addSheet());
		addFolder.setOnAction(e -> addFolder());
		editFolder.setOnAction(e -> editFolder());
		deleteEmptyFolder.setOnAction(e -> deleteEmptyFolder());
		refreshFolder.setOnAction(e -> refresh());
		runAsBatch.setOnAction(e -> runAsBatch());
		exportFolder.setOnAction(e -> handleExportFolders());
		exportSheets.setOnAction(e -> handleExportSheets());

		contextMenu.getItems().addAll(refreshFolder,
				new SeparatorMenuItem(),
				addFolder,
				addSheet,
				new SeparatorMenuItem(),
				runAsBatch,
				editFolder,
				new SeparatorMenuItem(),
				exportFolder,
				exportSheets, // TODO: should check if folder contains at least 1 sheet
				new SeparatorMenuItem(),
				new SeparatorMenuItem(),
				deleteEmptyFolder);

		auth.setDisable(addSheet, this.transDbConnection, Right.EDITOR_TRANSFORMATIONS_SHEET_CREATE);
		auth.setDisable(addFolder, this.transDbConnection, Right.EDITOR_TRANSFORMATIONS_FOLDER_CREATE);
		auth.setDisable(editFolder, this.transDbConnection, Right.EDITOR_TRANSFORMATIONS_FOLDER_UPDATE);
		auth.setDisable(runAsBatch, this.transDbConnection, Right.EDITOR_TRANSFORMATIONS_FOLDER_EXECUTE);
		// Delete is re-evaluated each time the menu opens because emptiness changes. isFolderEmpty
		// may block the FX thread while it loads the content. The rights set above are applied
		// only once, when the menu is built.
		contextMenu.setOnShowing(e -> deleteEmptyFolder.setDisable(!isFolderEmpty() || !auth.isAuthorized(transDbConnection, Right.EDITOR_TRANSFORMATIONS_FOLDER_DELETE)));
		return contextMenu;
	}

	/**
	 * Run {@link Sheet}s in folder.
	 */
	private void runAsBatch() {
		// The whole folder is run as one element, identified by its primary key id and title.
		runElementService.openDialogAndExecuteRunAndOpenTab((TransDbConnection) folder.getDbConnection(),
				Collections.singletonList(new RunElement("F", folder.getMappedPK().getId(), folder.getTitle())));
	}

	/**
	 * Delete this folder without notice.<br>
	 * Works only, if folder is empty.
	 */
	private void deleteEmptyFolder() {
		try {
			// In edit mode, only a dialog is shown and nothing is deleted.
			if (transDbConnection.isTransDBInEditMode()) {
				TreeDialogs.openUnsavedChangesDialog("delete Folder \"" + folder.getTitle() + "\"");
			} else {
				// wait for the folder content to be loaded
				try {
					// Blocks until loading is done, so the emptiness check in deleteEmptyFolder
					// sees the current content. A load failure is wrapped and then reported by the
					// generic catch below, with the folder id.
					startLoading().get();
				} catch (InterruptedException | ExecutionException e) {
					throw new RuntimeException(e);
				}

				// delete folder
				transDbModel.deleteEmptyFolder(folder, parentFolder);

				// - refresh Editor tree
				((EditorTreeItem) getParent()).refresh();
			}
		} catch (FolderIsNotEmptyException notEmptyEx) {
			// A non-empty folder is reported by title; every other failure is reported by id.
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete folder", folder.getTitle(), notEmptyEx);
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete folder", "#" + folder.getMappedPK().getId(), e);
		}

	}

	/**
	 * Checks if the folder is empty, loading its content first if it is not
	 * loaded yet.
	 * 
	 * @return <code>true</code> if the folder contains neither sheets nor
	 *         subfolders
	 */
	private boolean isFolderEmpty() {
		// if not loaded, try loading
		if (isLoadedProperty().not().get()) {
			try {
				startLoading().get();
			} catch (InterruptedException | ExecutionException e) {
				throw new RuntimeException(e);
			}
		}

		// A folder counts as empty only when it has zero sheets and zero subfolders.
		return (folder.getSheets().size() <= 0) && (folder.getFolders().size() <= 0);
	}

	/**
	 * Add a new folder
	 */
	private void addFolder() {
		if (!isLoadedProperty().get()) {
			// Loading is started but not awaited; the service refreshes this item after saving.
			startLoading(); // do not wait for its end
		}

		sheetFolderService.addFolder(this, transDbConnection, folder);
	}

	/**
	 * Add a new sheet
	 */
	private void addSheet() {
		if (!isLoadedProperty().get()) {
			startLoading(); // do not wait for its end
		}

		sheetFolderService.addSheet(this, transDbConnection, folder);
	}

	/**
	 * Open dialog to edit folder in order to rename or re-sequence it.
	 */
	private void editFolder() {
		try {
			if (transDbConnection.isTransDBInEditMode()) {
				TreeDialogs.openUnsavedChangesDialog("edit Folder \"" + folder.getTitle() + "\"");
			} else {
				TreeDialogs.openEditFolderDialog(folder, IconService.getIconAsImageView(IconSize.PIX32, Icon.FOLDER), "Folder Name");

				// - make changes persistent in database
				transDbModel.setParentFolder(folder, parentFolder, transDbConnection);

				// TODO improve - move entry in tree without refresh
				// - refresh Editor tree
				((EditorTreeItem) getParent()).refresh();
			}
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Edit folder", folder.getTitle(), e);
		}
	}

	/**
	 * Opens the dialog to export the folders of this folder.
	 */
	private void handleExportFolders() {
		FolderScriptExport folderScriptExport = BeanProvider.getBean(FolderScriptExport.class);
		try {
			folderScriptExport.showExportFoldersDialog(folder, false);
		} catch (DatasqillException e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Export folders", e);
		}
	}

	/**
	 * Opens the dialog to export the folders of this folder together with their
	 * sheets.
	 */
	private void handleExportSheets() {
		FolderScriptExport folderScriptExport = BeanProvider.getBean(FolderScriptExport.class);
		try {
			folderScriptExport.showExportFoldersDialog(folder, true);
		} catch (DatasqillException e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Export folders with sheets", e);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * The method executes {@link TransDbModel#loadAndSetFolderContent(Folder)} on
	 * the {@link Folder} instance {@link #folder}. It clears all child
	 * tree items and adds new {@link FolderItem}s and
	 * {@link SheetItem}s.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void load() throws Exception {
		// - load content of folder
		try {
			// The error is shown and then rethrown, so the loading task fails instead of leaving a
			// half-built tree.
			transDbModel.loadAndSetFolderContent(folder);
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load folder", "#" + folder.getMappedPK().getId(), e);
			throw e;
		}

		// manipulation of UI must be done in FX thread
		runOnFxThreadAndWait(() -> {
			// - clear children
			clearChildren();

			// - add folder tree items
			List<Folder> subFolders = folder.getFolders();
			for (Folder subFolder : subFolders) {
				// Each child gets this folder as its parent; children use it later to delete,
				// rename or re-save themselves.
				EditorTreeItem folderTreeItem = new FolderItem(subFolder, folder, this);
				getChildren().add(folderTreeItem);
			}

			// - add sheet tree items
			List<Sheet> sheets = folder.getSheets();
			for (Sheet sheet : sheets) {
				EditorTreeItem sheetTreeItem = new SheetItem(sheet, folder, this);
				getChildren().add(sheetTreeItem);
			}
		});
	}

	@Override
	public void clearReferences() {
		super.clearReferences();
		// After this call the item holds no folder or connection, and its menu actions must not
		// run.
		this.folder = null;
		this.parentFolder = null;
		this.transDbConnection = null;
	}
}
