package de.galvevel.workbench.gui.controls;

import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.util.SqlFormatterConfig;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import java.util.List;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Pair;

/**
 * A table of key/value pairs. A double click on a row (or its context menu) shows the whole value in a read-only
 * code dialog; with a SQL formatter configured the value can also be shown as formatted SQL.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class KeyValueTableView<K, V> extends TableView<Pair<K, V>> {

    private static final Logger LOGGER = Logger.getLogger(KeyValueTableView.class.getName());

    private final TableColumn<Pair<K, V>, K> keyColumn = new TableColumn<>("Key");
    private final TableColumn<Pair<K, V>, V> valueColumn = new TableColumn<>("Value");
    private SqlFormatterConfig sqlFormatterConfig;

    public KeyValueTableView() {
        keyColumn.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getKey()));
        valueColumn.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getValue()));
        getColumns().setAll(List.of(keyColumn, valueColumn));
        setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        setRowFactory(table -> createRow());
    }

    private TableRow<Pair<K, V>> createRow() {
        TableRow<Pair<K, V>> row = new TableRow<>();
        MenuItem showValue = new MenuItem("Show value");
        showValue.setOnAction(e -> showValue(row.getItem(), false));
        MenuItem showSql = new MenuItem("Show formatted SQL");
        showSql.setOnAction(e -> showValue(row.getItem(), true));
        ContextMenu menu = new ContextMenu(showValue, showSql);
        menu.setOnShowing(e -> showSql.setDisable(sqlFormatterConfig == null || sqlFormatterConfig.getFormatter() == null));
        row.emptyProperty().addListener((obs, wasEmpty, isEmpty) -> row.setContextMenu(isEmpty ? null : menu));
        row.setOnMouseClicked(event -> {
            if (!row.isEmpty() && UserInputUtil.isPrimaryDoubleClick(event)) {
                showValue(row.getItem(), false);
            }
        });
        return row;
    }

    private void showValue(Pair<K, V> item, boolean formatted) {
        if (item == null) {
            return;
        }
        String key = String.valueOf(item.getKey());
        String value = item.getValue() == null ? "" : String.valueOf(item.getValue());
        try {
            if (formatted) {
                DialogDefault.showReadOnlyCodeDialog(key, sqlFormatterConfig.getFormatter().format(value), "sql");
            } else {
                DialogDefault.showReadOnlyCodeDialog(key, value, "");
            }
        } catch (RuntimeException e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Show value", key, e);
        }
    }

    /**
     * @param sqlFormatterConfig provides the formatter for "Show formatted SQL"
     */
    public void setSqlFormatterConfig(SqlFormatterConfig sqlFormatterConfig) {
        this.sqlFormatterConfig = sqlFormatterConfig;
    }

    /**
     * @param width maximum width of the key column
     */
    public void setKeyMaxWidth(double width) {
        keyColumn.setMaxWidth(width);
    }

    /**
     * @param width minimum width of the key column
     */
    public void setKeyMinWidth(double width) {
        keyColumn.setMinWidth(width);
    }

    /**
     * Shows the given pairs.
     *
     * @param items the key/value pairs
     */
    public void setAllItems(ObservableList<Pair<K, V>> items) {
        setItems(items);
    }
}
