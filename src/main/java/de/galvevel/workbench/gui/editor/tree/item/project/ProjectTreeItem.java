/*
 * Shows one project in the editor tree and opens it in an editor tab. The Open Project context
 * menu entry, a primary double-click on the item's cell and Openable.open all end in openProject,
 * which hands the entity to the EditorTabs bean fetched once in the constructor. The constructor
 * builds this item's own menu first, then appends the copy-path and search entries to it.
 */
package de.galvevel.workbench.gui.editor.tree.item.project;

import de.datasqill.entity.DsEntityType;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.Openable;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.util.UserInputUtil;

import java.util.logging.Logger;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;

/**
 * Project TreeItem representing a single DsProject in the backend
 */
public class ProjectTreeItem extends EditorTreeItem implements Openable {

	private final static Logger LOGGER = Logger.getLogger( ProjectTreeItem.class.getName());
	private final ProjectEntity projectEntity;
	private final EditorTabs editorTabs;
	
	/**
	 * Creates a tree item for the given project entity.
	 *
	 * @param projectEntity the project entity displayed by this item
	 * @param projectsRootItem the parent root item
	 */
	public ProjectTreeItem( ProjectEntity projectEntity, ProjectsRootItem projectsRootItem) {
		super( projectEntity, Icon.PROJECT, false, projectsRootItem);
		this.projectEntity = projectEntity;
		// The tab service is looked up once here and reused for every open request from this item.
		this.editorTabs = BeanProvider.getBean( EditorTabs.class);

		ContextMenu contextMenu = createContextMenu();
		// The menu must be set before the two add calls below, which append their entries after
		// Open Project.
		setContextMenu( contextMenu);
		addCopyPathMenuItem( contextMenu);
		// Search is scoped to the project-folder entity type and this project's id, which is -1 if
		// the entity had no id.
		addSearchMenuItem( contextMenu, DsEntityType.PROJECT_FOLDER, projectEntity.getId());
	}

	private ContextMenu createContextMenu() {
		ContextMenu contextMenu = new ContextMenu();

		ImageView iconAsImageView = IconService.getIconAsImageView( IconSize.PIX16, Icon.PROJECT);

		MenuItem openProject = new MenuItem( "Open Project", iconAsImageView);
		openProject.setOnAction( event -> openProject());

		contextMenu.getItems().addAll( openProject);

		return contextMenu;
	}

	private void openProject() {
		LOGGER.info( "open project");
		// The callback ignores the created tab; the only effect is the tab being added.
		editorTabs.addProjectTab( projectEntity, tab -> { });
	}

	/**
	 * Configures the cell after update to support double-click open behavior.
	 */
	@Override
	public void updateTreeCell( TextFieldTreeCell<TreeElementEntity> treeCell, Text text) {
		// The base cell setup runs first, then the click handler is set on the cell.
		super.updateTreeCell( treeCell, text);

		// setOnMouseClicked replaces any earlier handler on this cell, so a cell shows the
		// double-click behaviour of the item it was last updated for.
		treeCell.setOnMouseClicked( event -> {
			if( UserInputUtil.isPrimaryDoubleClick( event)) {
				open();
			}
		});
	}

	@Override
	public void open() {
		openProject();
	}

}
