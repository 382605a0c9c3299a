package de.galvevel.workbench.gui.editor.tree.item;

/**
 * Opens a content pane for the selected tree item.
 */
public interface Openable {

	/**
	 * Opens a content pane for the selected tree item within the content area of the workbench.
	 */
	void open();
}
