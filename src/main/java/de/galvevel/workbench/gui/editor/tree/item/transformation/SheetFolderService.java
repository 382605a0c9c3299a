package de.galvevel.workbench.gui.editor.tree.item.transformation;

import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.logging.Logger;

import org.springframework.stereotype.Component;

/**
 * Service to implement logic for adding folders and sheets and cloning sheets
 * within the editor tree.
 */
@Component
public class SheetFolderService {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(SheetFolderService.class.getName());

	/**
	 * Model to handle changes in current {@link TransDbConnection}
	 */
	@Inject
	TransDbModel transDbModel;

	/**
	 * Opens dialog for the user to add a new {@link Sheet} to the {@link Folder}.
	 * 
	 * @param parentItemOfNewSheet
	 *            {@link EditorTreeItem}
	 * @param transDb
	 *            {@link TransDbConnection}
	 * @param folder
	 *            {@link Folder}
	 * @return {@link Sheet}
	 */
	public Sheet addSheet(EditorTreeItem parentItemOfNewSheet, TransDbConnection transDb, Folder folder) {
		// open a dialog and add a sheet to this folder
		Sheet sheet = null;
		// In edit mode, no dialog opens and null is returned.
		if (transDb.isTransDBInEditMode()) {
			TreeDialogs.openUnsavedChangesDialog("add Sheet");
		} else {
			// The dialog opens with an empty default name.
			sheet = TreeDialogs.openAddSheetDialog(transDb, "");
			addSheet(parentItemOfNewSheet, sheet, transDb, folder, true);
		}
		return sheet;
	}

	/**
	 * Opens dialog for the user to clone a {@link Sheet} into the {@link Folder}.
	 * 
	 * @param sheetName      {@link String}
	 * @param parentItemOfNewSheet
	 *            {@link EditorTreeItem}
	 * @param transDb        {@link TransDbConnection}
	 * @param folder         {@link Folder}
	 * @return {@link Sheet}
	 */
	public Sheet cloneSheet(String sheetName, EditorTreeItem parentItemOfNewSheet, TransDbConnection transDb, Folder folder) {
		// open a dialog and add the cloned sheet to this folder
		Sheet sheet = null;
		if (transDb.isTransDBInEditMode()) {
			TreeDialogs.openUnsavedChangesDialog("Clone Sheet");
		} else {
			// For example, sheetName "Orders" gives the title "Clone Sheet 'Orders'." and the
			// default name "Orders - COPY".
			sheet = TreeDialogs.openCreateSheetDialog("Clone Sheet '%s'.".formatted(sheetName), "%s - COPY".formatted(sheetName), transDb, Icon.SHEET_CLONE);
			// Unlike addSheet, the tree is not refreshed or selected here.
			addSheet(parentItemOfNewSheet, sheet, transDb, folder, false);
		}
		return sheet;
	}

	/**
	 * Opens dialog for the user to add a new {@link Folder} to the existing
	 * {@link Folder}.
	 * 
	 * @param parentItemOfNewFolder
	 *            {@link EditorTreeItem}
	 * @param transDbConnection
	 *            {@link TransDbConnection}
	 * @param parentFolder
	 *            {@link Folder}
	 */
	public void addFolder(EditorTreeItem parentItemOfNewFolder, TransDbConnection transDbConnection, Folder parentFolder) {
		try {
			if (transDbConnection.isTransDBInEditMode()) {
				TreeDialogs.openUnsavedChangesDialog("add Folder");
			} else {
				// - open a dialog and add a folder to this folder
				Folder newFolder = TreeDialogs.openAddFolderDialog(transDbConnection);

				// - make changes persistent in database
				if (newFolder != null) {
					// assign folder to parent
					transDbModel.setParentFolder(newFolder, parentFolder, transDbConnection);

					// - refresh the parent item
					parentItemOfNewFolder.refresh();
					// Selection happens after the refresh, so it applies to the rebuilt parent
					// item.
					parentItemOfNewFolder.selectInTree();
				}
			}
		} catch (Exception e) {
			// Failures are logged and shown with the parent folder id but not rethrown.
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Add subfolder", "#" + parentFolder.getMappedPK().getId(), e);
		}
	}

	/**
	 * Adds the selected {@link Sheet} to this {@link Folder}.
	 * 
	 * @param parentItemOfNewSheet
	 *            {@link EditorTreeItem}
	 * @param sheet
	 *            {@link Sheet}
	 * @param transDb
	 *            {@link TransDbConnection}
	 * @param folder
	 *            {@link Folder}
	 * @param refreshParent
	 *            whether the parent item is refreshed and selected afterwards
	 */
	private void addSheet(EditorTreeItem parentItemOfNewSheet, Sheet sheet, TransDbConnection transDb, Folder folder, boolean refreshParent) {
		try {
			// A null sheet is skipped without any message.
			if (sheet != null) {
				// assign sheet to folder
				transDbModel.setParentFolder(sheet, folder, transDb);

				// TODO improve - move entry in tree without refresh
				// refresh the parent item
				if (refreshParent) {
					parentItemOfNewSheet.refresh();
					parentItemOfNewSheet.selectInTree();
				}
			}
		} catch (Exception e) {
			// Save failures are shown but not rethrown, so the public callers still return the
			// sheet even if it was not assigned to the folder.
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Add sheet", "#" + folder.getMappedPK().getId(), e);
		}
	}

}
