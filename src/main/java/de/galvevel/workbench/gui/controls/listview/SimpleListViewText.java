package de.galvevel.workbench.gui.controls.listview;

/**
 * Supplies the row text and the tooltip for entries shown in a list view.
 */
public interface SimpleListViewText
{
	/**
	 * ListView text for the entry
	 */
	String getListViewText();

	/**
	 * Tooltip text for the entry
	 */
	String getListViewToolTipText();

}
