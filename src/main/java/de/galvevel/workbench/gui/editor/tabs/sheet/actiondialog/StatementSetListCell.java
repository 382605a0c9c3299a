/*
 * Renders a statement set entry by its name with its description as tooltip. The entry whose name
 * equals the default statement is shown in bold.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog;

import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.editor.tabs.transdbsettings.connections.StatementSetItem;

import javafx.scene.control.ListCell;

public class StatementSetListCell extends ListCell<StatementSetItem> {

	private String defaultStatement;

	public void setDefaultStatement(String defaultStatement) {
		this.defaultStatement = defaultStatement;
	}

	@Override
	protected void updateItem(final StatementSetItem item, final boolean empty) {
		super.updateItem(item, empty);

		// Empty or null cells clear text and tooltip, so reused cells do not keep an earlier
		// item's content.
		if (!empty && item != null) {
			String lableText = item.getStatementSetName().getValue();
			final String description = item.getDescription();
			setTooltip(new BeautyToolTip(description));
			// Reads getValue on the name, so an item is expected to have a name value.
			if (lableText.equals(defaultStatement)) {
				setStyle("-fx-font-weight: bold");
			} else {
				setStyle("-fx-font-weight: normal");
			}
			setText(lableText);
		} else {
			setText(null);
			setTooltip(null);
		}
	}
}
