/*
 * Shows the tabular data of a deployment version entry in a JavaFX table and moves it to and from
 * the system clipboard as SQL insert statements. The constructor binds a local editable flag to
 * the artifact controller, builds the toolbar and table, and loads the version's data. loadData
 * hands the first data entry's columns and rows to loadDataFromSql, which rebuilds the table's
 * columns and row lists. Import reads clipboard text, parses it into one data entry, reloads the
 * table, replaces the version's data and marks the controller dirty. Export turns the first loaded
 * entry back into insert statements on the clipboard.
 */
package de.galvevel.workbench.gui.editor.tabs.artifact.deploymentobject;

import de.datasqill.entity.deployment.DeploymentDataEntry;
import de.datasqill.entity.deployment.DeploymentVersionEntry;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.util.TableUtil;
import de.galvevel.workbench.gui.editor.tabs.artifact.ArtifactContentCTL;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.log.LogUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

@SuppressWarnings("PMD.UnusedPrivateMethod")
public class DataEntryArea extends BorderPane {

    private static final Logger LOGGER = Logger.getLogger(DataEntryArea.class.getName());
    private final DeploymentVersionEntry deploymentVersionEntry;
    private final ArtifactContentCTL artifactContentCTL;
    private final SearchQuery searchQuery;

    private final TableView<ObservableList<Object>> tableView;
    private final Label statusLabel;
    private List<DeploymentDataEntry> dataEntryList;

    /**
     * Mirrors the controller's editable state through a binding set in the constructor, so it
     * can't be set directly; it gates the import button and the Ctrl+V shortcut.
     */
    private final BooleanProperty editableProperty = new SimpleBooleanProperty(false);

    public DataEntryArea(DeploymentVersionEntry deploymentVersionEntry, ArtifactContentCTL artifactContentCTL) {
        this.deploymentVersionEntry = deploymentVersionEntry;
        this.artifactContentCTL = artifactContentCTL;
        editableProperty.bind(artifactContentCTL.editableProperty());

        // The table and search query exist before setupTableView. The status label is created
        // before loadData, because loadDataFromSql writes to it.
        this.tableView = new TableView<>();
        this.searchQuery = artifactContentCTL.getCurrentSearchQuery();
        setupTableView();

        this.statusLabel = new Label("Ready");

        EventHandler<ActionEvent> importEventEventHandler = e -> {
            onImport();
            tableView.refresh();
        };
        EventHandler<ActionEvent> exportEventEventHandler = e -> onExport();
        // Import also refreshes the table right away, on top of the refresh importInsertStatements
        // queues with Platform.runLater.
        ToolbarIconButton importButton = new ToolbarIconButton(importEventEventHandler, Icon.EDITOREXPORTUPLOAD, "Import by insert statements.");
        ToolbarIconButton exportButton = new ToolbarIconButton(exportEventEventHandler, Icon.EDITOREXPORTDOWNLOAD, "Export as insert statements.");
        // Import changes the version's data, so it is enabled only while the controller is
        // editable; export stays available at all times.
        importButton.disableProperty().bind(editableProperty.not());
        HBox importExportHBox = new HBox(importButton, exportButton);
        importExportHBox.setSpacing(5d);

        VBox controls = new VBox(2d);
        controls.setPadding(new Insets(0, 2d, 2d, 2d));
        controls.getChildren().add(importExportHBox);

        setTop(controls);
        setCenter(tableView);
        setBottom(statusLabel);
        TableUtil.configureExpandingTable(tableView);

        loadData(deploymentVersionEntry.getData());
    }

    private void onExport() {
        // Covers both a null list, when the version had no data, and an empty one.
        if (dataEntryList == null || dataEntryList.isEmpty()) {
            DialogDefault.infoDialog("No content available", "Export Data");
        } else {
            // Only the first data entry is exported, matching loadData, which displays only the
            // first entry; nothing reaches the clipboard when the parser returns an empty string.
            String insertStatements = InsertStatementParser.parseDataEntry(dataEntryList.get(0));
            if (!insertStatements.isEmpty()) { // copy to clipboard
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                final ClipboardContent content = new ClipboardContent();
                content.putString(insertStatements);
                clipboard.setContent(content);
            }
        }
    }

    /**
     * Reads text from the system clipboard.
     *
     * @return The text content of the clipboard, or null if no text is available.
     */
    public static String readClipboardText() {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard.hasString()) {
            return clipboard.getString();
        }
        return null;
    }

    private void onImport() {
        // A null result means the clipboard holds no text, and then the import silently does
        // nothing.
        String sqlFromClipBoard = readClipboardText();
        if (sqlFromClipBoard != null) {
            try {
                importInsertStatements(deploymentVersionEntry, sqlFromClipBoard);
            } catch (Exception e) {
                // Any parse or load failure is logged and shown in a dialog, so the table and the
                // version's data stay as they were when parsing throws.
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Import insert statements", e);
            }
        }
    }

    private void importInsertStatements(final DeploymentVersionEntry deploymentVersionEntry,
                                        final String sql) {
        // The whole clipboard text becomes a single data entry. The table is reloaded from it
        // before the entry replaces the version's data, and the controller is then marked dirty so
        // the change can be saved.
        final DeploymentDataEntry deploymentDataEntry = InsertStatementParser.parseInsertStatements(sql);
        loadData(List.of(deploymentDataEntry));
        deploymentVersionEntry.setData(List.of(deploymentDataEntry));
        artifactContentCTL.setDirty(true);
        Platform.runLater(() -> tableView.refresh());
    }

    private void setupTableView() {
        tableView.setEditable(false);

        // highlight rows
        tableView.setRowFactory(tv -> new TableRow<>() {
            {
                // Applies a base style whenever the row receives a new item. updateItem below runs
                // after this listener and then sets the selected or cleared style for non-empty
                // rows.
                itemProperty().addListener((obs, oldItem, newItem) -> {
                    if (newItem != null) {
                        setStyle("-fx-alignment: center; -fx-background-color: #f8f8f8; -fx-text-fill: black");
                    }
                });
            }
            @Override
            protected void updateItem(ObservableList<Object> item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // A selected row gets a light blue background; any other row has its inline
                    // style removed.
                    if (isSelected()) {
                        setStyle("-fx-background-color: lightblue;");
                    } else {
                        setStyle("");
                    }
                }
            }
        });

        // Context Menu for copy/paste
        ContextMenu contextMenu = new ContextMenu();
        MenuItem copyItem = new MenuItem("Copy");
        MenuItem pasteItem = new MenuItem("Paste");
        MenuItem deleteItem = new MenuItem("Delete");

        copyItem.setOnAction(e -> copySelectedCells());
        pasteItem.setOnAction(e -> pasteToSelectedCells());
        deleteItem.setOnAction(e -> deleteSelectedCells());

        contextMenu.getItems().addAll(copyItem, pasteItem, deleteItem);
        tableView.setContextMenu(contextMenu);

        // Status update
        tableView.getSelectionModel().selectedIndexProperty().addListener((obs, oldVal, newVal) ->
                updateStatus());

        tableView.setOnKeyPressed(event -> {
            // Ctrl+V on the table imports from the clipboard, the same as the import button, but
            // only while editable.
            if (editableProperty.get() && event.isControlDown() && event.getCode() == KeyCode.V) {
                onImport();
            }
        });
    }

    public TableView<ObservableList<Object>> getTableView() {
        return tableView;
    }

    public void loadDataFromSql(List<String> columns, List<List<Object>> rows) {
        // Columns and items are cleared before the early return, so empty input leaves an empty
        // table rather than the previous data.
        tableView.getColumns().clear();
        tableView.getItems().clear();

        if (columns.isEmpty() && rows.isEmpty()) {
            statusLabel.setText("No data to display");
            return;
        }

        // create columns
        for (int i = 0; i < columns.size(); i++) {
            final int colIndex = i;
            // The loop index is copied into colIndex so each value factory lambda captures its own
            // fixed position.
            TableColumn<ObservableList<Object>, Object> column = new TableColumn<>(columns.get(i));

            column.setCellValueFactory(param -> {
                ObservableList<Object> row = param.getValue();
                // Returns an empty string for positions past the end of a row.
                if (colIndex < row.size()) {
                    return new SimpleObjectProperty<>(row.get(colIndex));
                }
                return new SimpleObjectProperty<>("");
            });

            // Every cell shares the controller's current search query, which was captured once
            // when this area was built.
            column.setCellFactory(col -> new EditableTableCell<>(searchQuery));
            column.setResizable(true);

            tableView.getColumns().add(column);
        }

        // add rows
        ObservableList<ObservableList<Object>> data = FXCollections.observableArrayList();
        for (List<Object> row : rows) {
            // Rows are copied into new observable lists, so later table edits change only these
            // lists and not the DeploymentDataEntry rows. For example, columns [A, B, C] and row
            // [1, null] give [1, "", ""]: null becomes "" and the row is padded to three cells.
            // Rows longer than the column list keep their extra cells, but no column displays
            // them.
            ObservableList<Object> rowData = FXCollections.observableArrayList();
            for (Object cell : row) {
                rowData.add(cell != null ? cell : "");
            }

            // fill empty columns
            while (rowData.size() < columns.size()) {
                rowData.add("");
            }
            data.add(rowData);
        }

        tableView.setItems(data);
        updateStatus();
    }

    public void loadData(List<DeploymentDataEntry> dataEntryList) {
        if (dataEntryList != null && !dataEntryList.isEmpty()) {
            List<String> columns = dataEntryList.get(0).getColumns();
            List<List<Object>> rows = dataEntryList.get(0).getRows();
            loadDataFromSql(columns, rows);
            // Replaces the "Rows: 1, Columns: 3" text set by updateStatus with "Data loaded - 1
            // rows, 3 columns".
            statusLabel.setText("Data loaded - %d rows, %d columns".formatted(rows.size(), columns.size()));
        }
        // Stored even when null or empty, so onExport sees the same state that was loaded. In that
        // case the table keeps whatever it showed before.
        this.dataEntryList = dataEntryList;
    }

    private void clearData() {
        tableView.getColumns().clear();
        tableView.getItems().clear();
        statusLabel.setText("Data cleared");
    }

    private void updateStatus() {
        int rows = tableView.getItems().size();
        int cols = tableView.getColumns().size();
        // Counts selected cells; if the selection model selects whole rows, JavaFX typically
        // reports one position per selected row.
        int selectedCells = tableView.getSelectionModel().getSelectedCells().size();

        String status = String.format("Rows: %d, Columns: %d", rows, cols);
        if (selectedCells > 0) {
            status += String.format(", Selected: %d cells", selectedCells);
        }

        statusLabel.setText(status);
    }

    private void copySelectedCells() {
        // todo implement copySelectedCells()
        statusLabel.setText("Copy functionality - to be implemented");
    }

    private void pasteToSelectedCells() {
        // todo implement pasteToSelectedCells()
        statusLabel.setText("Paste functionality - to be implemented");
    }

    private void deleteSelectedCells() {
        // The selection is copied first, so the loop walks a fixed snapshot while row contents
        // change.
        List<TablePosition> selectedCells = new ArrayList<>(tableView.getSelectionModel().getSelectedCells());
        for (TablePosition<ObservableList<Object>, ?> pos : selectedCells) {
            ObservableList<Object> row = tableView.getItems().get(pos.getRow());
            // Skips positions with no column index and positions past the end of the row; cleared
            // cells become empty strings, not null.
            if (pos.getColumn() >= 0 && pos.getColumn() < row.size()) {
                row.set(pos.getColumn(), "");
            }
        }
        // Row lists are changed in place, so the table is refreshed to redraw the cleared values.
        tableView.refresh();
        statusLabel.setText(selectedCells.size() + " cells cleared");
    }

    /**
     * Shows a cell as text, swaps in a TextField while editing, and marks cells whose text matches
     * the search query.
     */
    private static class EditableTableCell<T> extends TableCell<ObservableList<Object>, Object> {
        private final SearchQuery searchQuery;
        private TextField textField;

        public EditableTableCell(SearchQuery searchQuery) {
            this.searchQuery = searchQuery;
            setStyle("-fx-border-color: #d0d0d0; -fx-border-width: 0.5px; -fx-text-fill: black");
        }

        @Override
        public void startEdit() {
            // Empty cells never enter editing mode.
            if (!isEmpty()) {
                super.startEdit();
                createTextField();
                setText(null);
                setGraphic(textField);
                textField.selectAll();
                textField.requestFocus();
            }
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            // Restores the item's text after a cancelled edit, using "" for a null item.
            setText(getItem() != null ? getItem().toString() : "");
            setGraphic(null);
        }

        @Override
        public void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);

            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // While editing, the text field stays as the graphic and is resynced with the
                // current item; textField is null until the first startEdit.
                if (isEditing()) {
                    if (textField != null) {
                        textField.setText(getString());
                    }
                    setText(null);
                    setGraphic(textField);
                } else {
                    setText(getString());
                    // A match adds the style class to the cell. The same class on the table works
                    // as a flag, so only the first matching cell schedules a scroll. The index is
                    // read inside runLater because the cell may be reused for another row by then.
                    if (searchQuery != null && searchQuery.isIn(getText())) {
                        getStyleClass().add("search-query-found");
                        if (!getTableView().getStyleClass().contains("search-query-found")) {
                            getTableView().getStyleClass().add("search-query-found");
                            Platform.runLater(() -> {
                                int index = getIndex();
                                if (index >= 0) {
                                    getTableView().scrollTo(index);
                                }
                            });
                        }
                    } else {
                        // Removes every occurrence of the class, since repeated updates of a
                        // matching cell can add it more than once.
                        getStyleClass().removeAll("search-query-found");
                    }
                    setGraphic(null);
                }
            }
        }

        private void createTextField() {
            textField = new TextField(getString());
            // Sizes the field to the cell width minus the graphic gap on both sides.
            textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
            textField.setOnKeyPressed(event -> {
                switch (event.getCode()) {
                    case ENTER -> commitEdit(textField.getText());
                    case ESCAPE -> cancelEdit();
                    default -> {
                    }
                }
            });
            // Losing focus commits the typed text, just like Enter; Escape is the only way to
            // discard it.
            textField.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
                if (!isNowFocused) {
                    commitEdit(textField.getText());
                }
            });
        }

        private String getString() {
            return getItem() == null ? "" : getItem().toString();
        }

        @Override
        public void commitEdit(Object newValue) {
            super.commitEdit(newValue);

            ObservableList<Object> row = getTableView().getItems().get(getIndex());
            if (getTableColumn() != null) {
                // The target list position is the column's current index in the table's column
                // list, and out-of-range positions are ignored. The committed value is written
                // straight into the row list.
                int colIndex = getTableView().getColumns().indexOf(getTableColumn());
                if (colIndex >= 0 && colIndex < row.size()) {
                    row.set(colIndex, newValue);
                }
            }
        }
    }
}
