/*
 * Loads a histogram of used Java objects on a worker thread and then shows it in a window with an
 * area table above a class table. A static flag lets only one load run at a time. On the FX
 * thread, three things re-run the same filter, which rebuilds the class rows from the full loaded
 * list: a change to the area selection, a re-sort of the area table, and a new minimum count. The
 * class rows then follow the area table's sort unless the user has sorted the class table
 * directly. Copy JSON uses all loaded rows and the minimum count, independent of the area
 * selection.
 */
package de.galvevel.workbench.gui.status;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.concurrent.ThreadPool;
import de.galvevel.workbench.log.LogUtilities;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToLongFunction;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Non-modal dialog showing used Java objects by area and class, with a JSON copy action. */
public final class UsedObjectsDialog {

    /**
     * Starting value of the spinner, also used whenever the spinner value is null.
     */
    public static final int DEFAULT_MINIMUM_COUNT = 100;
    /**
     * Each area row is fixed at this height, so the table's height can be computed to show every
     * area without scrolling.
     */
    private static final double AREA_ROW_HEIGHT = 28;
    /**
     * Extra pixels for header and borders, added to the row heights; for example, 3 areas give 36
     * + 3 * 28 = 120.
     */
    private static final double AREA_TABLE_CHROME = 36;
    /**
     * Property key under which each area column stores the ClassSort it stands for; applyFilter
     * reads it back to order the class rows.
     */
    private static final String SORT_KEY = "classSort";

    private static final Logger LOGGER = Logger.getLogger(UsedObjectsDialog.class.getName());
    /**
     * Shared across all calls of open: it is true from the moment a load is claimed until the
     * background task ends.
     */
    private static final AtomicBoolean LOADING = new AtomicBoolean();

    private UsedObjectsDialog() {
    }

    /** Loads the histogram in the shared pool and displays the dialog. */
    public static void open(Window owner) {
        // compareAndSet claims the flag atomically, so a second call during a running load returns
        // without starting another.
        if (!LOADING.compareAndSet(false, true)) {
            return;
        }
        final ThreadPool threadPool;
        try {
            threadPool = BeanProvider.getBean(ThreadPool.class);
        } catch (RuntimeException e) {
            LOADING.set(false);
            throw e;
        }
        threadPool.execute(() -> {
            try {
                // The load runs on a pool thread, and building or showing nodes is handed back to
                // the FX thread through Platform.runLater.
                final List<UsedClassCount> rows = UsedObjectsHistogram.load();
                Platform.runLater(() -> show(owner, rows));
            } catch (DatasqillException e) {
                Platform.runLater(() -> LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Show used objects", e));
            } finally {
                // Cleared on the worker whether the load succeeded, failed with DatasqillException
                // or threw an unchecked exception.
                LOADING.set(false);
            }
        });
    }

    private static void show(Window owner, List<UsedClassCount> rows) {
        // The report totals feed the header label, the area rows and the class percentages; the
        // class table's Bytes % is relative to all bytes, not to the filtered rows.
        final UsedObjectReport report = UsedObjectsHistogram.report(rows);
        final TableView<UsedObjectArea> areas = areaTable(report);
        final TableView<UsedClassCount> classes = classTable(report.bytes());
        final Spinner<Integer> minimumCount = new Spinner<>();
        // Text typed into the editor reaches the value only when it is committed, which is why the
        // copy action calls commitEditor first.
        minimumCount.setEditable(true);
        minimumCount.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE, DEFAULT_MINIMUM_COUNT));
        minimumCount.setTooltip(new Tooltip("Hides classes below this count. de.galvevel and de.datasqill stay visible from 10 instances."));
        // The default sort runs first, then the class table is re-filtered, so clicking an area
        // column header also reorders the class rows in the new area order.
        areas.setSortPolicy(table -> {
            final boolean sorted = TableView.DEFAULT_SORT_POLICY.call(table);
            applyFilter(classes, areas, rows, minimumOf(minimumCount.getValue()), selectedAreas(areas));
            return sorted;
        });
        // Any change to the multi-selection rebuilds the class list for the currently selected
        // area names.
        areas.getSelectionModel().getSelectedItems().addListener((ListChangeListener<UsedObjectArea>) change ->
            applyFilter(classes, areas, rows, minimumOf(minimumCount.getValue()), selectedAreas(areas)));
        minimumCount.valueProperty().addListener((obs, oldValue, newValue) -> applyFilter(classes, areas, rows, minimumOf(newValue), selectedAreas(areas)));
        // Initial fill before any selection or sort exists, using the default minimum and an empty
        // area set.
        applyFilter(classes, areas, rows, DEFAULT_MINIMUM_COUNT, Set.of());

        final Button copyJson = new Button("Copy JSON");
        copyJson.setOnAction(event -> {
            commitEditor(minimumCount);
            // The JSON is built from all loaded rows and the current minimum only; area selection
            // and table sorting do not affect it.
            copyCompleteJson(rows, minimumOf(minimumCount.getValue()));
        });
        final Label totals = new Label(countText(report.instances()) + " instances, " + countText(report.bytes()) + " bytes shallow");
        final HBox minimumBar = new HBox(12, totals, new Label("Minimum count"), minimumCount);
        minimumBar.setAlignment(Pos.CENTER_LEFT);
        minimumBar.setPadding(new Insets(8));
        final HBox copyBar = new HBox(copyJson);
        copyBar.setAlignment(Pos.CENTER_RIGHT);
        copyBar.setPadding(new Insets(8));
        final SplitPane split = new SplitPane(areas, classes);
        split.setOrientation(Orientation.VERTICAL);
        final BorderPane root = new BorderPane(split, minimumBar, null, copyBar, null);

        final Stage stage = new Stage();
        stage.setTitle("Used Java Objects");
        // Reuses the owner's first icon when the owner is a Stage that has one.
        if (owner instanceof Stage ownerStage && !ownerStage.getIcons().isEmpty()) {
            stage.getIcons().add(ownerStage.getIcons().get(0));
        }
        stage.initModality(Modality.NONE);
        // initOwner must be called before show, and it is skipped when no owner was given.
        if (owner != null) {
            stage.initOwner(owner);
        }
        stage.setScene(new Scene(root, 1100, 640));
        // The extra runLater waits for layout to give the split pane its real height. The divider
        // is then placed so the area table gets exactly its minimum height; for example, 120 / 600
        // gives 0.2. If the split is not taller than that, the divider is left alone.
        stage.setOnShown(event -> Platform.runLater(() -> {
            final double splitHeight = split.getHeight();
            final double areaHeight = areas.getMinHeight();
            if (splitHeight > areaHeight) {
                split.setDividerPositions(areaHeight / splitHeight);
            }
        }));
        stage.show();
    }

    private static void markSort(TableColumn<?, ?> column, UsedObjectsHistogram.ClassSort sort) {
        column.getProperties().put(SORT_KEY, sort);
    }

    /**
     * The columns' ClassSort markers are what applyFilter uses to order class rows like the areas.
     */
    private static TableView<UsedObjectArea> areaTable(UsedObjectReport report) {
        final TableView<UsedObjectArea> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        final TableColumn<UsedObjectArea, String> areaColumn = textColumn("Area", UsedObjectArea::area);
        markSort(areaColumn, UsedObjectsHistogram.ClassSort.NAME);
        final TableColumn<UsedObjectArea, Long> instanceColumn = countColumn("Instances", UsedObjectArea::instances);
        markSort(instanceColumn, UsedObjectsHistogram.ClassSort.INSTANCES);
        final TableColumn<UsedObjectArea, Double> instanceShare = percentColumn("Instances %", UsedObjectArea::instancePercent);
        // Percent columns carry the same sort as their absolute column, so sorting by either one
        // orders the classes the same way.
        markSort(instanceShare, UsedObjectsHistogram.ClassSort.INSTANCES);
        final TableColumn<UsedObjectArea, Long> byteColumn = countColumn("Bytes", UsedObjectArea::bytes);
        markSort(byteColumn, UsedObjectsHistogram.ClassSort.BYTES);
        final TableColumn<UsedObjectArea, Double> byteShare = percentColumn("Bytes %", UsedObjectArea::bytePercent);
        markSort(byteShare, UsedObjectsHistogram.ClassSort.BYTES);
        table.getColumns().add(areaColumn);
        table.getColumns().add(instanceColumn);
        table.getColumns().add(instanceShare);
        table.getColumns().add(byteColumn);
        table.getColumns().add(byteShare);
        // Multiple selection lets the class table show several areas at once.
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        table.getItems().setAll(report.areas());
        // At least one row of height, so a report without areas still leaves room for the table.
        final int areaRows = Math.max(report.areas().size(), 1);
        table.setFixedCellSize(AREA_ROW_HEIGHT);
        final double height = AREA_TABLE_CHROME + areaRows * AREA_ROW_HEIGHT;
        // Setting both min and pref height keeps the split pane from shrinking the area table
        // below all its rows.
        table.setMinHeight(height);
        table.setPrefHeight(height);
        return table;
    }

    /**
     * Area, package and simple class name are derived per cell from the full class name, so
     * sorting by these columns compares the derived strings.
     */
    private static TableView<UsedClassCount> classTable(long totalBytes) {
        final TableView<UsedClassCount> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        final TableColumn<UsedClassCount, String> areaColumn = new TableColumn<>("Area");
        areaColumn.setCellValueFactory(data -> new ReadOnlyStringWrapper(UsedObjectsHistogram.areaOf(data.getValue().className())));
        final TableColumn<UsedClassCount, String> packageColumn = new TableColumn<>("Package");
        packageColumn.setCellValueFactory(data -> new ReadOnlyStringWrapper(UsedObjectsHistogram.packageName(data.getValue().className())));
        final TableColumn<UsedClassCount, String> classColumn = new TableColumn<>("Class");
        classColumn.setCellValueFactory(data -> new ReadOnlyStringWrapper(UsedObjectsHistogram.simpleClassName(data.getValue().className())));
        final TableColumn<UsedClassCount, Long> instanceColumn = countColumn("Instances", UsedClassCount::instances);
        final TableColumn<UsedClassCount, Long> byteColumn = countColumn("Bytes", UsedClassCount::bytes);
        final TableColumn<UsedClassCount, Double> byteShare = new TableColumn<>("Bytes %");
        byteShare.setCellValueFactory(
                data -> new ReadOnlyObjectWrapper<>(UsedObjectsHistogram.percent(data.getValue().bytes(), totalBytes)));
        alignPercent(byteShare);
        table.getColumns().add(areaColumn);
        table.getColumns().add(packageColumn);
        table.getColumns().add(classColumn);
        table.getColumns().add(instanceColumn);
        table.getColumns().add(byteColumn);
        table.getColumns().add(byteShare);
        areaColumn.setPrefWidth(120);
        packageColumn.setPrefWidth(340);
        classColumn.setPrefWidth(220);
        return table;
    }

    /**
     * Takes the area order from the area table's current item order, and the sort key and
     * direction from its first sort column. When that table is unsorted, the default is bytes
     * descending.
     */
    private static void applyFilter(TableView<UsedClassCount> table, TableView<UsedObjectArea> areas, List<UsedClassCount> rows,
            int minimum, Set<String> selected) {
        final List<String> areaOrder = new ArrayList<>();
        UsedObjectsHistogram.ClassSort sort = UsedObjectsHistogram.ClassSort.BYTES;
        boolean ascending = false;
        for (UsedObjectArea area : areas.getItems()) {
            areaOrder.add(area.area());
        }
        if (!areas.getSortOrder().isEmpty()) {
            final TableColumn<UsedObjectArea, ?> column = areas.getSortOrder().get(0);
            // A column without a stored ClassSort keeps BYTES as the key, but its direction is
            // still used.
            if (column.getProperties().get(SORT_KEY) instanceof UsedObjectsHistogram.ClassSort columnSort) {
                sort = columnSort;
            }
            ascending = column.getSortType() == TableColumn.SortType.ASCENDING;
        }
        List<UsedClassCount> visible = UsedObjectsHistogram.visibleClasses(rows, minimum, selected);
        // If the user has sorted the class table by its own columns, that sort wins: the area
        // ordering is skipped, and table.sort() re-applies the user's order after the items are
        // replaced.
        if (table.getSortOrder().isEmpty()) {
            visible = UsedObjectsHistogram.orderLikeAreas(visible, areaOrder, sort, ascending);
        }
        table.getItems().setAll(visible);
        if (!table.getSortOrder().isEmpty()) {
            table.sort();
        }
    }

    private static Set<String> selectedAreas(TableView<UsedObjectArea> areas) {
        // LinkedHashSet keeps the selection order and drops duplicate area names; null entries are
        // skipped.
        final Set<String> names = new LinkedHashSet<>();
        for (UsedObjectArea area : areas.getSelectionModel().getSelectedItems()) {
            if (area != null) {
                names.add(area.area());
            }
        }
        return names;
    }

    /**
     * Pushes uncommitted editor text into the value, clamping negatives to 0 (so "-5" gives 0 and
     * " 250 " gives 250). Text that is not an int, such as "abc" or a number beyond int range,
     * resets the editor to the current value. A changed value fires the spinner listener and
     * re-filters the table.
     */
    private static void commitEditor(Spinner<Integer> spinner) {
        final SpinnerValueFactory<Integer> factory = spinner.getValueFactory();
        if (factory == null) {
            return;
        }
        final String text = spinner.getEditor().getText();
        if (text == null) {
            return;
        }
        try {
            int parsed = Integer.parseInt(text.trim());
            if (parsed < 0) {
                parsed = 0;
            }
            factory.setValue(parsed);
        } catch (NumberFormatException ignored) {
            spinner.getEditor().setText(String.valueOf(factory.getValue()));
        }
    }

    private static int minimumOf(Integer minimum) {
        if (minimum == null) {
            return DEFAULT_MINIMUM_COUNT;
        }
        return minimum;
    }

    /**
     * Uses the overload without an area set, so the listed classes depend only on the minimum.
     */
    private static void copyCompleteJson(List<UsedClassCount> allRows, int minimumCount) {
        final ClipboardContent content = new ClipboardContent();
        content.putString(UsedObjectsHistogram.toJson(minimumCount, allRows, UsedObjectsHistogram.visibleClasses(allRows, minimumCount)));
        Clipboard.getSystemClipboard().setContent(content);
    }

    private static TableColumn<UsedObjectArea, String> textColumn(String title, Function<UsedObjectArea, String> value) {
        final TableColumn<UsedObjectArea, String> column = new TableColumn<>(title);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(value.apply(data.getValue())));
        return column;
    }

    /**
     * Generic so both tables can share it; cells are reused, so empty rows must clear their text
     * rather than keep an old count.
     */
    private static <T> TableColumn<T, Long> countColumn(String title, ToLongFunction<T> value) {
        final TableColumn<T, Long> column = new TableColumn<>(title);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(value.applyAsLong(data.getValue())));
        column.setCellFactory(col -> {
            TableCell<T, Long> cell = new TableCell<>() {
                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                    } else {
                        setText(countText(item));
                    }
                }
            };
            cell.setAlignment(Pos.CENTER_RIGHT);
            return cell;
        });
        return column;
    }

    private static <T> TableColumn<T, Double> percentColumn(String title, ToDoubleFunction<T> value) {
        final TableColumn<T, Double> column = new TableColumn<>(title);
        column.setCellValueFactory(data -> new ReadOnlyObjectWrapper<>(value.applyAsDouble(data.getValue())));
        alignPercent(column);
        return column;
    }

    /**
     * Formats with one decimal and a percent sign in the default locale; for example, 12.345 shows
     * as "12.3 %".
     */
    private static <T> void alignPercent(TableColumn<T, Double> column) {
        column.setCellFactory(col -> {
            TableCell<T, Double> cell = new TableCell<>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                    } else {
                        setText(String.format("%.1f %%", item));
                    }
                }
            };
            cell.setAlignment(Pos.CENTER_RIGHT);
            return cell;
        });
    }

    /**
     * Uses the default locale's grouping; for example, 1234567 becomes "1,234,567" in an English
     * locale.
     */
    private static String countText(long value) {
        return String.format("%,d", value);
    }
}
