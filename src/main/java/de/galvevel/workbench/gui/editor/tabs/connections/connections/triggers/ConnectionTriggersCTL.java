/*
 * Shows one table row for each trigger that the trigger service reports, each with a combo box
 * that picks a statement set or "inactive", and writes every choice straight into the connection's
 * trigger set. init must run first: it wires the columns, loads the statement-set names and points
 * the trigger service at the database. setConnection then builds the rows through reset, but only
 * the first time it gets a non-null connection, and looks up the type's default triggers so that
 * their statement set is shown in bold. cleanUp unregisters the combo boxes from the parent
 * controller.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.connections.triggers;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.tablefilter.TableFilter;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger.StatementSet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger.StatementSetDAO;
import de.galvevel.workbench.gui.editor.tabs.connections.ActionTableCell;
import de.galvevel.workbench.gui.editor.tabs.connections.ActionTriggerService;
import de.galvevel.workbench.gui.editor.tabs.connections.Revertible;
import de.galvevel.workbench.gui.editor.tabs.connections.RevertibleItem;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.Connection;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.ConnectionsCTL;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.triggers.ConnectionTypeTrigger;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.triggers.ConnectionTypeTriggerCTL;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.ArrayList;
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
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import org.springframework.beans.BeanUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The controller for connection triggers.
 */
@Component
@Scope("prototype")
public class ConnectionTriggersCTL extends BaseCTL {

    private static final Logger                 LOGGER = Logger.getLogger(ConnectionTriggersCTL.class.getName());

    @FXML
    private TableColumn<RevertibleItem<ConnectionTrigger>, String>        triggerColumn;

    @FXML
    private TableColumn<RevertibleItem<ConnectionTrigger>, String>       statementSetColumn;

    @FXML
    private TableColumn<RevertibleItem<? extends Revertible>, HBox>               actions;

    @FXML
    private TableView<RevertibleItem<ConnectionTrigger>>                  table;

    @Inject
    private ActionTriggerService                actionTriggerService;

    @Inject
    private StatementSetDAO                     statementSetDAO;

    /**
     * Connection whose trigger set receives the edits. initialConnection is a property copy taken
     * in reset, and it also marks that the rows have already been built.
     */
    private Connection                          connection;
    private Connection                          initialConnection;
    /**
     * Distinct, sorted statement-set names with "inactive" appended last. The list stays empty if
     * loading fails.
     */
    private List<String>                        allStatementSets;
    private TableFilter.Builder<RevertibleItem<ConnectionTrigger>>        tableFilterBuilder;
    private ConnectionsCTL connectionsCTL;
    @Inject
    private ConnectionTypeTriggerCTL connectionTypeTriggerCTL;
    /**
     * Maps each trigger name to the default trigger of the current connection type. It stays null
     * until setConnection finds triggers for that type.
     */
    private Map<String, ConnectionTypeTrigger> defaultConnectionTypeTrigger;

    /**
     * Initialize the controller.
     *
     * @param connectionsCTL the parent controller
     */
    public void init(ConnectionsCTL connectionsCTL) {
        TransDbConnection transDbConnection = connectionsCTL.getTransDbConnection();
        this.connectionsCTL = connectionsCTL;
        // Editing follows the connection's edit mode, and each combo box's disabled state is bound
        // to the inverse of this.
        editableProperty().bind(transDbConnection.editInTransDbConnectionProperty());
        triggerColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getCurrentValue().getTriggerName()));
        statementSetColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getCurrentValue().getStatementSetName()));
        actions.setCellFactory(column -> new ActionTableCell(editableProperty(), connectionsCTL.getOwnerTab()));
        allStatementSets = new ArrayList<>();
        try {
            List<StatementSet> statementSets = statementSetDAO.loadAll(transDbConnection);
            // For example, loaded names ["b","a","b"] become ["a","b"], and after "inactive" is
            // added the list is ["a","b","inactive"].
            var loadStatementSets = statementSets.stream().map(StatementSet::getStatementSetName).distinct().sorted().toList();
            allStatementSets.addAll(loadStatementSets);
            allStatementSets.add("inactive");
        }
        catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load statement sets", e);
        }
        statementSetColumn.setCellFactory((TableColumn<RevertibleItem<ConnectionTrigger>, String> column) -> new TableCell<>() {

            // Name shown in bold in the list. It is replaced by the statement set of the row
            // trigger's type default when one exists.
            String defaultStatementSetName = "inactive";

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }

                if (getTableRow() != null) {
                    // A fresh combo box is built on every update. It is registered with the parent
                    // controller, and cleanUp later finds it through its ".combo-box" style class.
                    ComboBox<String> comboBox = new ComboBox<>();
                    comboBox.getItems().addAll(allStatementSets);
                    final RevertibleItem<ConnectionTrigger> rowItem = getTableRow().getItem();
                    final double prefWidth = statementSetColumn.getPrefWidth();
                    if (defaultConnectionTypeTrigger != null && rowItem != null) {
                        String triggerName = rowItem.getCurrentValue().getTriggerName();
                        ConnectionTypeTrigger connectionTypeTrigger = defaultConnectionTypeTrigger.get(triggerName);
                        if (connectionTypeTrigger != null) {
                            defaultStatementSetName = connectionTypeTrigger.getStatementSetName();
                        }
                    }
                    comboBox.setCellFactory(listView -> new CustomListCell(defaultStatementSetName, prefWidth));
                    comboBox.setButtonCell(new CustomListCell(defaultStatementSetName, prefWidth));
                    // The current value is selected before the listener is attached, so this
                    // initial selection does not write to the model.
                    comboBox.getSelectionModel().select(item); // Select the current value
                    connectionsCTL.registerInput(comboBox, false);
                    setGraphic(comboBox); // Display the ComboBox as the graphic
                    comboBox.disableProperty().bind(editableProperty().not());
                    comboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, selectedStatementSetName) -> {
                        ConnectionTrigger connectionTrigger = rowItem.getCurrentValue();
                        adjustModelData(selectedStatementSetName, connectionTrigger);
                    });
                }

            }

        });
        try {
            actionTriggerService.setTransDb(transDbConnection);

        }
        catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load connection triggers", e);
        }

    }

    /**
     * Adjusts the model data to the current choice.
     *
     * @param selectedStatementSetName The new statement set name.
     * @param connectionTrigger        The corresponding trigger model.
     */
    private void adjustModelData(String selectedStatementSetName, ConnectionTrigger connectionTrigger) {
        // The trigger is removed before its statement set changes and is re-added only when the
        // choice is not "inactive". Because equality uses only the name, the removal finds the
        // entry whatever set it held. For example, picking "inactive" for trigger A removes A from
        // the set; picking "s1" afterwards adds it back.
        Set<ConnectionTrigger> connectionTriggerSet = connection.getConnectionTriggers();
        // Adjust model
        connectionTriggerSet.remove(connectionTrigger);
        connectionTrigger.setStatementSetName(selectedStatementSetName);
        if (!Objects.equals(selectedStatementSetName, "inactive")) {
            connectionTriggerSet.add(connectionTrigger);
        }
    }

    /**
     * A null connection empties the table. A non-null connection builds the rows only on the first
     * call, and each later non-null call only refreshes the default-trigger map.
     */
    public void setConnection(Connection connection, TransDbConnection transDbConnection) throws Exception {
        this.connection = connection;
        if (connection != null && initialConnection == null) {
            reset(connection);
        }
        if (connection == null) {
            table.setItems(FXCollections.observableArrayList());
            table.refresh();
        }
        else {
            // The map is rekeyed by connection-type string. Collectors.toMap throws
            // IllegalStateException if two entries share a type.
            Map<String, Set<ConnectionTypeTrigger>> databaseTypeTriggerMap =
                    connectionTypeTriggerCTL.createConnectionTypeTriggerMap(connectionsCTL.getDsConnectionTypeTriggers(), transDbConnection).entrySet().stream()
                            .collect(Collectors.toMap(connectionTypeSetEntry -> connectionTypeSetEntry.getKey().getType(), Map.Entry::getValue));
            String connectionType = connection.getConnectionType();
            Set<ConnectionTypeTrigger> connectionTypeTriggers = databaseTypeTriggerMap.get(connectionType);
            // When the type has no triggers, the previous default map is left unchanged.
            if (connectionTypeTriggers != null) {
                // Trigger names must be unique within the type, or toMap throws
                // IllegalStateException.
                defaultConnectionTypeTrigger = connectionTypeTriggers.stream()
                        .collect(Collectors.toMap(ConnectionTypeTrigger::getTriggerName, Function.identity()));
            }
        }
    }


    /**
     * Builds one row for each available trigger, taking its statement set from the connection and
     * falling back to "inactive". For example, if the available triggers are [A,B] and the
     * connection holds A with "s1", the rows are A:s1 and B:inactive.
     */
    private void reset(Connection connection) {
        initialConnection = new Connection();
        BeanUtils.copyProperties(connection, initialConnection);
        Map<ConnectionTrigger, String> statementSetNames = connection
                .getConnectionTriggers()
                .stream()
                .collect(Collectors.toMap(Function.identity(), ConnectionTrigger::getStatementSetName));
        List<String> availableTriggers = actionTriggerService.getAvailableTriggers();
        var items = availableTriggers.stream().map(triggerName -> {
            final ConnectionTrigger connectionTrigger = new ConnectionTrigger();
            connectionTrigger.setTriggerName(triggerName);
            // The new object finds the connection's entry because equality compares only the
            // trigger name.
            String statementSetName = statementSetNames.get(connectionTrigger);
            connectionTrigger.setStatementSetName(Objects.requireNonNullElse(statementSetName, "inactive"));
            return new RevertibleItem<>(connectionTrigger, ConnectionTrigger.class);
        }).toList();
        table.setItems(FXCollections.observableArrayList(items));
        // The filter is applied to every column except the actions column.
        tableFilterBuilder = TableFilter.forTableView(table).excludedColumns(actions);
        tableFilterBuilder.apply();
        table.refresh();
    }

    public void clear() throws Exception {
        cleanUp();
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        // Only combo boxes currently in the table's scene graph are found and unregistered.
        var nodes = table.lookupAll(".combo-box");
        for (Node node : nodes) {
            if (node instanceof ComboBox<?> comboBox) {
                connectionsCTL.unRegisterInput(comboBox);
            }
        }
    }

    /**
     * List cell that shows the default statement set in bold. A null item is displayed as
     * "inactive", also in bold.
     */
    private static class CustomListCell extends ListCell<String> {

        private String defaultStatementSetName;

        public CustomListCell(String defaultStatementSetName, double width) {
            this.defaultStatementSetName = defaultStatementSetName;
            setPrefWidth(width);
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);

            if (item != null) {
                // The style is reset to normal first because cells are reused for different items.
                this.setStyle("-fx-font-weight: normal;");
                if (item.equals(defaultStatementSetName)) {
                    this.setStyle("-fx-font-weight: bold;");
                }
                setText(item);
            }
            else {
                setText("inactive");
                this.setStyle("-fx-font-weight: bold;");
            }
        }
    }

}
