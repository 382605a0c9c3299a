package de.galvevel.workbench.gui.controls.util;

import de.datasqill.entity.deployment.ConditionStatement;
import de.datasqill.entity.deployment.DeploymentCondition;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.NestedTableColumnHeader;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.text.Text;

/**
 * Static helpers for TableView sizing; not instantiable.
 */
public class TableUtil {

    private static final Logger LOGGER = Logger.getLogger(TableUtil.class.getName());

    private TableUtil() {
    }

    /**
     * Resize the given column of a TableView to fit the size of its biggest element
     *
     * @param tableView TableView
     * @param column    column to resize
     */
    public static void autoFitTable_old(
            TableView<?> tableView,
            TableColumn<ConditionStatement, DeploymentCondition> column) {
        // Matches by identity among top-level columns only. A nested column matches nothing and
        // nothing is resized.
        ObservableList<? extends TableColumn<?, ?>> filteredColumn = tableView.getColumns().filtered(tableColumn -> tableColumn == column);

        for (TableColumn<?, ?> col : filteredColumn) {
            Text t = new Text(col.getText());
            // The width starts at the header text, so the column is never narrower than its title.
            double max = t.getLayoutBounds().getWidth();
            for (int i = 0; i < tableView.getItems().size(); i++) {
                //get cell data
                if (col.getCellData(i) != null) {
                    String s = col.getCellData(i).toString();
                    //calculate the size of the text in the cell
                    t = new Text(s);
                    t.applyCss();
                    double width = t.getLayoutBounds().getWidth();
                    //check if the size fits more
                    if (width > max)
                        max = width;
                }
            }

            //set the new width
            col.setPrefWidth(max);
        }

    }

    /**
     * Resize a single column of a TableView (including nested columns).
     *
     * @param tableView the TableView
     * @param column    the column to be resized
     */
    public static void autoFitTable(TableView<?> tableView, TableColumn<?, ?> column) {
        // Deferred so the skin and headers exist. Without a skin or header row the call does
        // nothing.
        Platform.runLater(() -> {
            try {
                TableViewSkin<?> skin = (TableViewSkin<?>) tableView.getSkin();
                if (skin == null)
                    return;

                // Get the main header row
                TableHeaderRow headerRow = findHeaderRow(tableView);
                if (headerRow == null)
                    return;

                // Search for the target column in nested headers
                for (Node node : headerRow.getChildrenUnmodifiable()) {
                    // Only the direct headers of each nested header are searched. A column not
                    // found there keeps its width.
                    if (node instanceof NestedTableColumnHeader nested) {
                        // Search for the sub-header that holds our target column
                        for (var child : nested.getColumnHeaders()) {
                            if (child.getTableColumn() == column) {
                                // Resize the specific column
                                Method resizeMethod = TableColumnHeader.class.getDeclaredMethod("resizeColumnToFitContent", int.class);
                                resizeMethod.setAccessible(true);
                                resizeMethod.invoke(child, -1);
                                return;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Errors are only logged; the column keeps its current width.
                LOGGER.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
            }
        });
    }

    /**
     * Locate the TableHeaderRow among the children of the TableView's skin.
     *
     * @param tableView the TableView
     * @return the TableHeaderRow, or null if not found
     */
    public static TableHeaderRow findHeaderRow(TableView<?> tableView) {
        // The header row is looked for among the skin's direct children; no skin gives null.
        if (tableView.getSkin() instanceof TableViewSkin<?> skin) {
            for (Node child : skin.getChildren()) {
                if (child instanceof TableHeaderRow header) {
                    return header;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Retrieves the TableHeaderRow from a TableView by reading the private
     * field of its TableViewSkin via reflection.
     *
     * @param tableView the TableView to search
     * @return the TableHeaderRow, or null if not found
     */
    public static TableHeaderRow getHeaderRow(TableView<?> tableView) {
        // Depends on the private field name "tableHeaderRow". Any failure prints the trace and
        // returns null.
        try {
            TableViewSkin<?> skin = (TableViewSkin<?>) tableView.getSkin();
            if (skin == null) return null;

            // Try to get TableHeaderRow from TableViewSkin's private field using reflection
            Field headerField = TableViewSkin.class.getDeclaredField("tableHeaderRow");
            headerField.setAccessible(true);
            return (TableHeaderRow) headerField.get(skin);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Configure TableView to expand with its content
     *
     * @param tableView the TableView to configure
     */
    public static void configureExpandingTable(TableView<?> tableView) {
        // Set column resize policy
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Listen for layout changes that might affect height
        ChangeListener<Bounds> layoutBoundsListener = (obs, oldBounds, newBounds) -> Platform.runLater(() -> {
            // Deferred so rows are laid out first. Setting the pref height can change the bounds
            // again; the cycle ends once the computed height stops changing.
            double totalHeight = calculateTotalHeight(tableView);
            tableView.setPrefHeight(totalHeight);
        });

        // Apply the listener to the TableView
        tableView.layoutBoundsProperty().addListener(layoutBoundsListener);

        // Create a ListChangeListener with proper type
        ListChangeListener<Object> objectListChangeListener = change -> Platform.runLater(() -> {
            double totalHeight = calculateTotalHeight(tableView);
            tableView.setPrefHeight(totalHeight);
        });

        // Only the current items list is observed; a list set later with setItems is not tracked.
        tableView.getItems().addListener(objectListChangeListener);
    }

    /**
     * Calculate the total height needed to display all rows of a TableView
     *
     * @param tableView the TableView to calculate height for
     * @return the required height in pixels
     */
    private static double calculateTotalHeight(TableView<?> tableView) {
        // Approximate space for the header
        double totalHeight = 30.0;

        // Add height for each row
        double rowHeight = tableView.getFixedCellSize();
        // Unrendered rows get the height of the last rendered row, or the fixed cell size if none
        // is rendered. Example: 10 items with 4 rendered rows of 24 px give 30 + 96 + 6 × 24 =
        // 270.
        int missingRows = 0;
        for (Object item : tableView.getItems()) {
            // Find the TableRow that corresponds to this item
            TableRow<?> row = findTableRowForItem(item, tableView);
            if (row != null) {
                totalHeight += row.getHeight();
                rowHeight = row.getHeight();
            } else {
                missingRows++;
            }
        }

        // Rows that are not rendered use the height of a rendered row
        if (rowHeight > 0) {
            // If no row is rendered and no fixed cell size is set, rowHeight is not positive and
            // only the 30 px header remains.
            totalHeight += missingRows * rowHeight;
        }

        return totalHeight;
    }

    /**
     * Find the TableRow that corresponds to a specific data item
     *
     * @param item      the data item to find the row for
     * @param tableView the TableView containing the row
     * @return the TableRow or null if not found
     */
    private static TableRow<?> findTableRowForItem(Object item, TableView<?> tableView) {
        // Rescans all row cells for every item and compares items by identity.
        for (Node node : tableView.lookupAll(".table-row-cell")) {
            if (node instanceof TableRow<?> row && row.getItem() == item) {
                return row;
            }
        }
        return null;
    }

}
