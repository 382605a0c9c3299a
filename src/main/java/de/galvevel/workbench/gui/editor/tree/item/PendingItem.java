package de.galvevel.workbench.gui.editor.tree.item;

import de.galvevel.workbench.gui.img.Icon;

/**
 * Used as a placeholder for any unloaded item as long at it gets loaded.
 */
public class PendingItem extends EditorTreeItem {

	/*========================================================================================
	 * Constants and Enums
	 *========================================================================================*/

	private static final String ITEM_TITLE = "Pending..."; // Default title for a pending item.

	/*========================================================================================
	 * Constructors
	 *========================================================================================*/

	/**
	 * Constructor with parent item.
	 *
	 * @param parentItem parent item of the pending item
	 */
	public PendingItem(final EditorTreeItem parentItem) {
		// Passing false for expandable is required: an expandable placeholder would add its own
		// placeholder in the constructor, and each of those would add another, without end.
		super(ITEM_TITLE, Icon.LOAD, false, parentItem);
	}
}
