/*
 * Lets the user name a DDL artifact and pick a database, schema and table from chained
 * FilterComboBoxes, then turns an OK press into a ScriptParameters value. The constructor calls
 * initGrid, which loads the databases from ObjectDialogModel and wires the selection listeners.
 * Choosing a database reloads the schemas, choosing a schema reloads the tables, and choosing a
 * table copies its name into the name field. Each loader selects its first entry, so one database
 * selection runs down to a preselected table. The refresh button reloads metadata for the selected
 * database and then the table list.
 */
package de.galvevel.workbench.gui.editor.tree.item.artifact;

import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.combobox.FilterComboBox;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ExtDatabase;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ExtDatabaseSchema;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.ObjectDialogModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity.ExtDatabaseObject;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * A dialog to select an external database and table for DDL script generation.
 */
public class CreateDdlScriptDialog extends Dialog<CreateDdlScriptDialog.ScriptParameters> {
    private static final Logger LOGGER = Logger.getLogger(CreateDdlScriptDialog.class.getName());

    private final TransDbConnection transDbConnection;
    private final ObjectDialogModel objectDialogModel;

    private FilterComboBox<ExtDatabase> databaseComboBox;
    private FilterComboBox<ExtDatabaseSchema> schemaComboBox;
    private FilterComboBox<String> tableComboBox;
    private javafx.scene.control.Button refreshButton;
    private CheckBox versioningCheckBox;
    private TextField nameField;

    /**
     * Create the dialog.
     *
     * @param transDbConnection The database connection to operate on.
     * @param objectDialogModel The dialog model for loading data.
     */
    public CreateDdlScriptDialog(TransDbConnection transDbConnection, ObjectDialogModel objectDialogModel) {
        this.transDbConnection = transDbConnection;
        this.objectDialogModel = objectDialogModel;
        // Makes the active window from DialogDefault the owner of this dialog.
        initOwner(DialogDefault.getActiveWindow());
        setTitle("Create DSDB-Artifact");
        setHeaderText("Create DSDB-Artifact by selecting a Table.");
        //get the correct icon for this dialog
        setGraphic(IconService.getIconAsImageView(32L, transDbConnection, 32));
        initGrid();
        // Returns null on Cancel, or on OK when a selection is missing or the name is empty.
        // showAndWait then yields an empty Optional, so callers only get parameters when all four
        // inputs are present.
        setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                var selectedDatabase = databaseComboBox.getSelectionModel().getSelectedItem();
                var selectedSchema = schemaComboBox.getSelectionModel().getSelectedItem();
                var selectedTable = tableComboBox.getSelectionModel().getSelectedItem();
                var name = nameField.getText();
                if (selectedDatabase != null && selectedSchema != null && selectedTable != null && name != null && !name.isEmpty()) {
                    // The database goes in as the id from getMappedPK() and the schema as its
                    // name, not as entity objects.
                    return new ScriptParameters(name, selectedDatabase.getMappedPK().getId(), selectedSchema.getSchema(), selectedTable, versioningCheckBox.isSelected());
                }
            }
            return null;
        });
    }

    /**
     * Builds a two-column grid with labels on the left and inputs on the right (name, database
     * with refresh button, schema, table, versioning), then loads the databases. The listeners are
     * registered before the first database is selected, so that initial selection already triggers
     * the schema and table loads.
     */
    private void initGrid() {
        var grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new javafx.geometry.Insets(20, 10, 10, 10));
        
        Label databaseLabel = createLable("Database:");

        databaseComboBox = new FilterComboBox<>();
        databaseComboBox.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(databaseComboBox, Priority.ALWAYS);
        
        refreshButton = new javafx.scene.control.Button("");
        refreshButton.setGraphic(IconService.getIconAsImageView(IconSize.PIX16, Icon.LOAD));
        refreshButton.setTooltip(new BeautyToolTip("Refresh metadata from database"));
        refreshButton.setOnAction(e -> refreshMetadata());
        
        Label schemaLabel = createLable("Schema:");

        schemaComboBox = new FilterComboBox<>();
        schemaComboBox.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(schemaComboBox, Priority.ALWAYS);
        
        Label tableLabel = createLable("Table:");

        tableComboBox = new FilterComboBox<>();
        tableComboBox.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(tableComboBox, Priority.ALWAYS);

        var databaseBox = new HBox(5);
        databaseBox.getChildren().addAll(databaseComboBox, refreshButton);
        // Lets the database combo box take whatever row width the refresh button leaves free.
        HBox.setHgrow(databaseComboBox, Priority.ALWAYS);

        Label nameLabel = createLable("Name:");

        nameField = new TextField();
        nameField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(nameField, Priority.ALWAYS);
        
        grid.add(nameLabel, 0, 0);
        grid.add(nameField, 1, 0);
        grid.add(databaseLabel, 0, 1);
        grid.add(databaseBox, 1, 1);
        grid.add(schemaLabel, 0, 2);
        grid.add(schemaComboBox, 1, 2);
        grid.add(tableLabel, 0, 3);
        grid.add(tableComboBox, 1, 3);
        
        versioningCheckBox = new CheckBox("Versioning");
        grid.add(versioningCheckBox, 1, 4);

        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Every change of the table selection overwrites the name field, so a name typed before
        // picking a table is replaced.
        tableComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            nameField.setText(newValue);
        });

        //Load data
        try {
            List<ExtDatabase> databases = objectDialogModel.getExtDatabases(transDbConnection);
            // Sorts in place by getSorting, so getExtDatabases must return a modifiable list;
            // otherwise this throws and ends in the catch below.
            databases.sort(Comparator.comparing(ExtDatabase::getSorting));
            databaseComboBox.setItems(FXCollections.observableArrayList(databases));
            
            databaseComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue != null) {
                    loadSchemas(newValue);
                }
            });

            // Reads the database from its combo box rather than from a listener argument. When
            // loadSchemas selects a schema, the database selection has already switched, so this
            // returns the newly chosen database.
            schemaComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue != null) {
                    loadTables(databaseComboBox.getSelectionModel().getSelectedItem(), newValue);
                }
            });

            if (!databases.isEmpty()) {
                databaseComboBox.getSelectionModel().select(0);
            }
        } catch (Exception e) {
            // If loading fails, the error is logged and shown in a dialog, and any listeners after
            // the failing call are not registered.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load databases", e);
        }
    }

    /**
     * Right-aligns the label text so it sits next to its input column.
     */
    private Label createLable(String text) {
		Label databaseLabel = new Label(text);
		databaseLabel.setAlignment(Pos.BASELINE_RIGHT);
		return databaseLabel;
	}

    /**
     * Replaces the schema list with the database's schemas sorted by name and selects the first
     * one, which loads its tables through the schema listener. With no schemas, nothing is
     * selected and loadTables is not triggered.
     */
    private void loadSchemas(ExtDatabase database) {
        try {
            List<ExtDatabaseSchema> schemas = objectDialogModel.getExtDatabaseSchemasByExtDb(transDbConnection, database);
            schemas.sort(Comparator.comparing(ExtDatabaseSchema::getSchema));
            schemaComboBox.setItems(FXCollections.observableArrayList(schemas));
            if (!schemas.isEmpty()) {
                schemaComboBox.getSelectionModel().select(0);
            }
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load schemas", e);
        }
    }

    /**
     * Fills the table box with the schema's object names sorted alphabetically. Selecting the
     * first name also fills the name field through the table listener.
     */
    private void loadTables(ExtDatabase database, ExtDatabaseSchema schema) {
        try {
            List<ExtDatabaseObject> tables = objectDialogModel.getExtDatabaseObjectsByExtDbAndSchema(transDbConnection, database, schema);
            List<String> tableNames = tables.stream().map(ExtDatabaseObject::getName).sorted().toList();
            tableComboBox.setItems(FXCollections.observableArrayList(tableNames));
            if (!tableNames.isEmpty()) {
                tableComboBox.getSelectionModel().select(0);
            }
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load tables", e);
        }
    }

    /**
     * Asks the model to refresh its data for the selected database, then reloads only the table
     * list for the current schema. The database and schema lists are not reloaded.
     */
    private void refreshMetadata() {
        try {
            var selectedDatabase = databaseComboBox.getSelectionModel().getSelectedItem();
            objectDialogModel.refreshData(transDbConnection, selectedDatabase);
            loadTables(selectedDatabase, schemaComboBox.getSelectionModel().getSelectedItem());
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Refresh metadata", e);
        }
    }

    /**
     * Immutable result of the dialog, holding the artifact name, database id, schema name, table
     * name and versioning flag as they were when OK was pressed.
     */
    public static class ScriptParameters {
        private final String name;
        private final long databaseId;
        private final String schemaName;
        private final String tableName;
        private final boolean versioning;

        public ScriptParameters(String name, long databaseId, String schemaName, String tableName, boolean versioning) {
            this.name = name;
            this.databaseId = databaseId;
            this.schemaName = schemaName;
            this.tableName = tableName;
            this.versioning = versioning;
        }

        public long getDatabaseId() { return databaseId; }
        public String getSchemaName() { return schemaName; }
        public String getTableName() { return tableName; }
        public boolean isVersioning() { return versioning; }
        public String getName() { return name; }
    }
}
