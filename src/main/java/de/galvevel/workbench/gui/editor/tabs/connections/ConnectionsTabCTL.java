/*
 * Controller for the connections editor tab. On the first init it puts the connections table view
 * in the left pane. It then builds a toolbar whose edit, save, cancel and export actions call the
 * connections presenter, and wires the schema, trigger, connection type and statement set subtabs
 * to that presenter. Selection listeners on the connections table and the connection types table
 * swap in a detail view cached per selected item, so going back to an item reuses its view. Later
 * init calls only reload the toolbar's edit info, and cleanUp clears presenters, caches and tab
 * content and nulls the presenter that init checks.
 */
package de.galvevel.workbench.gui.editor.tabs.connections;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.Connection;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.ConnectionsCTL;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.ConnectionsView;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.schemas.ConnectionSchemaView;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.schemas.ConnectionSchemasCTL;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.triggers.ConnectionTriggerView;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.triggers.ConnectionTriggersCTL;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.ConnectionType;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.ConnectionTypesCTL;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.ConnectionTypesView;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.triggers.ConnectionTypeTriggerCTL;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.triggers.ConnectionTypeTriggerView;
import de.galvevel.workbench.gui.editor.tabs.connections.statementsets.StatementSetView;
import de.galvevel.workbench.gui.editor.tabs.connections.toolbar.ConnectionsToolbar;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.text.Text;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ConnectionsTabCTL extends BaseCTL {

    private static final Logger LOGGER = Logger.getLogger(ConnectionsTabCTL.class.getName());

    /**
     * Injected from the FXML; its items must already hold an entry at index 0, because init
     * replaces that entry with the connections table view and set on an empty list throws.
     */
    @FXML
    private SplitPane connectionsSplitPane;
    @FXML
    private Tab schemasTab;
    @FXML
    private Tab connectionTriggersTab;
    /**
     * Also injected from the FXML; it needs at least two items, as index 0 takes the connection
     * types table and index 1 the trigger view of the selected type.
     */
    @FXML
    private SplitPane connectionTypesSplitPane;
    @FXML
    private Tab statementSetTab;

    /**
     * Supplies the edit info text the toolbar shows when it is built and on every later init.
     */
    @Inject
    private EditInfoLoader editInfoLoader;

    /**
     * Caches of one detail view per selected item, so switching back to an item shows the same
     * view instead of a new one; lookups rely on the equals and hashCode of the key types.
     */
    private final Map<ConnectionType, ConnectionTypeTriggerView> connectionTypeTriggerViewMap = new HashMap<>();
    private final Map<Connection, ConnectionTriggerView> connectionTriggerViewMap = new HashMap<>();
    private final Map<Connection, ConnectionSchemaView> connectionSchemaViewMap = new HashMap<>();

    private ConnectionsToolbar connectionsToolbar;
    /**
     * Non-null only between the first init and cleanUp; init uses it to tell a first build from a
     * refresh.
     */
    private ConnectionsCTL connectionsCTL;
    private EditorTab<?> ownerTab;

    public void setOwnerTab(EditorTab<?> ownerTab) {
        this.ownerTab = ownerTab;
    }

    public EditorTab<?> getOwnerTab() {
        return ownerTab;
    }

    public void init(TransDbConnection transDb) throws Exception {

        if (connectionsCTL == null) {

            // The tab is editable exactly when the connection's edit setting is; the statement set
            // view later gets this same property.
            this.editableProperty().bind(transDb.editSettingsConnectionsProperty());

            ConnectionsView connectionsView = new ConnectionsView(transDb, this);
            connectionsCTL = connectionsView.getPresenter();
            connectionsSplitPane.getItems().set(0, connectionsView.getView());

            // The toolbar must exist before the subtabs are set up, since the statement set tab
            // and the connection type listener register refreshables on it.
            connectionsToolbar = new ConnectionsToolbar(transDb, editInfoLoader,
                    this.connectionsCTL::onEdit, this.connectionsCTL::onSave,
                    this.connectionsCTL::onCancelOrClose, this.connectionsCTL::onExportConnections);

            // Schemas and triggers each add their own listener to the same connections table
            // selection, so one selection change updates both tabs.
            initConnectionSchemaTab();
            initConnectionTriggerTab(transDb);
            initConnectionTypesTab();
            initStatementSetTab();
        } else {
            // set up again after a save, a cancel or a lost lock: the toolbar shows the new edit info
            transDb.setConnectionsEditInfo(editInfoLoader.loadConnectionEditInfo(transDb));
            connectionsToolbar.refresh(new Text(transDb.getConnectionsEditInfo().getEditInfoString()));
        }

    }

    @Override
    public void cleanUp() {
        // Base cleanup runs first, then the connections presenter, then the cached trigger
        // presenters through clearReferences.
        super.cleanUp();

        connectionsCTL.cleanUp();
        clearReferences();
        connectionsToolbar = null;

        // clearReferences has already emptied the two trigger maps; these clears also drop the
        // cached schema views.
        this.connectionTypeTriggerViewMap.clear();
        this.connectionTriggerViewMap.clear();
        this.connectionSchemaViewMap.clear();
        // Empties the split pane and detaches the schema, trigger and statement set views from
        // their tabs.
        this.connectionsSplitPane.getItems().clear();

        statementSetTab.setContent(null);
        connectionTriggersTab.setContent(null);
        schemasTab.setContent(null);

        connectionsCTL = null;
    }

    private void initStatementSetTab() {
        // The statement set presenter is registered as a refreshable with the toolbar.
        StatementSetView statementSetView = new StatementSetView(editableProperty(), connectionsCTL);
        connectionsToolbar.addRefreshable(statementSetView.getPresenter());
        statementSetTab.setContent(statementSetView.getView());
    }

    private void initConnectionTypesTab() {
        // The types table is built from the connection types returned by the connections
        // presenter.
        ConnectionTypesView connectionTypesView = new ConnectionTypesView(connectionsCTL.getConnectionTypes());
        ConnectionTypesCTL connectionTypesCTL = connectionTypesView.getPresenter();
        this.connectionTypesSplitPane.getItems().set(0, connectionTypesView.getView());

        TableView<ConnectionType> table = connectionTypesCTL.getTable();
        // On each selection the trigger view for the selected type comes from the cache or is
        // created; a creation failure is logged, shown in a dialog and leaves the right pane
        // unchanged.
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            final ConnectionType selectedConnectionType = newValue;

            ConnectionTypeTriggerView connectionTypeTriggerView = null;
            if (this.connectionTypeTriggerViewMap.containsKey(selectedConnectionType)) {
                connectionTypeTriggerView = this.connectionTypeTriggerViewMap.get(selectedConnectionType);
            } else {
                try {
                    connectionTypeTriggerView = new ConnectionTypeTriggerView(connectionsCTL);
                    if (connectionTypesView.getPresenter() instanceof HasRefreshableData) {
                        connectionsToolbar.addRefreshable((HasRefreshableData) connectionTypesView.getPresenter());
                    }
                } catch (Exception e) {
                    LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load connection type triggers", e);
                }
            }

            if (connectionTypeTriggerView != null) {
                // A new view enters the cache only here, so a failed creation is never cached.
                // When the selection clears the type is null, which HashMap accepts as a key, so a
                // view is cached for null too.
                this.connectionTypeTriggerViewMap.put(selectedConnectionType, connectionTypeTriggerView);
                this.connectionTypesSplitPane.getItems().set(1, connectionTypeTriggerView.getView());

                final ConnectionTypeTriggerCTL connectionTypeTriggerCTL = connectionTypeTriggerView.getPresenter();
                connectionTypeTriggerCTL.setConnectionType(selectedConnectionType);
            }
        });
    }

    private void initConnectionSchemaTab() {

        // Shown while no connection is selected; it is never cached and gets a null connection
        // each time the selection clears.
        final ConnectionSchemaView emptyConnectionSchemaView = new ConnectionSchemaView(this.connectionsCTL);
        this.schemasTab.setContent(emptyConnectionSchemaView.getView());

        this.connectionsCTL.getConnectionsTable().getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> {

                    final RevertibleItem<Connection> selectedConnection = newValue;
                    if (selectedConnection != null) {
                        final Connection currentValue = selectedConnection.getCurrentValue();

                        ConnectionSchemaView connectionSchemaView;
                        if (this.connectionSchemaViewMap.containsKey(currentValue)) {
                            connectionSchemaView = this.connectionSchemaViewMap.get(currentValue);
                        } else {
                            connectionSchemaView = new ConnectionSchemaView(this.connectionsCTL);
                            this.connectionSchemaViewMap.put(currentValue, connectionSchemaView);
                        }

                        final ConnectionSchemasCTL connectionSchemasCTL = connectionSchemaView.getPresenter();
                        // Rebinding on each selection ties the tab's dirty flag to the schema
                        // presenter now shown; JavaFX bind drops the previous binding, so earlier
                        // schema views no longer affect it.
                        this.isDirty().bind(connectionSchemasCTL.isDirty());

                        this.schemasTab.setContent(connectionSchemaView.getView());
                        connectionSchemasCTL.setConnection(currentValue);

                        // The schema presenter's editable state follows the connections presenter
                        // rather than this tab's property.
                        connectionSchemasCTL.editableProperty().bind(this.connectionsCTL.editableProperty());
                    } else {
                        schemasTab.setContent(emptyConnectionSchemaView.getView());
                        emptyConnectionSchemaView.getPresenter().setConnection(null);
                    }
                });

    }

    private void initConnectionTriggerTab(TransDbConnection transDbConnection) {

        TableView<RevertibleItem<Connection>> connectionsTable = connectionsCTL.getConnectionsTable();
        connectionsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            final RevertibleItem<Connection> selectedConnection = newValue;
            if (selectedConnection != null) {
                final Connection selectedConnectionValue = selectedConnection.getCurrentValue();

                ConnectionTriggerView connectionTriggerView;
                if (this.connectionTriggerViewMap.containsKey(selectedConnectionValue)) {
                    connectionTriggerView = this.connectionTriggerViewMap.get(selectedConnectionValue);
                } else {
                    // The view is cached before its connection is loaded, so a view whose
                    // setConnection fails stays cached and is reused on the next selection of that
                    // connection.
                    connectionTriggerView = new ConnectionTriggerView(this.connectionsCTL);
                    this.connectionTriggerViewMap.put(selectedConnectionValue, connectionTriggerView);
                }

                this.connectionTriggersTab.setContent(connectionTriggerView.getView());

                final ConnectionTriggersCTL connectionTriggersCTL = connectionTriggerView.getPresenter();
                try {
                    // A load failure is logged and shown in a dialog, while the view stays in the
                    // tab.
                    connectionTriggersCTL.setConnection(selectedConnectionValue, transDbConnection);
                } catch (Exception e) {
                    LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load connection triggers", e);
                }
            } else {
                // Unlike the schema tab, no placeholder is shown here; the tab is left empty.
                this.connectionTriggersTab.setContent(null);
            }
        });

    }

    /**
     * Null before the first init and after cleanUp.
     */
    public ToolBar getToolbar() {
        return this.connectionsToolbar;
    }

    /**
     * Also called from cleanUp: each cached trigger presenter is cleared before its map is
     * emptied. A failure in one connection trigger presenter is logged and the loop goes on with
     * the rest, while an exception from a connection type trigger presenter propagates to the
     * caller.
     */
    public void clearReferences() {
        this.connectionTypeTriggerViewMap.values()
                .forEach((connectionTypeTriggerView) -> connectionTypeTriggerView.getPresenter().clear());
        this.connectionTypeTriggerViewMap.clear();
        this.connectionTriggerViewMap.values().forEach((connectionTriggerView) -> {
            try {
                connectionTriggerView.getPresenter().clear();
            } catch (Exception e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Clear connection triggers", e);
            }
        });
        this.connectionTriggerViewMap.clear();
    }
}
