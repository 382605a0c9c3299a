package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog;

import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.DirtyListener;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger.ActionTriggerTableService;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger.DatasqillTrigger;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.tabs.transdbsettings.connections.StatementSetItem;
import de.galvevel.workbench.log.LogUtilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

/**
 * Controller for the trigger table within the action dialog. This holds the table of all triggers
 * belonging to the currently opened Action and provides this information to the
 * {@link ActionCTL}.
 */
public class TriggerTableController {
	/** Logger instance. */
	private static final Logger LOGGER = Logger.getLogger(TriggerTableController.class.getName());
	/** table for all triggers that can be used in actions. */
	@FXML
	private TableView<DatasqillTrigger> triggerTable;
	/** Column for all triggers that can be used in actions. */
	@FXML
	private TableColumn<DatasqillTrigger, String> triggerCol;
	/** Column for all statement sets that can be used by triggers. */
	@FXML
	private TableColumn<DatasqillTrigger, String> statementCol;
	private ActionTriggerTableService triggerService;

	private BooleanProperty editableProperty = new SimpleBooleanProperty();
	private ActionCTL actionCTL;
	private final List<DirtyListener> triggerListeners = new ArrayList<>();
	/**
	 * Weak references keep this list from holding cells alive after the table has discarded them.
	 */
	private final List<WeakReference<TriggerTableCell>> createdCells = new ArrayList<>();

	/**
	 * Wires the injected dependencies.
	 *
	 * @param triggerService service used to load and persist triggers.
	 */
	void wire(ActionTriggerTableService triggerService) {
		this.triggerService = triggerService;
	}

	/**
	 * Initializes the controller with the action controller the trigger table is bound to.
	 *
	 * @param actionCTL the controller of the opened action.
	 * @throws DatasqillException on errors while loading the available statement sets.
	 */
	public void initialize(ActionCTL actionCTL) throws DatasqillException {
		// A null controller or action returns early without setting actionCTL or any factory, so
		// the table stays unconfigured.
		if (actionCTL == null || actionCTL.getAction() == null) {
			return;
		}
		this.actionCTL = actionCTL;
		Action currentAction = actionCTL.getAction();
		DbConnection dbConnection = currentAction.getDbConnection();
		List<StatementSetItem> statementSetItems;
		try {
			statementSetItems = triggerService.fetchAvailableStatementSetItems(dbConnection);
		} catch (Exception e) {
			throw new DatasqillException(DatasqillErrorID.ERR_GUI_TRIGGER_TABLE, "gui",
					"Load statement sets", "TriggerTableController.initialize", e);
		}
		triggerCol.setCellFactory(TextFieldTableCell.forTableColumn());
		triggerCol.setCellValueFactory(cellData -> cellData.getValue().getTriggerName());
		// The binding is only made when none exists, so a repeated initialize keeps the first one.
		// Cells are editable only while the action is editable and not refreshing.
		if (!editableProperty.isBound()) {
			editableProperty
					.bind(actionCTL.editableProperty().and(actionCTL.refreshProperty().not()));
		}
		statementCol.editableProperty().bind(editableProperty);
		statementCol.setCellValueFactory(cellData -> cellData.getValue().getStatementSetName());
		// One read-only list per initialize is shared by every cell this factory creates.
		ObservableList<StatementSetItem> statementItems = FXCollections
				.unmodifiableObservableList(FXCollections.observableArrayList(statementSetItems));
		// Cells from an earlier initialize are released before the new factory replaces them.
		releaseCells();
		statementCol.setCellFactory(column -> {
			TriggerTableCell cell = new TriggerTableCell(statementItems);
			cell.watchColumnEditable(column);
			createdCells.add(new WeakReference<>(cell));
			return cell;
		});
		// The two factors add up to 1.0, e.g. an 800 px table gives 280 px and 520 px.
		triggerCol.prefWidthProperty().bind(triggerTable.widthProperty().multiply(0.35));
		statementCol.prefWidthProperty().bind(triggerTable.widthProperty().multiply(0.65));
	}

	/**
	 * Saves all changed triggers to the database.
	 *
	 * @param action the action which is being saved.
	 */
	public void saveTriggers(Action action) {
		LOGGER.fine("saving triggers " + triggerTable.getItems());
		triggerTable.getItems().forEach(datasqillTrigger -> {
			LOGGER.fine("saving trigger " + datasqillTrigger);
			try {
				// A failure is logged and shown for that trigger only; the loop carries on with
				// the rest.
				triggerService.updateTrigger(datasqillTrigger,
						datasqillTrigger.getStatementSetItemObject().get(), action);
			} catch (Exception e) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Update trigger",
						datasqillTrigger.toString(), e);
			}
		});
	}

	/**
	 * Loads the triggers from the database.
	 *
	 * @param action         the action which is being opened.
	 * @param selectedModule the module which is selected.
	 * @throws DatasqillException on errors while loading the triggers.
	 */
	public void loadData(Action action, String selectedModule) throws DatasqillException {
		List<DatasqillTrigger> datasqillTriggers;
		try {
			datasqillTriggers = triggerService.loadData(action, selectedModule);
		} catch (Exception e) {
			throw new DatasqillException(DatasqillErrorID.ERR_GUI_TRIGGER_TABLE, "gui",
					"Load action triggers", "TriggerTableController.loadData", e);
		}
		// Listeners of the previous trigger list are untracked before the new items are set.
		releaseTriggerListeners();
		ObservableList<DatasqillTrigger> databaseTriggerObservableList = FXCollections
				.observableList(datasqillTriggers);
		triggerTable.setItems(databaseTriggerObservableList);
		for (DatasqillTrigger trigger : datasqillTriggers) {
			watchTrigger(trigger);
		}
		// The refresh makes the existing cells run updateItem again for the new rows.
		triggerTable.refresh();
	}

	/**
	 * Detaches this controller and its cells from the {@link TableView} holding the triggers:
	 * releases the dirty listeners, unbinds all properties, removes the table from its parent
	 * and drops the references to the table, its columns and the action controller.
	 */
	public void release() {
		// triggerTable is set to null at the end, so a second call does nothing.
		if (triggerTable == null) {
			return;
		}
		releaseTriggerListeners();
		if (editableProperty.isBound()) {
			editableProperty.unbind();
		}
		if (statementCol.editableProperty().isBound()) {
			statementCol.editableProperty().unbind();
		}
		if (triggerCol.prefWidthProperty().isBound()) {
			triggerCol.prefWidthProperty().unbind();
		}
		if (statementCol.prefWidthProperty().isBound()) {
			statementCol.prefWidthProperty().unbind();
		}
		Parent tableParent = triggerTable.getParent();
		if (tableParent instanceof BorderPane) {
			((BorderPane) tableParent).setCenter(null);
		}
		// Detach the table's parent node from its own container.
		detachFromParent(tableParent);
		// Swap in plain cell factories before releasing the created cells.
		statementCol.setCellFactory(column -> new TableCell<>());
		triggerCol.setCellFactory(column -> new TableCell<>());
		// The old cells are released only after both columns use plain factories.
		releaseCells();
		statementCol.setCellFactory(null);
		triggerCol.setCellFactory(null);
		// The table gets an empty list rather than null.
		triggerTable.setItems(FXCollections.observableArrayList());
		triggerTable = null;
		triggerCol = null;
		statementCol = null;
		actionCTL = null;
	}

	/**
	 * Removes the given node from its parent if that parent is a {@link Pane} or a {@link Group}.
	 * Called by {@link #release()}.
	 */
	private void detachFromParent(Parent node) {
		if (node == null) {
			return;
		}
		Parent holder = node.getParent();
		if (holder instanceof Pane) {
			((Pane) holder).getChildren().remove(node);
		} else if (holder instanceof Group) {
			((Group) holder).getChildren().remove(node);
		}
	}

	private void watchTrigger(DatasqillTrigger trigger) {
		DirtyListener listener = new DirtyListener();
		listener.setCtl(actionCTL);
		// The statement set loaded now becomes the value the dirty listener compares against.
		listener.setInitialValue(trigger.getStatementSetItemObject().get());
		// actionCTL is still null if initialize returned early. The listener then watches the
		// trigger but is not tracked.
		if (actionCTL != null) {
			actionCTL.trackDirtyListener(listener);
		}
		listener.watch(trigger.getStatementSetItemObject());
		triggerListeners.add(listener);
	}

	private void releaseCells() {
		// The loop runs over a copy; collected cells are skipped.
		for (WeakReference<TriggerTableCell> ref : new ArrayList<>(createdCells)) {
			TriggerTableCell cell = ref.get();
			if (cell != null) {
				cell.release();
			}
		}
		createdCells.clear();
	}

	private void releaseTriggerListeners() {
		for (DirtyListener listener : triggerListeners) {
			if (actionCTL != null) {
				actionCTL.untrackDirtyListener(listener);
			}
			listener.detach();
		}
		triggerListeners.clear();
		// The dirty flag is recomputed once all listeners are gone, even when the list was empty.
		if (actionCTL != null) {
			actionCTL.refreshDirtyFlag();
		}
	}

	/**
	 * @return the underlying table view.
	 */
	public TableView<DatasqillTrigger> getTriggerTable() {
		return triggerTable;
	}

	/**
	 * Reloads the triggers from the database; equivalent to a fresh {@link #loadData(Action, String)}
	 * call.
	 *
	 * @param action         the action whose triggers shall be reloaded.
	 * @param selectedModule the module which owns the triggers.
	 * @throws DatasqillException on errors while reloading the triggers.
	 */
	public void reload(Action action, String selectedModule) throws DatasqillException {
		loadData(action, selectedModule);
	}

	/**
	 * @return the table-wide editable property. Bound to
	 *         {@code actionCTL.editableProperty() && ! actionCTL.refreshProperty()} after
	 *         {@link #initialize(ActionCTL)}.
	 */
	public BooleanProperty editableProperty() {
		return editableProperty;
	}
}
