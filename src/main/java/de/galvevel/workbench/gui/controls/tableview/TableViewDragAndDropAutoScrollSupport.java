package de.galvevel.workbench.gui.controls.tableview;

import java.util.logging.Logger;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Duration;

/**
 * Auto-scrolls a TableView while something is dragged near its top or bottom edge. The timeline
 * and direction are static and shared by every enabled table, so only one table scrolls at a time.
 * The setOnDragExited and setOnDragDone calls replace any handlers the table already had.
 */
public class TableViewDragAndDropAutoScrollSupport {
    private static final Logger LOGGER = Logger.getLogger(TableViewDragAndDropAutoScrollSupport.class.getName());

    public static final int PX_THRESHOLD_ZONE = 100; // Pixel from the top/bottom edge to trigger the scrolling
    public static final double SCROLL_STEP = 0.01; // Scroll speed: smaller values mean smoother scrolling
    public static final int DELAY = 70; // Delay in milliseconds between each scroll step
    /**
     * Timeline of the table that last received DRAG_OVER, or of the last enabled table before any
     * drag.
     */
    private static Timeline autoScrollTimeline;
    private static int currentDirection = 0; // Tracks the current scroll direction (-1: up, 1: down, 0: stopped)

    /**
     * Enables automatic scrolling of a TableView during a drag operation based on the drag position.
     * Scrolling is triggered when the drag pointer is near the top or bottom of the TableView.
     *
     * @param table The TableView to enable auto-scrolling for.
     */
    public static void enableAutoScroll(TableView<?> table) {
        // Find the vertical ScrollBar of the TableView
        ScrollBar scrollBar = (ScrollBar) table.lookup(".scroll-bar:vertical");
        // The scrollbar exists only once the skin is built and laid out. Returning before the
        // table is marked lets a later call succeed.
        if (scrollBar == null) {
            LOGGER.warning("No vertical scrollbar found!");
            return;
        }
        // The class object is the marker key, so repeat calls add no second filter or timeline.
        if (table.getProperties().putIfAbsent(TableViewDragAndDropAutoScrollSupport.class, Boolean.TRUE) != null) {
            // already enabled for this table
            return;
        }

        // Timeline that performs the scrolling animation
        final Timeline timeline = new Timeline(new KeyFrame(Duration.millis(DELAY), e -> {

            // SCROLL_STEP is in scrollbar value units, not pixels. A step every 70 ms is about 14
            // steps, or 0.14 units, per second.
            if (currentDirection < 0 && scrollBar.getValue() > scrollBar.getMin()) {
                // Scroll up
                scrollBar.setValue(scrollBar.getValue() - SCROLL_STEP);
            } else if (currentDirection > 0 && scrollBar.getValue() < scrollBar.getMax()) {
                // Scroll down
                scrollBar.setValue(scrollBar.getValue() + SCROLL_STEP);
            }
        }));
        timeline.setCycleCount(Animation.INDEFINITE); // Keep repeating indefinitely
        autoScrollTimeline = timeline;


        // Handle drag-over events to determine if scrolling should be started or stopped
        table.addEventFilter(DragEvent.DRAG_OVER, event -> {
            double y = event.getY(); // Y-coordinate of the cursor relative to the TableView
            double height = table.getHeight(); // Total height of the TableView
            // Stopping first halts the previous table's timeline and resets the direction before
            // this table's timeline takes over.
            if (autoScrollTimeline != timeline) {
                // Switch to the timeline of this TableView
                stopAutoScroll();
                autoScrollTimeline = timeline;
            }

            // If the table is under 200 px high, the two zones overlap and the middle branch is
            // never reached. With height 150, y = 80 scrolls up and y = 120 scrolls down. MOVE is
            // accepted anywhere over the table, not only in the zones.
            if (y < PX_THRESHOLD_ZONE) {
                // Cursor is in the top zone -> start scrolling up
                startAutoScroll(-1);
            } else if (y > height - PX_THRESHOLD_ZONE) {
                // Cursor is in the bottom zone -> start scrolling down
                startAutoScroll(1);
            } else if (y >= PX_THRESHOLD_ZONE && y <= height - PX_THRESHOLD_ZONE) {
                // Cursor is in the middle area -> stop scrolling
                stopAutoScroll();
            }
            // Always accept the drag transfer mode (set to MOVE)
            event.acceptTransferModes(TransferMode.MOVE);
        });

        // Ensure scrolling is stopped if the drag exits the TableView
        table.setOnDragExited(event -> stopAutoScroll());

        // Ensure scrolling is stopped when the drag-and-drop operation ends
        table.setOnDragDone(event -> stopAutoScroll());
    }

    /**
     * Starts auto-scrolling in the given direction if it is not already active in that direction.
     *
     * @param direction The direction to scroll (-1 = up, 1 = down).
     */
    private static void startAutoScroll(int direction) {
        // DRAG_OVER fires continuously, so only a change of direction touches the timeline. Each
        // frame reads currentDirection, so changing it is enough to reverse.
        if (currentDirection != direction) {
            currentDirection = direction;
            autoScrollTimeline.play();
        }
    }

    /**
     * Stops any active auto-scrolling.
     */
    private static void stopAutoScroll() {
        // stop() resets the cycle, so the next play waits a full DELAY before its first step.
        currentDirection = 0;
        autoScrollTimeline.stop();
    }
}
