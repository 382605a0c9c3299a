package de.galvevel.workbench.gui.editor.tabs.project;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.dialog.NotificationWindow;
import de.galvevel.workbench.gui.controls.tableview.TableViewDragAndDropAutoScrollSupport;

import java.util.ArrayList;

import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.util.Callback;

/**
 * Table row factory for the deployable item table of the project editor.
 */
public class DeployableElementsRowFactory implements Callback<TableView<ProjectElementTableItem>, TableRow<ProjectElementTableItem>> {

    /**
     * Reference to the controller
     */
    private final ProjectContentCTL ctl;

    /**
     * Reference to the table
     */
    private final TableView<ProjectElementTableItem> tableView;

    /**
     * Notification window
     */
    private final NotificationWindow notificationWindow;

    /**
     * Constructor, stores some parameters.
     *
     * @param ctl       reference to the caller
     * @param tableView table to enable drag and drop auto scroll on
     */
    public DeployableElementsRowFactory(ProjectContentCTL ctl, final TableView<ProjectElementTableItem> tableView) {

        this.ctl = ctl;
        this.tableView = tableView;
        // Looked up once per factory and shared by all rows it creates.
        notificationWindow = BeanProvider.getBean(NotificationWindow.class);
    }

    /**
     * Create a new row for the given table.
     *
     * @param tv table
     * @return row
     */
    @Override
    public TableRow<ProjectElementTableItem> call(TableView<ProjectElementTableItem> tv) {

        final TableRow<ProjectElementTableItem> row = new TableRow<>();

        // Styling search results
        row.itemProperty().addListener((observable, oldItem, newItem) -> {
            // Rows are reused for other items, so the class is cleared first; removeAll also drops
            // duplicates.
            row.getStyleClass().removeAll("search-query-found");
            if (newItem != null) {
                String elementName = newItem.getElementName();
                SearchQuery currentSearchQuery = ctl.getCurrentSearchQuery();
                if (currentSearchQuery != null && currentSearchQuery.isIn(elementName)) {
                    row.getStyleClass().add("search-query-found");
                }
            }
        });

        //
        // Dragging
        //

        /*
         * Handle dragging, allow auto scroll.
         */
        TableViewDragAndDropAutoScrollSupport.enableAutoScroll(tableView);

        row.setOnDragDetected(event -> {

            // Drag starts only on a filled row of an editable project whose item is not an option.
            if (!row.isEmpty() && ctl.editableProperty().get() && !ctl.isOption(row.getItem())) {
                int index = row.getIndex();

                Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                // The drag carries the row index as text; the drop handler parses it back to find
                // the dragged item.
                String payload = Integer.toString(index);
                content.putString(payload);
                db.setContent(content);

                ImageView icon = row.getItem().getIcon();
                Text name = new Text(" " + row.getItem().getElementName());
                Text label = new Text(" [" + row.getItem().getElementId() + "]");
                HBox hBox = new HBox();
                if (icon != null) {
                    hBox.getChildren().add(icon);
                }
                hBox.getChildren().addAll(name, label);
                // The 30/30 offset places the drag image relative to the cursor.
                db.setDragView(hBox.snapshot(null, null), 30.0, 30.0);

                event.consume();
            } else {
                // The suffix stays empty when neither check below applies.
                String msg = "";
                if (ctl.isOption(row.getItem())) {
                    msg += "The selected row is not draggable.";
                } else if (!ctl.editableProperty().get()) {
                    msg += "Project is not editable.";
                }
                notificationWindow.show("Drag & Drop disabled. " + msg);
            }
        });

        row.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            // Drags onto the source row itself are not accepted.
            if (event.getGestureSource() != row && db.hasString() && ctl.editableProperty().get()) {
                event.acceptTransferModes(TransferMode.MOVE);
                // Draw a top border on the row as drop marker.
                row.setStyle("-fx-border-color: -fx-focus-color; -fx-border-width: 4 0 0 0;");
                event.consume();
            } else {
                // Clears the marker when this row does not accept the drag.
                row.setStyle(null);
            }
        });

        row.setOnDragExited(event -> {
            // Drag left the row, remove border.
            row.setStyle(null);
            event.consume();
        });

        row.setOnDragDropped(event -> {

            row.setStyle(null);
            Dragboard db = event.getDragboard();
            boolean success = false;

            if (db.hasString() && ctl.editableProperty().get()) {
                // From is the source: listed position of the dragged object as string.
                String data = db.getString();

                // To is the target: listed position of the target.
                int dropIndex = (row.isEmpty()) ? tv.getItems().size() : row.getIndex();

                // Collect items to change
                var editableItems = tv.getItems().stream().filter(item -> !ctl.isDummy(item)).toList();
                // Changes are made on a copy and written back with setTableItems.
                var items = new ArrayList<>(editableItems);

                // The drop index may point to the tailing dummy item. Use a
                // fixed index in
                // order to keep it visible.
                if (dropIndex < items.size() && ctl.isDummy(items.get(dropIndex))) {
                    dropIndex = items.size();
                }

                // The string must be a row index set by the drag detected handler, else parseInt
                // throws.
                int draggedIndex = Integer.parseInt(data);

                // Positions 0 and 1 are fixed: they can neither be moved nor serve as drop
                // targets. Dropping a row onto itself changes nothing.
                if (draggedIndex != dropIndex && draggedIndex >= 2 && dropIndex >= 2) {

                    // Order is a chain of previousElementId links, so a move relinks neighbours
                    // instead of shifting list entries.
                    var dragged = items.get(draggedIndex);

                    // If dragged is not the last element, the following element takes over
                    // the predecessor of the dragged one.
                    var nextToDraggedIndex = draggedIndex + 1;
                    if (nextToDraggedIndex < items.size()) {
                        var nextToDragged = items.get(nextToDraggedIndex);
                        // Unlinks the dragged item. With A<-B<-C and B dragged, C now points to A.
                        nextToDragged.setPreviousElementId(dragged.getPreviousElementId());
                    }

                    // Make verification that we are not dealing with an append at the end
                    // situation.
                    if (dropIndex < items.size()) {
                        // Inserts before the target. Dropping B from A<-B<-C onto C first sets C
                        // to A, then B to A and C to B, so the order stays the same.
                        var target = items.get(dropIndex);
                        dragged.setPreviousElementId(target.getPreviousElementId());
                        target.setPreviousElementId(dragged.getElementId());
                    } else if (draggedIndex != items.size() - 1) {
                        // Appends after the last item; skipped when the dragged item is already
                        // last.
                        dragged.setPreviousElementId(items.get(items.size() - 1).getElementId());
                    }

                    // Update all items.
                    ctl.setTableItems(tv, items);

                    // previousElementId values were changed in place, so cells must be redrawn.
                    tv.refresh();
                    ctl.setDirty();
                    success = true;
                }
                event.consume();
            } else {
                String msg = "";
                if (!ctl.editableProperty().get()) {
                    msg += "Project is not editable. ";
                }
                notificationWindow.show("Drag & Drop disabled. " + msg);
            }
            // Reports false when nothing moved, for example on the same position or the first two
            // positions.
            event.setDropCompleted(success);
            tv.refresh();
        });

        return row;
    }
}
