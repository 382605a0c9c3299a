package de.galvevel.workbench.gui.editor.tree.item.project;

import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;

/** Special TreeItem to ask user to add project to project root */
public class ProjectPlaceholderItem extends EditorTreeItem {

	private static final String ITEM_TITLE = "No projects found. Click 'New Project' to create one.";

	/**
	 * Creates a placeholder item with the given parent.
	 *
	 * @param parentItem parent node for the placeholder
	 */
	public ProjectPlaceholderItem( EditorTreeItem parentItem) {
		// The only child of the projects root when the project list is empty or null, or when
		// loading failed.
		super( ITEM_TITLE, Icon.HELP, false, parentItem);
	}

}
