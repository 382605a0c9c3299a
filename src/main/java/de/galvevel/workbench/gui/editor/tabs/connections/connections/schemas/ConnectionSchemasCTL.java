/*
 * Shows the schemas of the connection chosen in ConnectionsCTL in a filterable table and lets the
 * user add, edit and delete them through tab-scoped dialogs. init must run first to wire the table
 * and the add link; setConnection then loads a connection's schemas, each wrapped in a
 * RevertibleItem. Every add or delete rebuilds the table's item list and filter, then writes the
 * current schemas back onto the connection and marks ConnectionsCTL dirty. Editing an existing
 * schema changes the schema object in place and only refreshes the table when the dialog closes.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.connections.schemas;

import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.tablefilter.TableFilter;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ConnectionsModel;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.connections.ActionTableCell;
import de.galvevel.workbench.gui.editor.tabs.connections.ConnectionToolBarDialog;
import de.galvevel.workbench.gui.editor.tabs.connections.Revertible;
import de.galvevel.workbench.gui.editor.tabs.connections.RevertibleItem;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.Connection;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.ConnectionsCTL;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.gui.util.UserInputUtil;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;

import org.springframework.beans.BeanUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller for editing a transDb connections schema.
 */
@Component
@Scope("prototype")
public class ConnectionSchemasCTL extends BaseCTL {

    @FXML
    private Hyperlink addLink;
    /**
     * Each row wraps a ConnectionSchema; getCurrentValue gives the schema that is shown and saved.
     */
    @FXML
    private TableView<RevertibleItem<ConnectionSchema>> table;
    @FXML
    private TableColumn<RevertibleItem<ConnectionSchema>, String> nameColumn;
    @FXML
    private TableColumn<RevertibleItem<? extends Revertible>, HBox> actions;

    @Inject
    private HotKeyManager hotKeyManager;
    @Inject
    private Authorization authorization;
    @Inject
    private ConnectionsModel connectionsModel;

    // The transdb connection to be set
    private TransDbConnection transDbConnection;
    private Connection connection;
    private ConnectionsCTL connectionsCTL;
    /**
     * True only while setConnection has been given a non-null connection; it gates the add link.
     */
    private final SimpleBooleanProperty enableAddLinkWhenSelectedProperty = new SimpleBooleanProperty(false);

    /**
     * Holds a copy of the Connection for the ability to revert changes.
     */
    private Connection initialConnection;

    private TableFilter<RevertibleItem<ConnectionSchema>> tableFilter;
    private TableFilter.Builder<RevertibleItem<ConnectionSchema>> tableFilterBuilder;

    /**
     * Initializes the Controller
     */
    public void init(ConnectionsCTL connectionsCTL) {
        this.connectionsCTL = connectionsCTL;
        transDbConnection = connectionsCTL.getTransDbConnection();
        tableFilterBuilder = TableFilter.forTableView(table).excludedColumns(actions);

        // The add link is enabled only when all three hold: the user has the create right for this
        // transdb connection, the controller is editable, and a connection is set.
        this.addLink.disableProperty()
                .bind(authorization.isAuthorizedProperty(transDbConnection, Right.EDITOR_SETTINGS_CONNECTIONS_CREATE)
                        .not()
                        .or(editableProperty().not()
                                .or(enableAddLinkWhenSelectedProperty.not())));
        this.addLink.setOnAction(this::onAdd);
        // Builds a new property from the current name each time a cell is filled, not bound to the
        // schema, so a renamed schema shows its new name only after table.refresh().
        nameColumn.setCellValueFactory(item -> new SimpleStringProperty(item.getValue().getCurrentValue().getName()));
        // Each action cell routes its delete action to onDeleteAction with that row's item.
        actions.setCellFactory(param -> new ActionTableCell(editableProperty(), this::onDeleteAction, connectionsCTL.getOwnerTab()));
        initTableRowFactory();
    }

    /**
     * Initializes the TableRow factory for the schema table.<br>
     *     - Double click or ENTER opens the selected schema in an edit dialog.
     */
    private void initTableRowFactory() {
        this.table.setRowFactory(view -> new TableRow<>() {
            {
                // The handlers are set on the table itself, not on the row, and act on the current
                // selection. A primary double click or ENTER anywhere in the table opens the
                // selected schema, and nothing happens when no row is selected.
                view.setOnMouseClicked(event -> {
                    if (UserInputUtil.isPrimaryDoubleClick(event)) {
                        RevertibleItem<ConnectionSchema> selectedItem = table.getSelectionModel().getSelectedItem();
                        if (selectedItem != null) {
                            editConnectionSchema(selectedItem);
                        }
                        event.consume();
                    }
                });
                view.setOnKeyPressed(event -> {
                    if (event.getCode().equals(KeyCode.ENTER)) {
                        RevertibleItem<ConnectionSchema> selectedItem = table.getSelectionModel().getSelectedItem();
                        if (selectedItem != null) {
                            editConnectionSchema(selectedItem);
                        }
                    }
                });
            }
        });
    }

    private void editConnectionSchema(RevertibleItem<ConnectionSchema> selectedItem) {
        // isNew is false, so saving in the dialog only renames the schema object already held by
        // the row; the refresh when the dialog hides makes the new name appear.
        ConnectionSchemaEditView connectionSchemaEditView = new ConnectionSchemaEditView(selectedItem.getCurrentValue(), this, false);
        SimpleStringProperty title = new SimpleStringProperty("Edit Schema connection");
        ConnectionToolBarDialog<ConnectionSchemaEditCTL> connectionToolBarDialog = new ConnectionToolBarDialog<>(title, connectionSchemaEditView, this.transDbConnection, this.connectionsCTL::onEdit, authorization, this.hotKeyManager);
        showTabScoped(connectionToolBarDialog, () -> table.refresh());
    }

    /**
     * Sets the Connection object that has to hold the schemas.
     *
     * @param connection the Connection object that has to hold the schemas
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
        this.enableAddLinkWhenSelectedProperty.set(connection != null);
        // Only the first non-null connection triggers reset, while initialConnection is still
        // null. After that initialConnection stays set, so a later non-null connection updates
        // this.connection without reloading the table from its schemas.
        if (this.connection != null && initialConnection == null) {
            reset(this.connection);
        }
        // A null connection empties the table but keeps initialConnection, and the add link
        // becomes disabled.
        if (connection == null) {
            table.getItems().clear();
            table.refresh();
        }
    }

    /**
     * Resets the Connection object and the table and copies the values from the given Connection.
     *
     * @param connection the Connection with the current values
     */
    private void reset(Connection connection) {
        initialConnection = new Connection();
        // Spring copies each readable and writable bean property through its getter and setter.
        // The copy therefore shares the same schema list and trigger set references as the given
        // connection rather than holding copies of them.
        BeanUtils.copyProperties(connection, initialConnection);
        List<RevertibleItem<ConnectionSchema>> revertibleItems = connection.getConnectionSchemas().stream()
                .map(c -> new RevertibleItem<>(c, ConnectionSchema.class))
                .toList();
        table.setItems(FXCollections.observableArrayList(revertibleItems));
        recreateTableFilter();
    }

    private void recreateTableFilter() {
        // Copies the current items into a new observable list, then builds a fresh filter over the
        // table and keeps it in tableFilter.
        table.setItems(FXCollections.observableArrayList(table.getItems()));
        tableFilterBuilder = TableFilter.forTableView(table).excludedColumns(actions);
        tableFilter = tableFilterBuilder.apply();
    }

    private void refreshTable() {
        table.refresh();
        recreateTableFilter();
    }

    private void onAdd(ActionEvent actionEvent) {
        // A new empty schema opened with isNew true. It reaches the table only if the dialog is
        // saved, through ConnectionSchemaEditCTL calling addConnectionSchema, so no onHidden
        // refresh is passed here.
        ConnectionSchema connectionSchema = new ConnectionSchema();
        ConnectionSchemaEditView connectionSchemaEditView = new ConnectionSchemaEditView(connectionSchema, this, true);
        SimpleStringProperty title = new SimpleStringProperty("Edit Schema connection");
        ConnectionToolBarDialog<ConnectionSchemaEditCTL> connectionToolBarDialog = new ConnectionToolBarDialog<>(title, connectionSchemaEditView, this.transDbConnection, this.connectionsCTL::onEdit, authorization, this.hotKeyManager);
        showTabScoped(connectionToolBarDialog, null);
    }

    private void showTabScoped(ConnectionToolBarDialog<?> dialog, Runnable onHidden) {
        EditorTab<?> ownerTab = connectionsCTL.getOwnerTab();
        // With an owner tab the dialog becomes tab-scoped and is tracked by that tab; without one
        // it is shown with the dialog's own default modality.
        if (ownerTab != null) {
            dialog.configureDialogModality(DialogModality.TAB_SCOPED, ownerTab);
            ownerTab.trackDialog(dialog);
        }
        if (onHidden != null) {
            dialog.setOnHidden(event -> onHidden.run());
        }
        dialog.show();
    }

    public void addConnectionSchema(ConnectionSchema connectionSchema) {
        // Works on a copy of the items and replaces the table's list, then rebuilds the filter.
        // The list must be replaced before onSave, because onSave reads the table's items to
        // rebuild the connection's schemas.
        List<RevertibleItem<ConnectionSchema>> items = new ArrayList<>(table.getItems());
        items.add(new RevertibleItem<>(connectionSchema, ConnectionSchema.class, true));
        table.setItems(FXCollections.observableArrayList(items));
        recreateTableFilter();
        onSave();
        table.refresh();
    }

    private Void onDeleteAction(RevertibleItem<? extends Revertible> revertibleItem) {
        List<RevertibleItem<ConnectionSchema>> items = new ArrayList<>(table.getItems());
        // Removes the first item equal to the given one; if none matches, the list is unchanged
        // but is still saved and the connection is still marked dirty.
        items.remove(revertibleItem);
        table.setItems(FXCollections.observableArrayList(items));
        recreateTableFilter();
        onSave();
        table.refresh();
        // Returns null only to satisfy the Void result type this method reference needs.
        return null;
    }

    private void onSave() {
        // Requires a connection set by setConnection, otherwise it throws a NullPointerException.
        // Stream.toList gives an unmodifiable list, so the connection's schema list is replaced by
        // one that cannot be added to or removed from directly.
        connection.setConnectionSchemas(table.getItems().stream().map(RevertibleItem::getCurrentValue).toList());
        connectionsCTL.setDirty();
    }

}
