/*
 * Shows a connection's statement sets in a filterable table, with each set wrapped in a
 * RevertibleItem. A double-click, Enter, or the add link opens an edit dialog. init must run
 * first: it takes the connection and the statement set list from ConnectionsCTL, fills the table,
 * and wires the columns, the row handlers, the filter and the create permission. Each applied
 * dialog and each delete ends in save, which writes the current values back to ConnectionsCTL and
 * marks it dirty. refresh simply reruns init.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.statementsets;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.tablefilter.TableFilter;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.connections.ActionTableCell;
import de.galvevel.workbench.gui.editor.tabs.connections.HasRefreshableData;
import de.galvevel.workbench.gui.editor.tabs.connections.Revertible;
import de.galvevel.workbench.gui.editor.tabs.connections.RevertibleItem;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.ConnectionsCTL;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller for statement set table in the connections tab.
 */
@Component
@Scope("prototype")
public class StatementSetCTL extends BaseCTL implements HasRefreshableData {

    private static final Logger LOGGER = Logger.getLogger(StatementSetCTL.class.getName());

    @FXML
    private Hyperlink addLink;

    @FXML
    private TableView<RevertibleItem<StatementSet>> table;

    @FXML
    private TableColumn<RevertibleItem<StatementSet>, String> nameColumn;

    @FXML
    private TableColumn<RevertibleItem<StatementSet>, Long> sortingColumn;

    @FXML
    private TableColumn<RevertibleItem<StatementSet>, String> statementColumn;

    @FXML
    private TableColumn<RevertibleItem<StatementSet>, String> descriptionColumn;

    @FXML
    private TableColumn<RevertibleItem<StatementSet>, Boolean> ignoreErrorsColumn;

    @FXML
    private TableColumn<RevertibleItem<StatementSet>, String> methodColumn;

    @FXML
    private TableColumn<RevertibleItem<? extends Revertible>, HBox> actionsColumn;

    /**
     * Parent controller that acts as both the source (load) and the sink (save) of the statement
     * set list; it is set by init.
     */
    private ConnectionsCTL connectionsCTL;

    @Inject
    private HotKeyManager hotKeyManager;

    @Inject
    private Authorization authorization;

    private TableFilter.Builder<RevertibleItem<StatementSet>> tableFilterBuilder;

    /**
     * Built in init over every column except actions. save resets it before reading the rows.
     */
    private TableFilter<RevertibleItem<StatementSet>> tableFilter;

    private TransDbConnection transDbConnection;

    /**
     * Initialize the controller.
     *
     * @param editableProperty the editable property
     * @param connectionsCTL the parent connections controller
     */
    public void init(BooleanExpression editableProperty, ConnectionsCTL connectionsCTL) {
        // connectionsCTL must be assigned before the connection lookup and load, because both read
        // from it.
        this.connectionsCTL = connectionsCTL;
        transDbConnection = connectionsCTL.getTransDbConnection();
        // This controller's own editable state follows the parent's. The editableProperty argument
        // is only used to disable the add link below.
        this.editableProperty().bind(connectionsCTL.editableProperty());
        load();
        initTableRowFactory();
        // The add link is disabled when the user lacks the create right on this connection or when
        // the editor is not editable.
        addLink.disableProperty().bind(authorization.isAuthorizedProperty(transDbConnection,
                Right.EDITOR_SETTINGS_CONNECTIONS_CREATE).not().or(editableProperty.not()));
        addLink.setOnAction(this::onAdd);
        // Each cell value factory wraps a snapshot of the value in a new property. Cells therefore
        // do not follow later edits, and table.refresh() is needed to show them.
        nameColumn.setCellValueFactory(item -> new SimpleObjectProperty<>(item.getValue().getCurrentValue().getName()));
        sortingColumn.setCellValueFactory(item -> new SimpleObjectProperty<>(item.getValue().getCurrentValue().getSorting()));
        statementColumn.setCellValueFactory(item -> new SimpleObjectProperty<>(item.getValue().getCurrentValue().getStatement()));
        // Statement and description cells show the text on one line, with the full text in a
        // tooltip.
        statementColumn.setCellFactory(column -> new TextLabelCellFactory());
        descriptionColumn.setCellValueFactory(item -> new SimpleObjectProperty<>(item.getValue().getCurrentValue().getDescription()));
        descriptionColumn.setCellFactory(column -> new TextLabelCellFactory());
        ignoreErrorsColumn.setCellValueFactory(item -> new SimpleObjectProperty<>(
                item.getValue().getCurrentValue().getIgnoreErrors()));
        // The checkbox is display-only. Empty rows and null values show no graphic.
        ignoreErrorsColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    var checkBox = new CheckBox();
                    checkBox.setDisable(true);
                    checkBox.setSelected(item);
                    setGraphic(checkBox);
                }
            }
        });
        methodColumn.setCellValueFactory(item -> new SimpleObjectProperty<>(item.getValue().getCurrentValue().getMethod()));
        // Each action cell gets onDeleteAction as its delete callback, plus the parent's editable
        // state and owner tab.
        actionsColumn.setCellFactory(column -> new ActionTableCell(this.editableProperty(), this::onDeleteAction,
                connectionsCTL.getOwnerTab()));
        // Because refresh calls init again, a new filter is built on each refresh.
        tableFilterBuilder = TableFilter.forTableView(table).excludedColumns(actionsColumn);
        tableFilter = tableFilterBuilder.apply();
    }

    /**
     * Handle deletion of a statement set.
     *
     * @param revertibleItem the statement set to delete
     * @return null
     */
    private Void onDeleteAction(RevertibleItem<? extends Revertible> revertibleItem) {
        // The rows are copied into a fresh observable list and set on the table before removal, so
        // the removal acts on that new list. remove() relies on RevertibleItem equality to find
        // the row.
        List<RevertibleItem<StatementSet>> items = new ArrayList<>(table.getItems());
        table.setItems(FXCollections.observableArrayList(items));
        table.getItems().remove(revertibleItem);
        // The shortened list is pushed to the parent right away; deletes are not held back until a
        // later save.
        save();
        // Returns null only to fit the Void-returning callback type that ActionTableCell expects.
        return null;
    }

    /**
     * Create a new statement set using the add link handler.
     *
     * @param actionEvent the action event triggered from the add link
     */
    private void onAdd(ActionEvent actionEvent) {
        // Passing a null row makes the dialog's apply handler append the item instead of replacing
        // an existing row's item.
        var newStatementSet = new RevertibleItem<>(new StatementSet(), StatementSet.class);
        editStatementSet(newStatementSet, null);
    }

    /**
     * Load the statement sets.
     */
    private void load() {
        // Each StatementSet is wrapped in a RevertibleItem. sort() then reapplies the table's
        // current sort order to the new list.
        List<StatementSet> statementSets = connectionsCTL.getStatementSets();
        var revertibleItems = statementSets.stream().map(s -> new RevertibleItem<>(s, StatementSet.class)).toList();
        table.setItems(FXCollections.observableArrayList(revertibleItems));
        table.refresh();
        table.sort();
    }

    /**
     * Save the UI models to the parent connections controller.
     */
    public void save() {
        // Filters are reset first so the items are read with no filter applied. As a side effect,
        // any filter the user set is cleared.
        tableFilter.resetAllFilters();
        connectionsCTL.setStatementSets(table.getItems().stream().map(RevertibleItem::getCurrentValue)
                .collect(Collectors.toList()));
        // The parent is marked dirty on every save, even when the values did not change.
        connectionsCTL.setDirty();
    }

    /**
     * Initialize the table rows factory to handle double-click and enter key events.
     */
    private void initTableRowFactory() {
        // The factory's parameter named row is the TableView passed to the factory, so the
        // handlers set in this initializer go on the table itself.
        table.setRowFactory(row -> new TableRow<>() {

            {
                row.setOnMouseClicked(event -> {
                    // A primary double-click is consumed after opening the editor. The Enter key
                    // below is not consumed.
                    if (UserInputUtil.isPrimaryDoubleClick(event)) {
                        edit();
                        event.consume();
                    }
                });
                row.setOnKeyPressed(event -> {
                    if (event.getCode().equals(KeyCode.ENTER)) {
                        edit();
                    }
                });
            }

            private void edit() {
                // The dialog opens for the selected item, not for this row's own item. Nothing
                // happens when no row is selected.
                RevertibleItem<StatementSet> selectedStatementSetItem = table.getSelectionModel().getSelectedItem();
                if (selectedStatementSetItem != null) {
                    // Passing this row makes the apply handler replace the row's item with the
                    // edited set.
                    editStatementSet(selectedStatementSetItem, this);
                }
            }
        });
    }

    /**
     * Open the statement set editor dialog for the given item.
     *
     * @param statementSetItem the item to edit
     * @param tableRow the table row to update on apply (or null for new row)
     */
    private void editStatementSet(RevertibleItem<StatementSet> statementSetItem, TableRow<RevertibleItem<StatementSet>> tableRow) {
        try {
            // The view receives the item's current StatementSet object itself, which the edit
            // controller later writes its field values into.
            StatementSetEditView statementSetEditView = new StatementSetEditView(statementSetItem.getCurrentValue(), this, connectionsCTL);
            var title = new SimpleStringProperty("Edit Statement Set");
            StatementSetEditDialog statementSetEditDialog = new StatementSetEditDialog(title, statementSetEditView, hotKeyManager);
            EditorTab<?> ownerTab = connectionsCTL.getOwnerTab();
            if (ownerTab != null) {
                // When an owner tab exists, the dialog is modal only within that tab and the tab
                // tracks it. Otherwise the dialog keeps its default modality.
                statementSetEditDialog.configureDialogModality(DialogModality.TAB_SCOPED, ownerTab);
                ownerTab.trackDialog(statementSetEditDialog);
            }
            statementSetEditDialog.setOnHidden(event -> {
                // Only a result of APPLY changes anything; any other way of closing the dialog
                // leaves the table as it was.
                if (statementSetEditDialog.getResult() == ButtonType.APPLY) {
                    StatementSet statementSet = statementSetEditView.getPresenter().getStatementSet();
                    if (tableRow != null) {
                        // For an existing row, the edited set is wrapped in a new RevertibleItem
                        // and placed into that row.
                        var newStatementSetItem = new RevertibleItem<>(statementSet, StatementSet.class);
                        tableRow.setItem(newStatementSetItem);
                    } else {
                        // For a new set, the list is copied, the item is added, and the copy is
                        // set back on the table. The duplicate check depends on RevertibleItem
                        // equality.
                        var newStatementSetItem = new RevertibleItem<>(statementSet, StatementSet.class, true);
                        List<RevertibleItem<StatementSet>> revertibleItems = new ArrayList<>(table.getItems());
                        if (!revertibleItems.contains(newStatementSetItem)) { // hidden twice: setResult and close
                            revertibleItems.add(newStatementSetItem);
                        }
                        table.setItems(FXCollections.observableArrayList(revertibleItems));
                    }
                    // save runs before refresh so the parent holds the new list. refresh then
                    // makes the cells re-read their snapshot values.
                    save();
                    table.refresh();
                }
            });
            statementSetEditDialog.show();
        } catch (DatasqillException e) {
            // If the dialog cannot be built, for example because the edit controller finds no SQL
            // formatter configuration, the error is logged and shown, and no dialog opens.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open statement set editor", e);
        }
    }

    @Override
    public void refresh() {
        // Rerunning init reloads the list from ConnectionsCTL and rebuilds the link binding, the
        // column factories and the filter.
        init(this.editableProperty(), connectionsCTL);
    }

    /**
     * Cell factory that displays a shortened label with a tooltip containing the full text.
     */
    public static class TextLabelCellFactory extends TableCell<RevertibleItem<StatementSet>, String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
            } else {
                Label label = createShortLabel(item);
                setGraphic(label);
            }
        }

        private static Label createShortLabel(String item) {
            // replaceAll treats the first argument as a regex; here it matches only line feeds,
            // each of which becomes one symbol character. Carriage returns stay in the text.
            var s = item.replaceAll("\n", "\u23CE");
            var label = new Label(s);
            label.setTooltip(new BeautyToolTip(item));
            return label;
        }
    }

}
