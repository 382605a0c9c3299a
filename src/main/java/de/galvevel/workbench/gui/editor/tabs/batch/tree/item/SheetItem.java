/*
 * Shows one transformation sheet as a tree node whose children, one ActionItem per action of the
 * sheet, are created only when doLoad runs, and which can build its parent folder node on demand.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.tree.item;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.BatchElementsTreeHolder;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import java.util.List;

/**
 * Represents a transformation sheet in the tree of transformations
 *
 */
public class SheetItem extends BatchTreeItem
{
	private final Sheet sheet;
	private FolderItem folderItem;
	private final BatchElementsTreeHolder treeHolder;

	private final TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);

	public SheetItem(final Sheet sheet, final BatchElementsTreeHolder treeHolder)
	{
		super(sheet, sheet.titleProperty(), IconService.getIconAsImageView(IconSize.PIX16, Icon.SHEET), true, treeHolder, true);
		this.sheet = sheet;
		this.treeHolder = treeHolder;
	}

	/**
	 * 1. The sheet contains actions -> load actions
	 */
	@Override
	public void doLoad() throws Exception
	{
		// Children are only built while the list is empty, so repeated loads do not add the
		// actions twice; TransDbModel is asked to set the sheet's actions before the list is read.
		if (this.getChildren().isEmpty())
		{
			this.transDbModel.loadAndSetActions(this.sheet);
			final List<Action> actions = this.sheet.getActions();
			for (final Action action : actions)
			{
				this.getChildren().add(new ActionItem(action, this.treeHolder));
			}
		}
	}

	@Override
	public BatchTreeItem getParentItem() throws Exception
	{
		final long folderId = this.sheet.getFolderId();
		// There is no id check here, unlike FolderItem: the first call always loads the folder by
		// the sheet's folder id and caches the new FolderItem, and later calls return that cached
		// node.
		if (this.folderItem == null)
		{
			final Folder folder = this.transDbModel.loadFolder(folderId, this.sheet.getDbConnection());
			this.folderItem = new FolderItem(folder, this.treeHolder);
		}
		return this.folderItem;
	}
}
