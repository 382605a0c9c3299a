/*
 * Shows one transformation folder as a lazily filled node of the batch elements tree. Expanding
 * the node calls load(), whose doLoad asks the shared TransDbModel to fill the folder and then
 * adds a FolderItem for each sub-folder followed by a SheetItem for each sheet, so sub-folders
 * come first among the children. getParentItem walks upward by loading the parent folder from the
 * database and caching the node it builds.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.tree.item;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.BatchElementsTreeHolder;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.List;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;

/**
 * Represents a transformation folder in the tree of transformations
 *
 */

public class FolderItem extends BatchTreeItem
{
	private static final Logger LOGGER = Logger.getLogger(FolderItem.class.getName());

	private final Folder folder;

	private final BatchElementsTreeHolder treeHolder;
	private final TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);

	private FolderItem parentItem;

	public FolderItem(final Folder folder, final BatchElementsTreeHolder treeHolder)
	{
		super(folder, folder.titleProperty(), IconService.getIconAsImageView(IconSize.PIX16, Icon.FOLDER), true, treeHolder, true);
		this.folder = folder;
		this.treeHolder = treeHolder;

		// Only expansion (newValue true) triggers loading, and collapsing does nothing. A failure
		// is logged and shown in a dialog that carries the folder title, and the node keeps
		// whatever children were added before the error.
		this.expandedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) ->
		{
			if (newValue)
			{
				try
				{
					this.load();
				}
				catch (final Exception e)
				{
					LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Expand batch folder", folder.getTitle(), e);
				}
			}
		});
	}

	/**
	 * 1. The folder contains other folders -> load sub-folders
	 * 2. The folder contains sheets -> load sheets
	 */
	@Override
	public void doLoad() throws Exception
	{
		// The empty check makes loading happen once: a later expansion finds the children from the
		// first load and adds nothing, so no node is duplicated.
		if (this.getChildren().isEmpty())
		{
			this.transDbModel.loadAndSetFolderContent(this.folder);
			this.loadSubFolders(this.folder);
			this.loadSheets(this.folder);
		}
	}

	private void loadSheets(Folder folder)
	{
		final List<Sheet> sheets = folder.getSheets();
		if (sheets != null)
		{
			for (final Sheet sheet : sheets)
			{
				this.getChildren().add(new SheetItem(sheet, this.treeHolder));
			}
		}
	}

	private void loadSubFolders(final Folder folder)
	{
		final List<Folder> subFolders = folder.getFolders();
		if (subFolders != null)
		{
			for (final Folder subFolder : subFolders)
			{
				this.getChildren().add(new FolderItem(subFolder, this.treeHolder));
			}
		}
	}

	@Override
	public BatchTreeItem getParentItem() throws Exception
	{
		final long folderId = this.folder.getParentId();
		// While nothing is cached, a negative parent id returns null; otherwise the first call
		// loads the parent folder over this folder's connection and caches a new FolderItem, not
		// the node already shown in the tree.
		if (folderId >= 0 && this.parentItem == null)
		{
			final Folder parentFolder = this.transDbModel.loadFolder(folderId, this.folder.getDbConnection());
			this.parentItem = new FolderItem(parentFolder, this.treeHolder);
		}
		return this.parentItem;
	}
}
