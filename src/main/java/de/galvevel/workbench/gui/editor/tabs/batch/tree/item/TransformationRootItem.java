/*
 * Top tree node for one TransDbConnection, labelled "Transformations [name]". On its first load it
 * asks TransDbModel to load the connection and the content of its root folder, then adds a
 * FolderItem for each sub-folder followed by a SheetItem for each sheet of that root folder;
 * deeper levels are filled later by those items when they are expanded.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.tree.item;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.BatchElementsTreeHolder;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import java.util.List;

/**
 * Represents the transformations of a TransDbConnection In the tree of batch-elements
 *
 */
public class TransformationRootItem extends BatchTreeItem
{
	private final TransDbConnection transDbConnection;
	private final BatchElementsTreeHolder batchElementsTreeHolder;

	private final TransDbModel transDbModel;

	public TransformationRootItem(final TransDbConnection transDbConnection, final BatchElementsTreeHolder batchElementsTreeHolder)
	{
		super(transDbConnection, "Transformations [" + transDbConnection.getName() + "]",
				IconService.getIconAsImageView(IconSize.PIX16, Icon.TRANSFORMATION), true, batchElementsTreeHolder, false);
		this.transDbConnection = transDbConnection;
		this.transDbModel = BeanProvider.getBean(TransDbModel.class);
		this.batchElementsTreeHolder = batchElementsTreeHolder;
	}

	/**
	 * 1. The table contains folders -> load folders
	 * 2. The table contains sheets -> load sheets
	 */
	@Override
	public void doLoad() throws Exception
	{
		// The empty check keeps a repeated load from adding the same folders and sheets again.
		if (this.getChildren().isEmpty())
		{
			// table content
			this.transDbModel.loadConnection(this.transDbConnection);
			// The root folder is taken from the connection only after loadConnection has run, and
			// its content is loaded before its folder and sheet lists are read.
			final Folder rootFolder = this.transDbConnection.getFolder();
			this.transDbModel.loadAndSetFolderContent(rootFolder);

			// folders
			final List<Folder> subFolders = this.transDbConnection.getFolder().getFolders();
			// Sub-folders are added before sheets, so folders appear above sheets in the tree.
			for (final Folder subFolder : subFolders)
			{
				final BatchTreeItem folderTreeItem = new FolderItem(subFolder, this.batchElementsTreeHolder);
				this.getChildren().add(folderTreeItem);
			}

			// sheets
			final List<Sheet> sheets = rootFolder.getSheets();
			for (final Sheet sheet : sheets)
			{
				final BatchTreeItem sheetItem = new SheetItem(sheet, this.batchElementsTreeHolder);
				this.getChildren().add(sheetItem);
			}
		}
	}
}
