package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog;

import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger.DatasqillTrigger;
import de.galvevel.workbench.gui.editor.tabs.transdbsettings.connections.StatementSetItem;

import java.lang.ref.WeakReference;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

/**
 * The cell rendered in the statement set column of the trigger table. It embeds its own
 * {@link TriggerComboBox}, which uses the statement set item list shared among the cells of the
 * whole column and is bound to the row of this particular cell.
 * <p>
 * The cell mirrors the editable state of the statement set column into its own
 * {@code editableProperty}. The {@link TriggerComboBox} is disabled as soon as its hosting cell
 * is not editable.
 * <p>
 * The column's editable property is watched through a {@link javafx.beans.WeakInvalidationListener}
 * held as a field, which copies the column's editable state into the local
 * {@code editableProperty}. The listener only holds a weak reference to the cell and removes
 * itself once the cell has been collected.
 */
public class TriggerTableCell extends TableCell<DatasqillTrigger, String> {
	/** The statement set item list used by the underlying combo box. */
	private final ObservableList<StatementSetItem> sharedItems;

	/**
	 * This field holds the only strong reference to the listener. Without it the weak wrapper
	 * below would lose its target at once and the column state would stop reaching the cell.
	 */
	private final ColumnEditableListener columnEditableListener = new ColumnEditableListener(
			this);
	private final WeakInvalidationListener weakColumnEditableListener = new WeakInvalidationListener(
			columnEditableListener);
	private BooleanProperty watchedColumnEditable;

	/**
	 * Creates the cell with the statement set list set passed in.
	 *
	 * @param sharedItems the table-wide statement set items.
	 */
	public TriggerTableCell(ObservableList<StatementSetItem> sharedItems) {
		this.sharedItems = sharedItems;
	}

	private TriggerComboBox comboBox;

	void watchColumnEditable(TableColumn<DatasqillTrigger, String> column) {
		// Only the first column is watched. Later calls are ignored, so the listener is never
		// added twice and a different column is never picked up.
		if (watchedColumnEditable != null) {
			return;
		}
		watchedColumnEditable = column.editableProperty();
		watchedColumnEditable.addListener(weakColumnEditableListener);
		// The invalidation listener fires only on later changes, so the current state is copied
		// here once.
		setEditable(column.isEditable());
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (!empty && item != null) {
			// The combo box is created once per cell and reused. It is disabled whenever the cell
			// is not editable.
			if (comboBox == null) {
				comboBox = new TriggerComboBox(sharedItems);
				comboBox.disableProperty().bind(editableProperty().not());
			}
			// The same cell can be reused for another row, so the combo box is bound again on
			// every non-empty update.
			comboBox.bindRow(getTableRow());
			setText(null);
			setGraphic(comboBox);
		} else {
			// An empty or null item unbinds the row, so the combo box does not keep hold of the
			// previous row.
			if (comboBox != null) {
				comboBox.unbindRow();
			}
			setText(null);
			setGraphic(null);
		}
	}

	/**
	 * Detaches every reference between this cell and the table it lives in: the column listener,
	 * the combo box bindings and the cell's column, row and table.
	 */
	void release() {
		if (watchedColumnEditable != null) {
			watchedColumnEditable.removeListener(weakColumnEditableListener);
			watchedColumnEditable = null;
		}
		if (comboBox != null) {
			comboBox.disableProperty().unbind();
			comboBox.unbindRow();
			comboBox.setCellFactory(null);
			comboBox = null;
		}
		setGraphic(null);
		if (editableProperty().isBound()) {
			editableProperty().unbind();
		}
		updateTableColumn(null);
		updateTableRow(null);
		updateTableView(null);
	}

	private static final class ColumnEditableListener implements InvalidationListener {
		private final WeakReference<TriggerTableCell> cellRef;

		private ColumnEditableListener(TriggerTableCell cell) {
			this.cellRef = new WeakReference<>(cell);
		}

		@Override
		public void invalidated(Observable observable) {
			TriggerTableCell cell = cellRef.get();
			// The cell has been collected, so the listener removes itself from the column property
			// instead of staying registered.
			if (cell == null) {
				if (observable instanceof BooleanProperty) {
					((BooleanProperty) observable).removeListener(this);
				}
				return;
			}
			// Only BooleanProperty sources are applied; any other observable is ignored.
			if (observable instanceof BooleanProperty) {
				cell.setEditable(((BooleanProperty) observable).get());
			}
		}
	}
}
