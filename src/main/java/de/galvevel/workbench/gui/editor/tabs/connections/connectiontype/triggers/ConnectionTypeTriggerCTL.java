package de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.triggers;

import de.galvevel.datasqill.repository.dsconnection.DsConnectionType;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionTypeTrigger;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.tablefilter.TableFilter;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger.StatementSet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger.StatementSetDAO;
import de.galvevel.workbench.gui.editor.tabs.connections.ActionTableCell;
import de.galvevel.workbench.gui.editor.tabs.connections.ActionTriggerService;
import de.galvevel.workbench.gui.editor.tabs.connections.HasRefreshableData;
import de.galvevel.workbench.gui.editor.tabs.connections.RepositoryService;
import de.galvevel.workbench.gui.editor.tabs.connections.Revertible;
import de.galvevel.workbench.gui.editor.tabs.connections.RevertibleItem;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.ConnectionsCTL;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.ConnectionType;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.ConnectionTypeConverter;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Presenter of {@link ConnectionTypeTriggerView}
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ConnectionTypeTriggerCTL extends BaseCTL implements HasRefreshableData
{
	/**
	 * LOGGER
	 */
	private static final Logger LOGGER = Logger.getLogger(ConnectionTypeTriggerCTL.class.getName());

	/**
	 * The {@link TableView} that shows the {@link ConnectionTypeTrigger}s
	 */
	@FXML
	private TableView<RevertibleItem<ConnectionTypeTrigger>> table;

	/**
	 * The {@link TableColumn} for the name of the {@link ConnectionTypeTrigger}
	 */
	@FXML
	private TableColumn<RevertibleItem<ConnectionTypeTrigger>, String> triggerColumn;

	/**
	 * The {@link TableColumn} for the name of the statement set of the {@link ConnectionTypeTrigger}
	 */
	@FXML
	private TableColumn<RevertibleItem<ConnectionTypeTrigger>, String> statementSetColumn;

	/**
	 * The {@link TableColumn} for the actions of the {@link ConnectionTypeTrigger}
	 */
	@FXML
	private TableColumn<RevertibleItem<? extends Revertible>, HBox> actions;

	/**
	 * The {@link ActionTriggerService} will provide the names of the available triggers
	 */
	@Inject
	private ActionTriggerService actionTriggerService;

	/**
	 * The {@link StatementSetDAO} will provide the available statement sets
	 */
	@Inject
	private StatementSetDAO statementSetDAO;

	/**
	 * The {@link RepositoryService} will provide the {@link DsConnectionType}s
	 */
	@Inject
	private RepositoryService repositoryService;

	/**
	 * Parent presenter of the {@link ConnectionTypeTriggerCTL}
	 */
	private ConnectionsCTL connectionsCTL;

	/**
	 * The {@link ConnectionType} containing the {@link ConnectionTypeTrigger}s
	 */
	private ConnectionType connectionType;

	/**
	 * The {@link ConnectionType} in original state
	 */
	private ConnectionType initialConnectionTyp;

	/**
	 * Collection of all names of statement set available in the current {@link TransDbConnection}
	 */
	private List<String> allStatementSets;

	/**
	 * Mapping from {@link ConnectionType}s to their {@link ConnectionTypeTrigger}s
	 */
	Map<ConnectionType, Set<ConnectionTypeTrigger>> databaseTypeTriggerMap;

	/**
	 * The {@link TableFilter} for filtering the {@link ConnectionTypeTrigger}s
	 */
	private TableFilter<RevertibleItem<ConnectionTypeTrigger>> tableFilter;

	/**
	 * The {@link TableFilter.Builder}
	 */
	private TableFilter.Builder<RevertibleItem<ConnectionTypeTrigger>> tableFilterBuilder;

	/**
	 * The current {@link TransDbConnection}
	 */
	private TransDbConnection transDbConnection;

	/**
	 * Initializer method of presenter of the {@link ConnectionTypeTriggerView}
	 *
	 * @param connectionsCTL The parent presenter
	 * @throws Exception Is thrown if fetching data not possible
	 */
	public void init(ConnectionsCTL connectionsCTL) throws Exception
	{
		List<DsConnectionTypeTrigger> connectionTypeTriggers = connectionsCTL.getDsConnectionTypeTriggers();
		this.transDbConnection = connectionsCTL.getTransDbConnection();
		this.connectionsCTL = connectionsCTL;
		// Editing follows the connection's edit flag. The statement set combo boxes below are
		// disabled whenever this is false.
		editableProperty().bind(transDbConnection.editInTransDbConnectionProperty());
		triggerColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
				cellData.getValue().getCurrentValue().getTriggerName()));
		statementSetColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(
				cellData.getValue().getCurrentValue().getStatementSetName()));
		actions.setCellFactory(column -> new ActionTableCell(editableProperty(), connectionsCTL.getOwnerTab()));

		// This is outside the try block, so a repository failure aborts init before any statement
		// sets are loaded.
		this.databaseTypeTriggerMap = createConnectionTypeTriggerMap(connectionTypeTriggers, transDbConnection);

		// The list is created before the try block so the combo boxes still get a list when
		// loading fails.
		allStatementSets = new ArrayList<>();

		try
		{
			actionTriggerService.setTransDb(transDbConnection);
			// Names are de-duplicated and sorted. "inactive" is appended last and means no
			// statement set is assigned. It is missing if loading throws.
			var loadStatementSets = statementSetDAO.loadAll(transDbConnection).stream()
					.map(StatementSet::getStatementSetName).distinct().sorted().toList();
			allStatementSets.addAll(loadStatementSets);
			allStatementSets.add("inactive");
		}
		catch (Exception e)
		{
			// The failure is only reported, and init continues with whatever statement sets were
			// loaded.
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load connection type triggers", e);
		}

		statementSetColumn.setCellFactory(column -> new TableCell<>()
		{
			@Override
			protected void updateItem(String item, boolean empty)
			{
				super.updateItem(item, empty);
				if (empty || item == null)
				{
					setText(null);
					setGraphic(null);
				}
				else
				{
					// A new combo box is built on every cell update. The value is selected before
					// the listener is attached, so the initial selection is not written back.
					ComboBox<String> comboBox = new ComboBox<>();
					comboBox.getSelectionModel().select(item);
					// Registered with the parent presenter; clear() unregisters these combo boxes
					// again.
					connectionsCTL.registerInput(comboBox, false);
					comboBox.getItems().addAll(allStatementSets);
					setGraphic(comboBox);
					comboBox.disableProperty().bind(ConnectionTypeTriggerCTL.this.editableProperty().not());
					comboBox.getSelectionModel().selectedItemProperty()
							.addListener((observable, oldValue, selectedStatementSetName) -> {
								ConnectionTypeTrigger connectionTypeTrigger = getTableRow().getItem()
										.getCurrentValue();
								connectionTypeTrigger.setStatementSetName(selectedStatementSetName);
								// The trigger is removed and then re-added only for a real
								// statement set, so the set holds only active triggers.
								Set<ConnectionTypeTrigger> connectionTypeTriggers = connectionType
										.getConnectionTypeTriggers();
								connectionTypeTriggers.remove(connectionTypeTrigger);
								if (!Objects.equals(selectedStatementSetName, "inactive"))
								{
									connectionTypeTriggers.add(connectionTypeTrigger);
								}
							});
				}
			}
		});
	}

	/**
	 * Set the {@link ConnectionType}
	 *
	 * @param connectionType The wanted {@link ConnectionType}
	 */
	public void setConnectionType(ConnectionType connectionType)
	{
		// The table is rebuilt only on the first non-null call. Later calls just switch the
		// current type, and null empties the table. The snapshot is kept either way.
		this.connectionType = connectionType;
		if (connectionType != null && initialConnectionTyp == null)
		{
			reset(connectionType);
		}
		if (connectionType == null)
		{
			table.setItems(FXCollections.observableArrayList());
			table.refresh();
		}
	}

	/**
	 * Reset the table data for the given {@link ConnectionType}
	 *
	 * @param connectionType The given {@link ConnectionType}
	 */
	public void reset(ConnectionType connectionType)
	{
		// Snapshot of the type as first shown. refresh() restores it.
		initialConnectionTyp = new ConnectionType();
		BeanUtils.copyProperties(connectionType, initialConnectionTyp);
		// One row per available trigger, configured or not. Triggers without a configured entry
		// show "inactive". Each row wraps a fresh copy.
		List<String> availableTriggers = actionTriggerService.getAvailableTriggers();
		List<RevertibleItem<ConnectionTypeTrigger>> connectionTypeTriggers = availableTriggers.stream()
				.map(this::getDatabaseTypeTrigger).map(t -> {
					ConnectionTypeTrigger connectionTypeTrigger = new ConnectionTypeTrigger();
					connectionTypeTrigger.setTriggerName(t.getTriggerName());
					connectionTypeTrigger.setStatementSetName(t.getStatementSetName());
					return new RevertibleItem<>(connectionTypeTrigger, ConnectionTypeTrigger.class);
				}).toList();
		table.setItems(FXCollections.observableArrayList(connectionTypeTriggers));
		registerInput(table, false);
		// The actions column is not filterable. The filter is rebuilt on every reset and starts
		// with no active filters.
		tableFilterBuilder = TableFilter.forTableView(table).excludedColumns(actions);
		tableFilter = tableFilterBuilder.apply();
		tableFilter.resetAllFilters();
		table.refresh();
	}

	/**
	 * Getter for the {@link ConnectionTypeTrigger} with the given name for the current {@link ConnectionType};
	 * its statement set is "inactive" unless one is assigned
	 *
	 * @param triggerName The name of the {@link ConnectionTypeTrigger}
	 * @return Returns the {@link ConnectionTypeTrigger} with the given name
	 */
	private ConnectionTypeTrigger getDatabaseTypeTrigger(String triggerName)
	{
		// The lookup depends on ConnectionType equality against the map keys, which carry only id,
		// type and clazz.
		Set<ConnectionTypeTrigger> correspondingTriggerTypes = databaseTypeTriggerMap.get(connectionType);
		ConnectionTypeTrigger trigger = new ConnectionTypeTrigger();
		trigger.setTriggerName(triggerName);
		trigger.setStatementSetName("inactive");
		if (correspondingTriggerTypes != null)
		{
			// If a trigger name appears more than once, the first match wins.
			correspondingTriggerTypes.stream().filter(ct -> ct.getTriggerName().equals(triggerName)).findFirst()
					.ifPresent(ct -> trigger.setStatementSetName(ct.getStatementSetName()));
		}
		return trigger;
	}

	/**
	 * Creates a mapping from connection type ids to connection types
	 *
	 * @param transDbConnection The {@link TransDbConnection} containing the {@link DsConnection}s
	 * @return Returns a mapping from connection type ids to connection types
	 * @throws Exception Is thrown if the {@link DsRepository} cannot be retrieved
	 */
	private Map<Long, ConnectionType> loadConnectionTypeByIdMap(TransDbConnection transDbConnection) throws Exception
	{
		// Sorted by type name, and the LinkedHashMap keeps that order. For a duplicate id, the
		// later entry replaces the earlier one.
		return repositoryService.getRepository(transDbConnection).getConnectionData().getConnectionTypes().stream()
				.sorted(Comparator.comparing(DsConnectionType::getConnectionTypeName))
				.map(ConnectionTypeConverter::convertDsConnectionType).collect(Collectors
						.toMap(ConnectionType::getId, Function.identity(), (a, b) -> b, LinkedHashMap::new));
	}

	/**
	 * Creates a map of {@link ConnectionType}s to their {@link ConnectionTypeTrigger}s
	 *
	 * @param connectionTypeTriggers The {@link DsConnectionTypeTrigger}s to be converted
	 * @param transDbConnection      The actually {@link TransDbConnection}
	 * @return Returns a map of {@link ConnectionType}s to their {@link ConnectionTypeTrigger}s
	 */
	public Map<ConnectionType, Set<ConnectionTypeTrigger>> createConnectionTypeTriggerMap(
			List<DsConnectionTypeTrigger> connectionTypeTriggers, TransDbConnection transDbConnection)
			throws Exception
	{
		Map<Long, ConnectionType> dbTypeMap = loadConnectionTypeByIdMap(transDbConnection);

		// A new key object is built on every iteration. Triggers are grouped under one key only if
		// ConnectionType equality treats these keys as equal.
		Map<ConnectionType, Set<ConnectionTypeTrigger>> connectionTypeTriggerMap = new HashMap<>();
		// An empty trigger list gives an empty map, so every row shows "inactive".
		for (DsConnectionTypeTrigger dsConnectionTypeTrigger : connectionTypeTriggers)
		{
			Long dbTypeId = dsConnectionTypeTrigger.getDatabaseTypeId();
			// Every trigger's database type id must exist in the repository; otherwise dbType is
			// null and the next lines throw.
			ConnectionType dbType = dbTypeMap.get(dbTypeId);
			ConnectionType connectionType = new ConnectionType();
			connectionType.setId(dbTypeId);
			connectionType.setType(dbType.getType());
			connectionType.setClazz(dbType.getClazz());
			ConnectionTypeTrigger connectionTypeTrigger = new ConnectionTypeTrigger();
			connectionTypeTrigger.setTriggerName(dsConnectionTypeTrigger.getTriggerName());
			connectionTypeTrigger.setStatementSetName(dsConnectionTypeTrigger.getStatementSetName());
			Set<ConnectionTypeTrigger> databaseTypeTriggers = connectionTypeTriggerMap.get(connectionType);
			if (databaseTypeTriggers == null)
			{
				// A LinkedHashSet keeps the order in which triggers arrive.
				databaseTypeTriggers = new LinkedHashSet<>();
			}
			databaseTypeTriggers.add(connectionTypeTrigger);
			connectionTypeTriggerMap.put(connectionType, databaseTypeTriggers);
		}
		return connectionTypeTriggerMap;
	}

	/**
	 * Refresh the table
	 */
	@Override
	public void refresh()
	{
		// The snapshot is already set, so setConnectionType does not call reset. Only the current
		// type is pointed back at the snapshot, and the rows are not rebuilt. Nothing happens
		// before the first type is set.
		if (initialConnectionTyp != null)
		{
			setConnectionType(initialConnectionTyp);
		}
	}

	/**
	 * Clear the data from the table
	 */
	public void clear()
	{
		// Empties the rows but keeps the snapshot, so refresh() can restore it. The combo boxes
		// registered by the cells are then unregistered from the parent.
		setConnectionType(null);
		Set<Node> nodes = table.lookupAll(".combo-box");
		for (Node node : nodes)
		{
			if (node instanceof ComboBox comboBox)
			{
				connectionsCTL.unRegisterInput(comboBox);
			}
		}
	}
}
