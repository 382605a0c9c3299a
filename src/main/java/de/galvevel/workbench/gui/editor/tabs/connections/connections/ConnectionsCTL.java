/*
 * Runs the JavaFX table editor for a repository's database connections. init loads the
 * repository's connection data and turns each DsConnection, with its schemas and triggers, into an
 * editable Connection row wrapped in a RevertibleItem. It then wires the columns, hot keys, a
 * table filter and the add link. Editing needs a lock, taken either as a REST lock kept alive by
 * the shared LockRenewScheduler or through the connections model's resource lock; save and cancel
 * each end whichever lock is held. onSave maps the rows back into DsConnectionData together with
 * connection types, type triggers and statement sets, validates them, deploys the repository and
 * then re-runs init to reload.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.connections;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.repository.DsRepository;
import de.galvevel.datasqill.repository.dsconnection.DsConnection;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionData;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionSchema;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionTrigger;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionType;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionTypeTrigger;
import de.galvevel.datasqill.repository.dsconnection.DsStatementSet;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.SaveDiscardCancelButtonType;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.tablefilter.TableFilter;
import de.galvevel.workbench.gui.editor.export.sheet.SheetScriptExport;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ConnectionsModel;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.connections.ActionTableCell;
import de.galvevel.workbench.gui.editor.tabs.connections.ConnectionToolBarDialog;
import de.galvevel.workbench.gui.editor.tabs.connections.ConnectionsMapper;
import de.galvevel.workbench.gui.editor.tabs.connections.ConnectionsTabCTL;
import de.galvevel.workbench.gui.editor.tabs.connections.RepositoryService;
import de.galvevel.workbench.gui.editor.tabs.connections.Revertible;
import de.galvevel.workbench.gui.editor.tabs.connections.RevertibleItem;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.schemas.ConnectionSchema;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.triggers.ConnectionTrigger;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.ConnectionType;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.ConnectionTypeConverter;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.triggers.ConnectionTypeTrigger;
import de.galvevel.workbench.gui.editor.tabs.connections.statementsets.StatementSet;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.ObjectDialogModel;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.lock.LockRenewScheduler;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.springframework.context.annotation.Scope;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * Controller class for the Connections tab
 *
 */
@Component
@Scope("prototype")
public class ConnectionsCTL extends BaseCTL {

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = Logger.getLogger(ConnectionsCTL.class.getName());

    @FXML
    private Hyperlink addLink;

    @FXML
    private TableColumn<RevertibleItem<Connection>, Long> idColumn;

    @FXML
    private TableColumn<RevertibleItem<Connection>, String> nameColumn;

    @FXML
    private TableColumn<RevertibleItem<Connection>, String> sortingColumn;

    @FXML
    private TableColumn<RevertibleItem<Connection>, Long> prioColumn;

    @FXML
    private TableColumn<RevertibleItem<Connection>, String> dbTypeColumn;

    @FXML
    private TableColumn<RevertibleItem<Connection>, String> dbColorColumn;

    @FXML
    private TableColumn<RevertibleItem<Connection>, Boolean> autoRefreshColumn;

    /**
     * Typed over any Revertible so the shared ActionTableCell fits here; createNewFilter keeps
     * this column out of the table filter.
     */
    @FXML
    private TableColumn<RevertibleItem<? extends Revertible>, HBox> actions;

    @FXML
    private TableView<RevertibleItem<Connection>> table;

    @Inject
    private RepositoryService repositoryService;

    @Inject
    private Authorization auth;

    @Inject
    private ConnectionsModel connectionsModel;

    @Inject
    private HotKeyManager hotKeyManager;

    /**
     * Set by init rather than injected, so getOwnerTab returns null until init has run.
     */
    private ConnectionsTabCTL connectionsTabCTL;

    @Inject
    private SheetScriptExport sheetScriptExport;

    @Inject
    private ObjectDialogModel objectDialogModel;

    /**
     * The associated transaction node (can also be a transDb definition).
     */
    private TransDbConnection transDb;

    /**
     * Database connection data of the whole transDb.
     */
    private DsConnectionData connectionData = new DsConnectionData();

    /**
     * Database schemas of the database connections.
     */
    private List<DsConnectionSchema> dsConnectionSchemas = new ArrayList<>();

    /**
     * List of the connection triggers.
     */
    private List<DsConnectionTrigger> dsConnectionTriggers = new ArrayList<>();

    /**
     * List of the connection type triggers.
     */
    private List<DsConnectionTypeTrigger> dsConnectionTypeTriggers = new ArrayList<>();

    /**
     * Database statement sets.
     */
    private List<DsStatementSet> dsStatementSets = new ArrayList<>();

    /**
     * Map with connection type name as key and connection type object.
     */
    private Map<String, ConnectionType> connectionTypeMap;

    /**
     * All connection types.
     */
    private List<ConnectionType> connectionTypes;

    /**
     * Table filter.
     */
    private TableFilter<RevertibleItem<Connection>> tableFilter;

    /**
     * DBT lock id while editing connections (null when not holding lock).
     */
    private Long connectionsLockId;

    /**
     * Renew URL key when DBT lock is held for connections.
     */
    private String connectionsRenewEndpoint;

    /**
     * Initialize the connections tab
     *
     * @param transDb The repository tab
     * @param connectionsTabCTL Current {@link ConnectionsTabCTL} instance
     */
    public void init(TransDbConnection transDb, ConnectionsTabCTL connectionsTabCTL) throws Exception {
        // Both fields are stored first because initAddLink, load and getOwnerTab all read them.
        this.transDb = transDb;
        this.connectionsTabCTL = connectionsTabCTL;

        /* Mirror editable state from the parent tab. */
        editableProperty().bind(connectionsTabCTL.editableProperty());

        // The add link's disabled state is bound here, once per init call.
        initAddLink(transDb);

        // Load data
        connectionTypeMap = loadConnectionTypeByNameMap();

        // Installs the Enter and double-click handlers that open the edit dialog.
        initTableRowFactory();
        // load must run after connectionTypeMap is filled, because it resolves each connection's
        // type id to a type name through that map. load also replaces the table items and already
        // builds a filter through refreshTable.
        load();
        // The cell value factories read each row's current value, not its original one.
        initTableColumns();

        registerInput(table, false);
        registerHotKeys();

        // Builds a fresh filter over the item list as it stands after load and column setup,
        // replacing the one refreshTable created inside load.
        createNewFilter();

        //Initial sort by sorting column
        table.getSortOrder().add(sortingColumn);
        table.sort();
    }

    public void onExportConnections(ActionEvent actionEvent) {
        // Opens the export dialog for the whole transDb, not only the selected row.
        sheetScriptExport.saveExportConnectionsScriptDialog(transDb);
    }

    public void onCancelOrClose(@Nullable ActionEvent event) {
        // The prompt appears only when there are unsaved edits and the tab is editable; in every
        // other case the data reloads straight away.
        if (isDirty().get() && editableProperty().get()) {
            // The Optional is empty when the dialog is dismissed. In that case, and for the cancel
            // button, nothing changes and the edits stay in the table.
            Optional<ButtonType> buttonTypeResult = DialogDefault.yesNoCancelDialog("Settings changed.", getOwnerTab());
            buttonTypeResult.ifPresent(buttonType -> {
                if (buttonType == SaveDiscardCancelButtonType.DISCARD) {
                    cancelOrReload();
                } else if (buttonTypeResult.get() == SaveDiscardCancelButtonType.SAVE) {
                    // The save path needs no reload here, because onSave re-runs init itself after
                    // a successful deploy.
                    onSave(event);
                }
            });
        } else {
            cancelOrReload();
        }
    }

    /**
     * Action for lock transDb settings menu item.
     *
     * @param actionEvent the action event
     */
    public void onEdit(ActionEvent actionEvent) {
        onEdit();
        // The event is consumed even when onEdit does nothing.
        actionEvent.consume();
    }

    public void onEdit() {
        // Nothing happens, and no message appears, when the transDb is already in edit mode or the
        // user lacks the update right.
        if (!transDb.isTransDBInEditMode() && auth.isAuthorized(transDb, Right.EDITOR_SETTINGS_CONNECTIONS_UPDATE)) {
            try {
                // The REST lock is chosen when the service supports it; otherwise the model's
                // resource lock is used. A failure on either path is logged and shown, and the tab
                // stays in view mode.
                if (repositoryService.supportsRestConnectionsLock(transDb)) {
                    acquireRestConnectionsLock();
                } else {
                    connectionsModel.lockConnectionResource(transDb);
                }
            } catch (Exception e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Lock connections table", e);
            }
        }
    }

    private void acquireRestConnectionsLock() throws Exception {
        // Returns early when connections are already in edit mode, so a second lock is not
        // requested.
        if (transDb.editSettingsConnections()) {
            return;
        }
        Long id = repositoryService.lockConnections(transDb);
        // A null id means someone else holds the lock. The user is told, and no field or mode is
        // changed.
        if (id == null) {
            showConnectionsLockInfo("Connections are locked by another user.");
            return;
        }
        // The id is stored before the renewal starts, because startConnectionsRenew passes
        // connectionsLockId to the scheduler.
        connectionsLockId = id;
        startConnectionsRenew();
        // Edit mode is switched on last, so a failure while locking or registering the renewal
        // leaves the tab in view mode.
        transDb.editSettingsConnectionsMode();
    }

    private void startConnectionsRenew() {
        // The endpoint key is kept in a field so stopConnectionsRenew can unregister under the
        // same key and command.
        connectionsRenewEndpoint = RepositoryService.renewEndpointKey(transDb);
        // The last lambda renews the lock through the repository service. The lock-lost callback
        // may come from a scheduler thread, so it is passed to Platform.runLater before
        // onConnectionsLockLost touches the table and dialogs.
        LockRenewScheduler.getInstance().register(
                connectionsRenewEndpoint,
                RepositoryService.renewCommand(),
                connectionsLockId,
                (url, command, id) -> Platform.runLater(this::onConnectionsLockLost),
                id -> repositoryService.renewLockConnections(transDb, id));
    }

    private void stopConnectionsRenew() {
        // A null key means nothing is registered, so repeated calls are harmless.
        if (connectionsRenewEndpoint != null) {
            LockRenewScheduler.getInstance().unregister(connectionsRenewEndpoint, RepositoryService.renewCommand());
            connectionsRenewEndpoint = null;
        }
    }

    private void releaseRestConnectionsLockQuietly() {
        // The renewal is stopped first, so the scheduler does not renew a lock that is being
        // released.
        stopConnectionsRenew();
        if (connectionsLockId != null) {
            try {
                repositoryService.unlockConnections(transDb, connectionsLockId);
            } catch (Exception e) {
                // A failed unlock is only logged. The id is still cleared and the mode reset
                // below, so the UI returns to view mode either way.
                LOGGER.warning("Unlock connections failed: " + e.getMessage());
            }
            connectionsLockId = null;
        }
        if (transDb != null) {
            transDb.viewSettingsConnectionsMode();
        }
    }

    private void onConnectionsLockLost() {
        // The id is dropped without calling unlock, since the lock is already gone. Any unsaved
        // edits are thrown away by the reload that follows.
        connectionsLockId = null;
        stopConnectionsRenew();
        if (transDb != null) {
            transDb.viewSettingsConnectionsMode();
        }
        showConnectionsLockInfo("Connections lock was lost. Reloading.");
        try {
            // The selected position, not the selected item, is restored after the rows are
            // rebuilt.
            int index = table.getSelectionModel().getSelectedIndex();
            // The parent is cleared before load and re-initialised after it, so it picks up the
            // freshly loaded data.
            connectionsTabCTL.clearReferences();
            load();
            connectionsTabCTL.init(transDb);
            refreshTable();
            // The reloaded rows match the repository, so the dirty flag is reset.
            setDirty(false);
            table.getSelectionModel().select(index);
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Reload connections after lock loss", e);
        }
    }

    private void showConnectionsLockInfo(String message) {
        DialogDefault.infoDialog(message, null, getOwnerTab());
    }

    /**
     * Action for save transDb settings menu item.
     *
     * @param actionEvent the action event
     */
    public void onSave(@Nullable ActionEvent actionEvent) {
        boolean updateRight = auth.isAuthorized(transDb, Right.EDITOR_SETTINGS_CONNECTIONS_UPDATE);
        boolean createRight = auth.isAuthorized(transDb, Right.EDITOR_SETTINGS_CONNECTIONS_CREATE);
        boolean deleteRight = auth.isAuthorized(transDb, Right.EDITOR_SETTINGS_CONNECTIONS_DELETE);
        // A user holding none of the update, create or delete rights gets an immediate return:
        // nothing is validated or deployed and the lock stays held.
        boolean anyRight = updateRight | createRight | deleteRight;

        if (!anyRight) {
            if (null != actionEvent) {
                actionEvent.consume();
            }
            return;
        }
        // Records whether the deploy succeeded; the finally block reloads only in that case.
        boolean saved = false;
        try {
            int selectedIndex = table.getSelectionModel().getSelectedIndex();
            // All filters are cleared before the rows are collected, so the saved list is read
            // from the unfiltered table.
            tableFilter.resetAllFilters();

            ObservableList<RevertibleItem<Connection>> items = table.getItems();
            List<Connection> connections = items.stream()
                    .map(RevertibleItem::getCurrentValue).toList();

            // Type names are turned back into ids through connectionTypeMap. The trigger and
            // schema lists are rebuilt from the rows and replace the fields that load filled.
            List<DsConnection> dsConnections = ConnectionsMapper.mapConnections(connections, connectionTypeMap);
            dsConnectionTriggers = ConnectionsMapper.createConnectionTriggers(connections);
            dsConnectionSchemas = ConnectionsMapper.createConnectionSchemas(connections);

            /* Retrieve connection type triggers and convert
            to dsConnectionTypeTrigger data. */
            dsConnectionTypeTriggers.clear();
            List<DsConnectionType> dsConnectionTypes = connectionTypes.stream().map(connectionType -> {
                DsConnectionType dsConnectionType = ConnectionTypeConverter.convertConnectionType(connectionType);

                List<DsConnectionTypeTrigger> dsConnectionTypeTriggers = connectionType.getConnectionTypeTriggers()
                        .stream().map(connectionTypeTrigger -> {
                            DsConnectionTypeTrigger dsConnectionTypeTrigger = new DsConnectionTypeTrigger();
                            dsConnectionTypeTrigger.setDatabaseTypeId(connectionType.getId());
                            dsConnectionTypeTrigger.setTriggerName(connectionTypeTrigger.getTriggerName());
                            dsConnectionTypeTrigger.setStatementSetName(connectionTypeTrigger.getStatementSetName());

                            return dsConnectionTypeTrigger;
                        }).toList();
                this.dsConnectionTypeTriggers.addAll(dsConnectionTypeTriggers);

                return dsConnectionType;
            }).toList();

            // The six lists replace those in the connectionData object that load fetched; its
            // other contents are kept as they were.
            connectionData.setConnectionSchemas(dsConnectionSchemas);
            connectionData.setConnectionTypes(dsConnectionTypes);
            connectionData.setConnectionTriggers(dsConnectionTriggers);
            connectionData.setConnectionTypeTriggers(dsConnectionTypeTriggers);
            connectionData.setConnections(dsConnections);
            connectionData.setStatementSets(dsStatementSets);

            // Wrap the connectionData object into a dsRepository object
            DsRepository dsRepository = new DsRepository();
            // Only the connection data is set on the new repository object that gets deployed.
            dsRepository.setConnectionData(connectionData);

            // Validation runs after mapping but before the deploy. A thrown exception skips the
            // deploy, leaves saved false and keeps the edits in the table.
            validate(connections);

            repositoryService.deployRepository(transDb, dsRepository);
            saved = true;
            // the action and object dialogs read the saved connections and schemas again
            objectDialogModel.resetTransDbCaches(transDb);

            // The release mirrors how the lock was taken: a held REST lock id means release it;
            // otherwise the model transaction is committed.
            if (connectionsLockId != null) {
                releaseRestConnectionsLockQuietly();
            } else {
                connectionsModel.transactionCommit(transDb);
            }
            connectionsTabCTL.init(transDb);
            // Rows added in this session stop counting as new once they are saved.
            items.forEach(item -> item.setNew(false));
            table.getSelectionModel().select(selectedIndex);
        } catch (DatasqillException e) {
            // After a failure the error is shown, the lock stays held and the table keeps the
            // unsaved rows.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save connections", e);
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save connections", e);
        } finally {
            try {
                if (saved) {
                    // A full init re-runs load, rebinding, column setup, hot key registration, the
                    // filter and the initial sort, so the table shows what was deployed.
                    init(transDb, connectionsTabCTL);
                }
            } catch (Exception e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Reload connections", e);
            }
        }
        if (null != actionEvent) {
            actionEvent.consume();
        }
    }

    /**
     * Checks run in list order: empty connection name, duplicate connection name, then each schema
     * for an empty name and a duplicate name within its connection. The first violation throws,
     * naming the connection id or the duplicated name. Names are compared with equals, so case
     * matters. For example, the names A, B, A fail on the first A with "Multiple connections with
     * the same name: A".
     */
    public void validate(List<Connection> connections) throws Exception {
        for (Connection connectionItem : connections) {
            if (connectionItem.getName().isEmpty()) {
                throw new Exception("Connection with ID " + connectionItem.getId()
                        + " has an empty name!");
            }
            if (connections.stream()
                    .filter(i -> i.getName()
                    .equals(connectionItem.getName()))
                    .count() > 1) {
                throw new Exception("Multiple connections with the same name: "
                        + connectionItem.getName());
            }
            for (ConnectionSchema schemaItem : connectionItem.getConnectionSchemas()) {
                if (schemaItem.getName().isEmpty()) {
                    throw new Exception("Connection with ID " + connectionItem.getId()
                            + " has an empty schema!");
                }
                if (connectionItem.getConnectionSchemas().stream()
                        .filter(s -> s.getName().equals(schemaItem.getName()))
                        .count() > 1) {
                    throw new Exception("Connection with ID " + connectionItem.getId()
                            + " has multiple schemas with same name: " + schemaItem.getName());
                }
            }
        }
    }

    public Map<String, ConnectionType> getConnectionTypeMap() {
        return connectionTypeMap;
    }

    public TransDbConnection getTransDbConnection() {
        return transDb;
    }

    public void refreshTable() {
        createNewFilter();

        // setAll throws away any column sort the user picked and sorts by sortingColumn alone.
        table.getSortOrder().setAll(List.of(sortingColumn));
        table.sort();
    }

    public TableView<RevertibleItem<Connection>> getConnectionsTable() {
        return table;
    }

    public List<ConnectionType> getConnectionTypes() {
        return connectionTypes;
    }

    public List<DsConnectionTypeTrigger> getDsConnectionTypeTriggers() {
        return dsConnectionTypeTriggers;
    }

    /**
     * New StatementSet objects are built on every call, so changing them has no effect on
     * dsStatementSets until they come back through setStatementSets. An ignoreErrors value of 'Y'
     * maps to true; any other character maps to false.
     */
    public List<StatementSet> getStatementSets() {
        return dsStatementSets.stream().map(dsStatementSet -> {
            StatementSet statementSet = new StatementSet();
            statementSet.setName(dsStatementSet.getStatementSetName());
            statementSet.setStatement(dsStatementSet.getStatement());
            statementSet.setDescription(dsStatementSet.getDescription());
            statementSet.setMethod(dsStatementSet.getMethod());
            statementSet.setSorting(dsStatementSet.getSorting());
            statementSet.setIgnoreErrors(dsStatementSet.getIgnoreErrors() == 'Y');
            return statementSet;
        }).toList();
    }

    /**
     * A null argument leaves the current list untouched; otherwise the list is replaced and goes
     * out with the next onSave. true is stored as 'Y' and false as 'N'.
     */
    public void setStatementSets(List<StatementSet> statementSets) {
        if (null != statementSets) {
            dsStatementSets = statementSets.stream().map(statementSet -> {
                DsStatementSet dsStatementSet = new DsStatementSet();
                dsStatementSet.setStatementSetName(statementSet.getName());
                dsStatementSet.setStatement(statementSet.getStatement());
                dsStatementSet.setDescription(statementSet.getDescription());
                dsStatementSet.setMethod(statementSet.getMethod());
                dsStatementSet.setSorting(statementSet.getSorting());
                dsStatementSet.setStatement(statementSet.getStatement());
                dsStatementSet.setIgnoreErrors(statementSet.getIgnoreErrors() ? 'Y' : 'N');
                return dsStatementSet;
            }).toList();
        }
    }

    /**
     * The parameterless overloads exist so the handlers can be registered as hot key actions in
     * registerHotKeys.
     */
    private void onExportConnections() {
        onExportConnections(null);
    }

    private void onCancelOrClose() {
        onCancelOrClose(null);
    }

    /**
     * Ends editing without saving. A held REST lock is released; otherwise the model transaction
     * is rolled back. Then the same reload used after a lost lock runs.
     */
    private void cancelOrReload() {
        try {
            if (connectionsLockId != null) {
                releaseRestConnectionsLockQuietly();
            } else {
                connectionsModel.transactionRollback(transDb);
            }
            int index = table.getSelectionModel().getSelectedIndex();
            connectionsTabCTL.clearReferences();
            load();
            connectionsTabCTL.init(transDb);
            refreshTable();
            setDirty(false);
            table.getSelectionModel().select(index);
        } catch (Exception e) {
            // A failure partway through is logged and shown; the steps before it have already
            // happened.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Cancel connections edit", e);
        }
    }

    private void onSave() {
        onSave(null);
    }

    private void load() throws Exception {
        // Fetches the repository again, so every reload reflects the deployed state, not the
        // table's edits.
        connectionData = repositoryService.getRepository(transDb).getConnectionData();
        dsConnectionSchemas = connectionData.getConnectionSchemas();
        dsConnectionTriggers = connectionData.getConnectionTriggers();
        dsConnectionTypeTriggers = connectionData.getConnectionTypeTriggers();

        // Maps from connection id (or connection type id) to Lists
        var dsConnectionSchemasMap = dsConnectionSchemas.stream()
                .collect(Collectors.groupingBy(DsConnectionSchema::getConnectionId,
                LinkedHashMap::new, Collectors.toList()));

        var dsConnectionTriggerMap = dsConnectionTriggers.stream()
                .collect(Collectors.groupingBy(DsConnectionTrigger::getDatabaseId,
                LinkedHashMap::new, Collectors.toList()));

        var dsConnectionTypeTriggerMap = dsConnectionTypeTriggers.stream()
                .collect(Collectors.groupingBy(DsConnectionTypeTrigger::getDatabaseTypeId,
                LinkedHashMap::new, Collectors.toList()));

        // Transform dsConnection to Connection incl. connection triggers and connection schemas
        List<Connection> connections = connectionData.getConnections().stream().map(dsConnection -> {
            Connection connection = new Connection();

            connection.setId(dsConnection.getConnectionId());
            connection.setName(dsConnection.getConnectionName());
            connection.setSorting(dsConnection.getSorting());

            // get key from value...
            Long connectionTypeId = dsConnection.getConnectionTypeId();
            // Reverse lookup from type id to type name: a linear scan over the map that skips
            // entries with a null value or id and takes the first match. An id with no match, for
            // example 7 when no type has id 7, gives the empty string as type name.
            Map.Entry<String, ConnectionType> stringConnectionTypeEntry = connectionTypeMap.entrySet().stream()
                    .filter(Objects::nonNull)
                    .filter(entry -> entry.getValue() != null)
                    .filter(entry -> entry.getValue().getId() != null)
                    .filter(entry -> entry.getValue().getId().equals(connectionTypeId))
                    .findFirst()
                    .orElse(null);

            var connectionTypeName = stringConnectionTypeEntry != null ? stringConnectionTypeEntry.getKey() : "";
            connection.setConnectionType(connectionTypeName);
            connection.setColor(dsConnection.getColor());
            connection.setPrio(dsConnection.getPriority());
            // Only the exact value "Y" gives true; null and every other value give false.
            connection.setAutoRefresh(Objects.equals(dsConnection.getAutoRefreshMetadata(), "Y"));

            List<DsConnectionSchema> dsConnectionSchemas = dsConnectionSchemasMap.get(connection.getId());
            // Connections with no schema rows never have setConnectionSchemas called.
            if (dsConnectionSchemas != null) {
                var schemaList = dsConnectionSchemas.stream().map(dsConnectionSchema -> {
                    ConnectionSchema connectionSchema = new ConnectionSchema();
                    connectionSchema.setName(dsConnectionSchema.getSchemaName());
                    return connectionSchema;
                }).toList();
                connection.setConnectionSchemas(schemaList);
            }

            List<DsConnectionTrigger> dsConnectionTriggers = dsConnectionTriggerMap.get(connection.getId());
            if (dsConnectionTriggers != null) {
                var triggerList = dsConnectionTriggers.stream().map(dsConnectionTrigger -> {
                    ConnectionTrigger connectionTrigger = new ConnectionTrigger();
                    connectionTrigger.setTriggerName(dsConnectionTrigger.getTriggerName());
                    var statementSetName = dsConnectionTrigger.getStatementSetName();
                    connectionTrigger.setStatementSetName(statementSetName);
                    return connectionTrigger;
                }).collect(Collectors.toSet());
                connection.setConnectionTriggers(triggerList);
            }
            return connection;
        }).toList();
        // Every loaded connection is wrapped as a RevertibleItem not marked new, and the wrapped
        // list replaces the table's items.
        table.setItems(FXCollections.observableList(connections.stream()
                .map(connection -> new RevertibleItem<>(connection, Connection.class))
                .toList()));

        // Rebuilds the filter around the new items and restores the default sort.
        refreshTable();

        // Retrieve connection type triggers and convert
        // to ConnectionTypeTrigger objects.
        dsConnectionTypeTriggers = connectionData.getConnectionTypeTriggers();

        List<DsConnectionType> dsConnectionTypes = connectionData.getConnectionTypes();

        // connectionTypes is built here from this load's data, separately from connectionTypeMap,
        // which loadConnectionTypeByNameMap builds from its own repository fetch.
        connectionTypes = dsConnectionTypes.stream().map(dsConnectionType -> {
            ConnectionType connectionType = ConnectionTypeConverter.convertDsConnectionType(dsConnectionType);

            List<DsConnectionTypeTrigger> dsConnectionTypeTriggers = dsConnectionTypeTriggerMap
                    .get(dsConnectionType.getConnectionTypeId());

            if (dsConnectionTypeTriggers != null) {
                connectionType.setConnectionTypeTriggers(dsConnectionTypeTriggers.stream()
                        .map(dsConnectionTypeTrigger -> {
                            var connectionTypeTrigger = new ConnectionTypeTrigger();
                            connectionTypeTrigger.setTriggerName(dsConnectionTypeTrigger.getTriggerName());
                            connectionTypeTrigger.setStatementSetName(dsConnectionTypeTrigger.getStatementSetName());
                            return connectionTypeTrigger;
                        }).collect(Collectors.toSet()));
            } else {
                // Types without triggers get an empty set, so onSave can stream
                // getConnectionTypeTriggers without a null check.
                connectionType.setConnectionTypeTriggers(new HashSet<>());
            }
            return connectionType;
        }).toList();

        dsConnectionTriggers = connectionData.getConnectionTriggers();

        // The statement set list is replaced by the repository's, discarding any list set through
        // setStatementSets before the reload.
        dsStatementSets = connectionData.getStatementSets();
    }

    private void registerHotKeys() {
        // The hot keys are registered app-wide and call the parameterless overloads.
        hotKeyManager.registerOnApp(HotKey.EDIT, this::onEdit);
        hotKeyManager.registerOnApp(HotKey.CANCEL_RELOAD, this::onCancelOrClose);
        hotKeyManager.registerOnApp(HotKey.SAVE, this::onSave);
        hotKeyManager.registerOnApp(HotKey.EXPORT_CONNECTIONS, this::onExportConnections);
    }

    private void initAddLink(TransDbConnection transDb) {
        addLink.setOnAction(this::onAdd);
        // The create right is read once, so an authorization change only takes effect when init
        // runs again.
        boolean createRight = auth.isAuthorized(transDb, Right.EDITOR_SETTINGS_CONNECTIONS_CREATE);
        SimpleBooleanProperty createRightProperty = new SimpleBooleanProperty(createRight);
        // The link is enabled only while the tab is editable and the user may create connections.
        addLink.disableProperty().bind(editableProperty().not().or(createRightProperty.not()));
    }

    private void onAdd(ActionEvent actionEvent) {
        addConnection();
    }

    private void initTableRowFactory() {
        // Each row's initializer sets the handlers on the TableView itself, not on the row. Every
        // new row sets the same table-level handlers again, and Enter or a primary double click
        // edits the selected item.
        table.setRowFactory(tableView -> {
            return new TableRow<>() {
                {
                    tableView.setOnKeyPressed(event -> {
                        if (event.getCode().equals(KeyCode.ENTER)) {
                            edit();
                        }
                    });
                    tableView.setOnMouseClicked(event -> {
                        if (UserInputUtil.isPrimaryDoubleClick(event)) {
                            edit();
                            event.consume();
                        }
                    });
                }

                private void edit() {
                    RevertibleItem<Connection> selectedConnection = table.getSelectionModel().getSelectedItem();
                    if (selectedConnection != null) {
                        editConnection(selectedConnection);
                    }
                }
            };
        });
    }

    /**
     * The new id is the highest existing id plus one; for ids 3, 7 and 5 it is 8. With no rows,
     * setId is never called.
     */
    private void addConnection() {
        Connection newConnection = new Connection();

        if (tableFilter != null) {
            tableFilter.resetAllFilters();
        }

        // A snapshot of all rows, filtered or not, is taken before the dialog opens; the callback
        // below adds to this snapshot.
        List<RevertibleItem<Connection>> connectionItems = new ArrayList<>(connectionModelItems());

        connectionItems.stream()
                .map(RevertibleItem::getCurrentValue)
                .map(Connection::getId)
                .max(Long::compareTo)
                .ifPresent(id -> newConnection.setId(id + 1));

        // The true flag marks the item as new until a successful save clears it.
        RevertibleItem<Connection> newRevertibleItem = new RevertibleItem<>(newConnection, Connection.class, true);

        ConnectionEditView connectionEditView = new ConnectionEditView(
                newRevertibleItem.getCurrentValue(), ConnectionsCTL.this);
        SimpleStringProperty title = new SimpleStringProperty("Add connection");
        ConnectionToolBarDialog<ConnectionEditCTL> connectionToolBarDialog = new ConnectionToolBarDialog<>(
                title, connectionEditView, transDb, this::onEdit, auth, hotKeyManager);

        // The callback runs when the dialog closes. It adds the row only after Apply, and only
        // when neither the same item nor a row with the same id is already in the snapshot. It
        // then replaces the table items, marks the tab dirty, rebuilds the filter and selects the
        // new row.
        showTabScoped(connectionToolBarDialog, () -> {
            /* Only add the connection when the dialog was applied. */
            if (connectionToolBarDialog.getResult() != ButtonType.APPLY) {
                return;
            }
            /* Skip if the item or a connection with its id is already present. */
            if (connectionItems.stream()
                    .anyMatch(item -> item == newRevertibleItem
                            || Objects.equals(item.getCurrentValue().getId(), newConnection.getId())
                            )) {
                return;
            }
            connectionItems.add(newRevertibleItem);
            table.setItems(FXCollections.observableArrayList(connectionItems));
            setDirty();
            refreshTable();
            table.getSelectionModel().select(newRevertibleItem);
            table.scrollTo(newRevertibleItem);
        });
    }

    private List<RevertibleItem<Connection>> connectionModelItems() {
        if (tableFilter != null) {
            // The filter's backing list holds hidden rows too; a copy is returned either way.
            return new ArrayList<>(tableFilter.getBackingList());
        }
        return new ArrayList<>(table.getItems());
    }

    private void editConnection(RevertibleItem<Connection> selectedConnection) {
        // The dialog gets the row's current Connection object itself, so it edits that object
        // directly; no callback runs when it closes.
        ConnectionEditView connectionEditView = new ConnectionEditView(selectedConnection.getCurrentValue(), this);
        SimpleStringProperty title = new SimpleStringProperty("Edit connection");
        ConnectionToolBarDialog<ConnectionEditCTL> connectionToolBarDialog = new ConnectionToolBarDialog<>(
                title, connectionEditView, transDb, this::onEdit, auth, hotKeyManager);
        showTabScoped(connectionToolBarDialog, null);
    }

    /**
     * Tab that hosts Connections (for {@link EditorTab#trackDialog}).
     */
    public EditorTab<?> getOwnerTab() {
        // Returns null before init has set connectionsTabCTL.
        return connectionsTabCTL != null ? connectionsTabCTL.getOwnerTab() : null;
    }

    private void showTabScoped(ConnectionToolBarDialog<?> dialog, Runnable onHidden) {
        EditorTab<?> ownerTab = getOwnerTab();
        // Without an owner tab the dialog keeps its default modality and is not tracked by any
        // tab.
        if (ownerTab != null) {
            dialog.configureDialogModality(DialogModality.TAB_SCOPED, ownerTab);
            ownerTab.trackDialog(dialog);
        }
        if (onHidden != null) {
            dialog.setOnHidden(event -> onHidden.run());
        }
        dialog.show();
    }

    private void initTableColumns() {
        // Each factory wraps the row's current value in a new raw property, so the cells show the
        // current values rather than the originals.
        idColumn.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getCurrentValue().getId()));
        nameColumn.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getCurrentValue().getName()));
        sortingColumn.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getCurrentValue().getSorting()));
        prioColumn.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getCurrentValue().getPrio()));
        // Null priorities sort after every number in ascending order; for example 2, null, 1 sorts
        // to 1, 2, null.
        prioColumn.setComparator((s1, s2) -> Comparator.nullsLast(Comparator.<Long>naturalOrder()).compare(s1,s2));
        dbTypeColumn.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getCurrentValue().getConnectionType()));
        dbColorColumn.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getCurrentValue().getColor()));
        dbColorColumn.setCellFactory(column -> colorCellFactory());
        autoRefreshColumn.setCellValueFactory(cellData -> new SimpleObjectProperty(cellData.getValue().getCurrentValue().getAutoRefresh()));
        autoRefreshColumn.setCellFactory(column -> booleanCellFactory());
        // Each action cell follows the editable property and calls onDeleteAction for its row.
        actions.setCellFactory(column -> new ActionTableCell(editableProperty(), this::onDeleteAction, getOwnerTab()));
    }

    protected Void onDeleteAction(RevertibleItem<? extends Revertible> revertibleItem) {
        // Filters are reset and the items copied into a new list before the row is removed. The
        // row leaves only the table; the repository changes on the next save.
        tableFilter.resetAllFilters();
        ObservableList<RevertibleItem<Connection>> items = table.getItems();
        table.setItems(FXCollections.observableArrayList(items));
        table.getItems().remove(revertibleItem);
        setDirty();
        // Returns null to satisfy the Void result type of the delete callback.
        return null;
    }

    private Map<String, ConnectionType> loadConnectionTypeByNameMap() throws Exception {
        // Types are sorted by type name and keyed by getType, in a LinkedHashMap that keeps that
        // order. When two types share a key, the later one in sort order wins; for example, types
        // named a and b that both have type X leave X mapped to b's converted type.
        return repositoryService.getRepository(transDb).getConnectionData()
                .getConnectionTypes().stream()
                .sorted(Comparator.comparing(DsConnectionType::getConnectionTypeName))
                .map(ConnectionTypeConverter::convertDsConnectionType)
                .collect(Collectors.toMap(
                        ConnectionType::getType,
                        Function.identity(),
                        (a,b) -> b,
                        LinkedHashMap::new)
                );
    }

    private static TableCell<RevertibleItem<Connection>, Boolean> booleanCellFactory() {
        return new TableCell<>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells and null values show no graphic.
                if (!empty && item != null) {
                    CheckBox checkBox = new CheckBox();
                    checkBox.setSelected(item);
                    checkBox.setDisable(true); // Checkbox nicht interaktiv machen
                    setGraphic(checkBox);
                } else {
                    setGraphic(null);
                }
            }
        };
    }

    private static TableCell<RevertibleItem<Connection>, String> colorCellFactory() {
        return new TableCell<>() {
            // One rectangle per cell is reused each time the cell updates.
            private final Rectangle rectangle = new Rectangle(15, 15);

            @Override
            protected void updateItem(String hexColor, boolean empty) {
                super.updateItem(hexColor, empty);
                if (!empty && hexColor != null) {
                    try {
                        // Color.web parses web color strings such as "#ff0000"; any value it
                        // rejects is drawn black instead of failing the cell.
                        rectangle.setFill(Color.web(hexColor));
                    } catch (IllegalArgumentException e) {
                        rectangle.setFill(Color.BLACK);
                    }
                    setGraphic(rectangle);
                } else {
                    setGraphic(null);
                }
            }
        };
    }

    private void createNewFilter() {
        // The items are copied into a fresh list before TableFilter wraps the table.
        table.setItems(FXCollections.observableArrayList(table.getItems()));
        tableFilter = TableFilter.forTableView(table)
                .excludedColumns(actions)
                .apply();
    }
}
