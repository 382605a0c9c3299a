/*
 * Drives the editor's navigation TreeView by attaching one lazily created root item, an Enter-key
 * handler that opens Openable selections, a custom cell factory and drag auto-scrolling. The
 * catalog root is created once and reinstalled on reload, and changeColorInTree copies colors from
 * edited connections onto matching tree items by id. TreeNodeCell draws each item as a copied icon
 * plus a title Text bound to the item's title property, and it clears all handlers when the cell
 * becomes empty. The auto-scroll handlers share one thread field, so at most one daemon thread at
 * a time posts scroll bar steps to the JavaFX thread every 50 ms while a drag hovers near the top
 * or bottom edge. buildConnectionTree must run before getLeftTree, reloadCatalog or getCatalogRoot
 * return or do anything useful.
 */
package de.galvevel.workbench.gui.editor.tree;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.Openable;
import de.galvevel.workbench.gui.editor.tree.item.RootItem;
import de.galvevel.workbench.gui.editor.tree.item.domain.DomainTreeActions;
import de.galvevel.workbench.gui.editor.tree.item.domain.DomainTreeItem;

import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.Callback;

import org.springframework.stereotype.Component;

/**
 * Manages the tree view in the editor area.
 */
@Component
public class EditorTree {
    private static final Logger LOGGER = Logger.getLogger(EditorTree.class.getName());

    /**
     * Root most recently installed; changeColorInTree falls back to it when no view is attached
     * yet.
     */
    private TreeItem<TreeElementEntity> treeRoot;

    /**
     * Created on the first buildConnectionTree call with the view passed in then, and kept for
     * later builds and reloads.
     */
    private RootItem catalogRoot;

    /**
     * The left tree, used as navigation element in the editor area.
     */
    private TreeView<TreeElementEntity> leftTree;

    /**
     * Shared AutoScrollableTreeViewThread object used to handle automatic
     * scrolling when dragging items.
     */
    private AutoScrollableTreeViewThread autoScrollThread;

    /**
     * Scroll direction of {@link AutoScrollableTreeViewThread}.
     */
    public enum ScrollMode {
        /**
         * NONE is set by stopScrolling, and a scroll step that runs in this mode writes the
         * current value back unchanged.
         */
        UP, DOWN, NONE
    }

    /**
     * Constructor.
     */
    public EditorTree() {
        LOGGER.config("Constructor called");
    }

    /**
     * Create the connection tree to be used as navigation element in the editor area.
     *
     */
    public void buildConnectionTree(TreeView<TreeElementEntity> leftTree) {
        LOGGER.config("buildConnectionTree called");
        // Stored before installTreeRoot so that call attaches the root to this view.
        this.leftTree = leftTree;

        initAutoScroll(leftTree);

        // Add hotkey
        leftTree.addEventHandler(KeyEvent.KEY_PRESSED, eventHandler -> {
            // Only selections implementing Openable react to Enter; any other item ignores the
            // key.
            if (eventHandler.getCode().equals(KeyCode.ENTER)) {
                TreeItem<TreeElementEntity> selectedItem = leftTree.getSelectionModel().getSelectedItem();
                if (selectedItem instanceof Openable openable) {
                    openable.open();
                }
            }
        });

        // Only the first call creates the root, so later builds reuse the same RootItem and its
        // children.
        if ( null == catalogRoot) {
            catalogRoot = new RootItem(leftTree, null);
            treeRoot = catalogRoot;
        }

        installTreeRoot(catalogRoot);
        // The root itself is hidden, so its children appear as the top-level entries.
        leftTree.setShowRoot(false);
        leftTree.setCellFactory(getTreeNodeCellFactory());
        DomainTreeActions.installTreeBackgroundMenu(leftTree);
    }

    public void installTreeRoot(TreeItem<TreeElementEntity> root) {
        // A null root throws NullPointerException with the message "root"; treeRoot is updated
        // even when no view exists yet.
        treeRoot = Objects.requireNonNull(root, "root");
        // Expanded so that the children of the hidden root are shown.
        root.setExpanded(true);
        if (leftTree != null) {
            leftTree.setRoot(root);
        }
    }

    public void reloadCatalog() {
        // Before buildConnectionTree there is no catalog, so reloading does nothing.
        if (null == catalogRoot) {
            return;
        }
        // Reinstalled first so a different root set through installTreeRoot is replaced by the
        // catalog before it refreshes.
        installTreeRoot(catalogRoot);
        catalogRoot.refresh();
    }

    public RootItem getCatalogRoot() {
        return catalogRoot;
    }

    private Callback<TreeView<TreeElementEntity>, TreeCell<TreeElementEntity>> getTreeNodeCellFactory() {
        // A new cell per call; the TreeView recycles cells across items, which is why updateItem
        // rebinds on every update.
        return (TreeView<TreeElementEntity> treeView) -> new TreeNodeCell();
    }

    /**
     * Return the left tree view.
     *
     * @return    The tree view, null before the tree was built.
     */
    public TreeView<TreeElementEntity> getLeftTree() {
        return leftTree;
    }

    /**
     * Change the color in tree.
     *
     * @param editedlist    The list.
     */
    public void changeColorInTree(List<TransDbConnection> editedlist) {
        // Prefers the view's current root, and falls back to treeRoot when no view is attached.
        TreeItem<TreeElementEntity> root = leftTree != null ? leftTree.getRoot() : treeRoot;
        if (root == null) {
            return;
        }
        // Visits only two levels: connections directly under the root and connections directly
        // under a domain item; deeper items are not reached.
        root.getChildren()
                    .forEach(tdbTreeItem -> {
            if (tdbTreeItem instanceof DomainTreeItem domainTreeItem) {
                domainTreeItem.getChildren().stream()
                        .filter(ConnectionItem.class::isInstance)
                        .map(ConnectionItem.class::cast)
                        .forEach(dataTreeItem -> applyEditedColor(editedlist, dataTreeItem));
            } else if (tdbTreeItem instanceof ConnectionItem dataTreeItem) {
                applyEditedColor(editedlist, dataTreeItem);
            }
        });
    }

    /**
     * Apply edited color.
     *
     * @param editedlist    The edited list.
     * @param connectionItem    The connection item.
     */
    private static void applyEditedColor(List<TransDbConnection> editedlist, ConnectionItem connectionItem) {
        TransDbConnection tdbTree = connectionItem.getTransDbConnection();
        if (tdbTree == null) {
            return;
        }

        // Matches by Objects.equals on ids, so two null ids also match, and with duplicate ids the
        // first edited entry wins. Example: a tree connection with id 7 and an edited entry with
        // id 7 and color X gets X on both its model and its tree item.
        editedlist.stream().filter(tdb -> Objects.equals(tdb.getId(), tdbTree.getId())).findFirst().ifPresent(
                edited -> {
                    String newColor = edited.getColor();
                    tdbTree.setColor(newColor);
                    connectionItem.changeColor(newColor);
                });
    }

    /**
     * Init autoscroll to the left tree view.
     *
     * @param leftTree    The TreeView<TreeElementEntity>.
     */
    private void initAutoScroll(TreeView<TreeElementEntity> leftTree) {
        // Releasing the mouse ends any scrolling, even when the drag did not end with a drop on
        // the tree.
        leftTree.addEventHandler(MouseEvent.MOUSE_RELEASED, mouseEvent -> {
            if (autoScrollThread != null) {
                autoScrollThread.stopScrolling();
                autoScrollThread = null;
            }
        });

        // Registered as a filter, so it runs before handlers on the cells beneath.
        leftTree.addEventFilter(DragEvent.DRAG_DROPPED, event -> {
            if (autoScrollThread != null) {
                autoScrollThread.stopScrolling();
                autoScrollThread = null;
            }
        });

        leftTree.addEventFilter(DragEvent.DRAG_OVER, event -> {
            Bounds tableBounds = leftTree.getLayoutBounds();
            // The edge zones are 2% of the tree height each. Example: a height of 500 gives 10, so
            // y below minY + 10 scrolls up and y above maxY - 10 scrolls down.
            double proximity = (tableBounds.getMaxY() - tableBounds.getMinY()) * 0.02;
            double dragY = event.getY();

            double topYProximity = tableBounds.getMinY() + proximity;
            double bottomYProximity = tableBounds.getMaxY() - proximity;

            // A thread is only created when none exists, so a running thread keeps its direction
            // until the drag passes through the middle band.
            if (dragY < topYProximity) {
                if (autoScrollThread == null) {
                    autoScrollThread = new AutoScrollableTreeViewThread(leftTree);
                    autoScrollThread.scrollUp();
                    autoScrollThread.start();
                }
            } else if (dragY > bottomYProximity) {
                if (autoScrollThread == null) {
                    autoScrollThread = new AutoScrollableTreeViewThread(leftTree);
                    autoScrollThread.scrollDown();
                    autoScrollThread.start();
                }
            } else {
                // The field is cleared because a stopped thread cannot be started again; the next
                // edge entry creates a new one.
                if (autoScrollThread != null) {
                    autoScrollThread.stopScrolling();
                    autoScrollThread = null;
                }
            }
        });

    }

    /**
     * Tree cell showing a copy of the item's icon and its bound title.
     */
    static class TreeNodeCell extends TextFieldTreeCell<TreeElementEntity> {

        /**
         * One Text per cell, reused for every item the cell shows.
         */
        private final Text titleText = new Text();
        private final HBox graphicBox = new HBox(5);
        /**
         * Item whose title is currently bound, so an update for the same item skips rebinding.
         */
        private EditorTreeItem boundItem;

        TreeNodeCell() {
            titleText.setUnderline(false);
            titleText.setFill(Color.GRAY.darker().darker());
        }

        @Override
        public void updateItem(TreeElementEntity item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null && !empty) {
                // Every item placed in this tree must be an EditorTreeItem, otherwise this cast
                // throws ClassCastException.
                EditorTreeItem editorTreeItem = (EditorTreeItem) getTreeItem();

                bindTitle(editorTreeItem);
                // The title comes from titleText inside the graphic, so the cell's own text stays
                // empty.
                setText(null);
                editorTreeItem.setTreeItem(getTreeItem());

                // Cleared before the icon and title are added again; otherwise children would pile
                // up across updates.
                graphicBox.getChildren().clear();

                // Copy the TreeItem graphic because an JavaFX Node can only be attached to one parent.
                TreeItem<TreeElementEntity> treeItem = getTreeItem();
                if (treeItem != null && treeItem.getGraphic() != null) {
                    Node icon = cloneGraphic(treeItem.getGraphic());
                    if (icon != null) {
                        graphicBox.getChildren().add(icon);
                    }
                }

                // Reset on each update so styling applied for an earlier item shown in this
                // recycled cell is not carried over.
                titleText.setUnderline(false);
                titleText.setFill(Color.GRAY.darker().darker());
                titleText.setStrikethrough(item.isDeleted());
                graphicBox.getChildren().add(titleText);

                setGraphic(graphicBox);

                // Runs after the default look is set, so the item can adjust the cell and title
                // last.
                editorTreeItem.updateTreeCell(this, titleText);
            } else {
                // An empty cell drops the binding and every style, menu, tooltip and handler an
                // item may have set, so it shows nothing and reacts to nothing.
                unbindTitle();

                setStyle("");
                setGraphic(null);
                setText(null);
                setContextMenu(null);
                setOnMouseClicked(null);
                setOnDragDetected(null);
                setOnDragOver(null);
                setOnDragExited(null);
                setOnDragDropped(null);
                setOnMouseEntered(null);
                setOnMouseExited(null);
                setTooltip(null);

                graphicBox.getChildren().clear();
            }
        }

        private void bindTitle(EditorTreeItem editorTreeItem) {
            // Same item as before: the existing binding stays.
            if (boundItem == editorTreeItem) {
                return;
            }

            // Releases the previous item's title property before binding the new one.
            unbindTitle();
            boundItem = editorTreeItem;
            titleText.textProperty().bind(editorTreeItem.getTitleProperty());
        }

        private void unbindTitle() {
            titleText.textProperty().unbind();
            boundItem = null;
        }

        /**
         * Creates a reusable graphic instance suitable for a tree cell.
         *
         * <p>
         * An ImageView is cloned directly, a StackPane is rebuilt from clones of its
         * ImageView children, and for any other node the first nested ImageView is
         * cloned. This keeps the original graphic from being attached to two parents.
         * </p>
         *
         * @param graphic The original tree item graphic.
         * @return A graphic suitable for attaching to the current cell, or {@code null}
         *         if it cannot be safely cloned.
         */
        private static Node cloneGraphic(Node graphic) {
            if (graphic instanceof ImageView imageView) {
                return cloneImageView(imageView);
            }

            if (graphic instanceof StackPane stack) {
                StackPane clone = new StackPane();
                clone.setMaxSize(stack.getMaxWidth(), stack.getMaxHeight());
                clone.setPrefSize(stack.getPrefWidth(), stack.getPrefHeight());

                for (Node child : stack.getChildren()) {
                    if (child instanceof ImageView imageView) {
                        ImageView childClone = cloneImageView(imageView);
                        Pos alignment = StackPane.getAlignment(child);
                        if (alignment != null) {
                            StackPane.setAlignment(childClone, alignment);
                        }
                        Insets margin = StackPane.getMargin(child);
                        if (margin != null) {
                            StackPane.setMargin(childClone, margin);
                        }
                        clone.getChildren().add(childClone);
                    }
                }

                // Non-ImageView children of the stack are dropped; with none left, null is
                // returned and the cell shows no icon.
                return clone.getChildren().isEmpty() ? null : clone;
            }

            // Otherwise only the first ImageView found inside the node is cloned.
            ImageView source = findImageView(graphic);
            return source != null ? cloneImageView(source) : null;
        }

        private static ImageView cloneImageView(ImageView source) {
            // The new view uses the same Image object; only the ImageView node is new.
            ImageView clone = new ImageView(source.getImage());
            clone.setFitWidth(source.getFitWidth());
            clone.setFitHeight(source.getFitHeight());
            clone.setPreserveRatio(source.isPreserveRatio());
            clone.setSmooth(source.isSmooth());
            clone.getStyleClass().setAll(source.getStyleClass());
            return clone;
        }

        private static ImageView findImageView(Node node) {
            // Depth-first search in child order, returning the first ImageView found.
            if (node instanceof ImageView imageView) {
                return imageView;
            }

            if (node instanceof Parent parent) {
                for (Node child : parent.getChildrenUnmodifiable()) {
                    ImageView found = findImageView(child);
                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    static class AutoScrollableTreeViewThread extends Thread {

        private double scrollStep;

        private volatile boolean running = true;

        private ScrollMode scrollMode = ScrollMode.NONE;

        private final ScrollBar verticalScrollBar;

        /**
         * Constructor take a tree as argument and determine how much to scroll based
         * on its number of items.
         *
         * @param treeView The TreeView<TreeElementEntity>, never null.
         */
        public AutoScrollableTreeViewThread(TreeView<TreeElementEntity> treeView) {
            // Daemon, so a thread still running does not keep the JVM alive on exit.
            setDaemon(true);
            // lookup returns null when no matching vertical scroll bar is found; run then ends at
            // once.
            verticalScrollBar = (ScrollBar) treeView.lookup(".scroll-bar:vertical");
            if (verticalScrollBar != null) {
                // Step is the scroll range divided by the visible rows, about one row per tick.
                // Example: range 0 to 1 with 40 expanded items gives 0.025 per step.
                scrollStep = (verticalScrollBar.getMax() - verticalScrollBar.getMin()) / treeView.getExpandedItemCount();
            }
        }

        @Override
        public void run() {
            // Without a scroll bar the loop never starts and the thread ends.
            if (verticalScrollBar != null) {
                while (running) {
                    // the scroll bar is read and moved on the JavaFX thread
                    Platform.runLater(() -> {
                        double value = verticalScrollBar.getValue();
                        if (scrollMode == ScrollMode.UP) {
                            value = Math.max(0, value - scrollStep);
                        } else if (scrollMode == ScrollMode.DOWN) {
                            value = Math.min(verticalScrollBar.getMax(), value + scrollStep);
                        }

                        verticalScrollBar.setValue(value);
                    });
                    try {
                        // 50 ms pauses give about 20 steps per second.
                        sleep(50);
                    } catch (InterruptedException e) {
                        // The interruption is only logged; the loop goes on while running is true.
                        LOGGER.log(Level.SEVERE, "InterruptedException during thread sleep.", e);
                    }
                }
            }
        }

        /**
         * Start scrolling upwards.
         */
        public void scrollUp() {
            // Called before start, so the first step already scrolls up.
            scrollMode = ScrollMode.UP;
            running = true;
        }

        /**
         * Start scrolling downwards.
         */
        public void scrollDown() {
            scrollMode = ScrollMode.DOWN;
            running = true;
        }

        /**
         * Stop the tree from scrolling.
         */
        public void stopScrolling() {
            // running is volatile, so the loop sees the change; a step already queued that runs
            // afterwards may read NONE and leave the value as it is.
            running = false;
            scrollMode = ScrollMode.NONE;
        }
    }
}
