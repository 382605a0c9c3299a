/*
 * Combo box for choosing a trigger's statement set. It is attached to one table row at a time, and
 * its value is bound both ways to that row's trigger.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog;

import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger.DatasqillTrigger;
import de.galvevel.workbench.gui.editor.tabs.transdbsettings.connections.StatementSetItem;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableRow;

public class TriggerComboBox extends ComboBox<StatementSetItem> {

	private ObjectProperty<StatementSetItem> boundTriggerValue;
	private String defaultStatement;

	public TriggerComboBox(final ObservableList<StatementSetItem> statementItems) {
		super(statementItems);
		// The cell factory reads defaultStatement when each cell is created, so only cells created
		// after bindRow pick up the row's default.
		setCellFactory(ignored -> {
			StatementSetListCell statementSetListCell = new StatementSetListCell();
			statementSetListCell.setDefaultStatement(defaultStatement);
			return statementSetListCell;
		});
	}

	/**
	 * Always unbinds the previous row first, so the value is never tied to two triggers. A null
	 * row or an empty row leaves the box unbound.
	 */
	public void bindRow(final TableRow<DatasqillTrigger> tableRow) {
		unbindRow();

		if (tableRow != null && tableRow.getItem() != null) {
			DatasqillTrigger trigger = tableRow.getItem();
			defaultStatement = trigger.getDefaultStatement();
			boundTriggerValue = trigger.getStatementSetItemObject();
			valueProperty().bindBidirectional(boundTriggerValue);
		}
	}

	/**
	 * Safe to call repeatedly, because the reference is cleared after unbinding.
	 */
	public void unbindRow() {
		if (boundTriggerValue != null) {
			valueProperty().unbindBidirectional(boundTriggerValue);
			boundTriggerValue = null;
		}
	}
}
