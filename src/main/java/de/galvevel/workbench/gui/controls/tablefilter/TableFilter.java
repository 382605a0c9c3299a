package de.galvevel.workbench.gui.controls.tablefilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Column filters on a table view: a thin wrapper around ControlsFX's
 * {@link org.controlsfx.control.table.TableFilter} that can leave columns out (e.g. action columns) and can bind
 * its filtered items to the table again when the application replaced them.
 *
 * @param <T> the row type
 */
public final class TableFilter<T> {

    private final org.controlsfx.control.table.TableFilter<T> filter;
    private final TableView<T> tableView;
    private final ObservableList<T> filteredItems;

    private TableFilter(TableView<T> tableView, boolean lazy, List<TableColumn<?, ?>> excludedColumns) {
        this.tableView = tableView;
        Map<TableColumn<?, ?>, ContextMenu> ownMenus = new HashMap<>();
        excludedColumns.forEach(column -> ownMenus.put(column, column.getContextMenu()));

        filter = org.controlsfx.control.table.TableFilter.forTableView(tableView).lazy(lazy).apply();
        filteredItems = tableView.getItems();

        // the excluded columns get no filter and keep their own context menu
        filter.getColumnFilters().removeIf(columnFilter -> excludedColumns.contains(columnFilter.getTableColumn()));
        ownMenus.forEach(TableColumn::setContextMenu);
    }

    /**
     * Starts building a filter for the given table. The filter takes the table's items when {@link Builder#apply()}
     * is called.
     *
     * @param tableView the table
     * @param <T>       the row type
     * @return the builder
     */
    public static <T> Builder<T> forTableView(TableView<T> tableView) {
        return new Builder<>(tableView);
    }

    /**
     * @param searchStrategy decides whether a value (second argument) matches the text typed in a column filter's
     *                       search field (first argument)
     */
    public void setSearchStrategy(BiPredicate<String, String> searchStrategy) {
        filter.setSearchStrategy(searchStrategy);
    }

    /**
     * @return the unfiltered items
     */
    public ObservableList<T> getBackingList() {
        return filter.getBackingList();
    }

    /**
     * Applies the current column filters again.
     */
    public void executeFilter() {
        filter.executeFilter();
    }

    /**
     * Removes all column filters.
     */
    public void resetAllFilters() {
        filter.resetAllFilters();
    }

    /**
     * @return true if any column filter has been changed
     */
    public boolean isDirty() {
        return filter.isDirty();
    }

    /**
     * Shows the filtered items in the table again if the table's items have been replaced.
     */
    public void ensureTableItemsBound() {
        if (tableView.getItems() != filteredItems) {
            tableView.setItems(filteredItems);
        }
    }

    /**
     * Builder of a {@link TableFilter}.
     *
     * @param <T> the row type
     */
    public static final class Builder<T> {

        private final TableView<T> tableView;
        private final List<TableColumn<?, ?>> excludedColumns = new ArrayList<>();
        private boolean lazy;

        private Builder(TableView<T> tableView) {
            this.tableView = tableView;
        }

        /**
         * @param lazy if true, the values of a column filter are collected when its menu is opened first
         * @return this builder
         */
        public Builder<T> lazy(boolean lazy) {
            this.lazy = lazy;
            return this;
        }

        /**
         * @param columns columns that get no filter
         * @return this builder
         */
        public Builder<T> excludedColumns(TableColumn<?, ?>... columns) {
            excludedColumns.addAll(Arrays.asList(columns));
            return this;
        }

        /**
         * Installs the filter on the table.
         *
         * @return the filter
         */
        public TableFilter<T> apply() {
            return new TableFilter<>(tableView, lazy, excludedColumns);
        }
    }
}
