/*
 * Shows the batch overview as a leaf tree node. A primary double-click or open() opens the
 * overview tab for the inherited connection. Unlike BatchItem, opening checks no rights, and the
 * context menu offers only Copy Path.
 */
package de.galvevel.workbench.gui.editor.tree.item.batch;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchOverview;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.Openable;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.util.UserInputUtil;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

/**
 * Special tree item for the batch overview.
 */
public class BatchOverviewItem extends EditorTreeItem implements Openable {

	private final EditorTabs editorTabs;

	private BatchOverview batchOverview;

	public BatchOverviewItem(BatchOverview pBatchOverview, EditorTreeItem pParentItem) {
		// This node shares its icon with activated batches.
		super(pBatchOverview, Icon.BATCH_ACTIVATED, false, pParentItem);
		this.batchOverview = pBatchOverview;
		this.editorTabs = BeanProvider.getBean(EditorTabs.class);

		// copy path
		final ContextMenu contextMenu = new ContextMenu();
		// Copy Path is the only entry in this menu.
		super.addCopyPathMenuItem(contextMenu);
		this.setContextMenu(contextMenu);
	}

	@Override
	public void clearReferences() {
		super.clearReferences();
		// The overview reference is dropped after the super call; open() must not run afterwards.
		this.batchOverview = null;
	}

	@Override
	public void updateTreeCell(TextFieldTreeCell<TreeElementEntity> treeCell, Text text) {
		super.updateTreeCell(treeCell, text);
		// Set mouse listener to handle double clicks on tree item.
		treeCell.setOnMouseClicked((MouseEvent event) -> {
			if (UserInputUtil.isPrimaryDoubleClick(event)) {
				// The handler is set again on every cell update, because cells are reused.
				this.open();
			}
		});

	}

	@Override
	public void open() {
		// transDbConnection is not set in this class; its value comes from the superclass.
		this.editorTabs.addBatchOverviewTab(this.transDbConnection, this.batchOverview);
	}
}
