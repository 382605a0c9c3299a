/*
 * Shows short messages in yellow popups stacked upward from the bottom-right corner of the main
 * window, or of the primary screen when there is no main window. Each popup stays four seconds and
 * then fades out over 1.5 seconds. show builds the popup on the JavaFX thread, measures it one
 * pulse later, places it above those already listed in activePopups and adds it to the list. When
 * a popup hides, it is removed from the list and repositionPopups restacks the rest; the list is
 * only touched on the JavaFX thread.
 */
package de.galvevel.workbench.gui.controls.dialog;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.App;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.springframework.stereotype.Component;

@Component
public class NotificationWindow {

    Logger LOGGER = Logger.getLogger(NotificationWindow.class.getName());
    private static final int MARGIN = 20; // pixels from the bottom-right (inside window)
    private static final Duration SHOW_TIME = Duration.seconds(4);
    private static final Duration FADE_TIME = Duration.millis(1500);
    private static final double GAP = 8.0; // vertical gap between stacked notifications
    /**
     * Popups currently shown, oldest first; each entry's height decides how far the later ones sit
     * above it.
     */
    private final List<ActivePopup> activePopups = new ArrayList<>();

    /**
     * Shows a notification message near the bottom-right corner of the main application window.
     * If the main window is not available, it falls back to the primary screen's bottom-right.
     * Safe to call from any thread.
     */
    public void show(String message) {

        if (message == null || message.isBlank()) {
            return;
        }

        final Runnable task = () -> {
            try {
                final Stage owner = BeanProvider.getBean(App.class).getPrimaryStage();

                final Label label = new Label(message);

                final StackPane notificationPane = new StackPane(label);
                notificationPane.setPadding(new Insets(8, 12, 8, 12));

                notificationPane.setStyle("-fx-font-size: 14;\n" +
                        "-fx-font-weight: bold;\n" +
                        "-fx-background: rgba(255,255,205);\n" +
                        "-fx-text-fill: black;\n" +
                        "-fx-background-color: rgba(255,255,205,0.95);\n" +
                        "-fx-background-radius: 6px;\n" +
                        "-fx-background-insets: 0;\n" +
                        "-fx-padding: 0.667em 0.75em 0.667em 0.75em;");

                final Popup popup = new Popup();
                popup.getContent().add(notificationPane);

                // Attach to the main window if available
                if (owner != null) {
                    popup.show(owner);
                } else {
                    // Fallback: use primary screen bottom-right
                    final Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
                    // Without an owner, the popup gets a fresh Stage and is first placed at the
                    // screen corner minus the margin; the measured position set afterwards
                    // replaces this.
                    popup.show(new Stage(), bounds.getMinX() + bounds.getWidth() - MARGIN, bounds.getMinY() + bounds.getHeight() - MARGIN);
                }

                final Stage fOwner = owner;
                // Width and height are read in a later pulse, after the popup has been shown and
                // its content laid out, so that the measured size is used for placement.
                Platform.runLater(() -> {
                    final double w = notificationPane.getWidth();
                    final double h = notificationPane.getHeight();
                    final double x;
                    final double baseY;
                    if (fOwner != null) {
                        final javafx.stage.Stage ow = fOwner;
                        x = ow.getX() + ow.getWidth() - w - MARGIN;
                        // The new popup's bottom edge sits MARGIN pixels above the window's bottom
                        // edge and is raised further by the taskbar inset.
                        baseY = ow.getY() + ow.getHeight() - h - MARGIN - getTaskbarInset(ow);
                    } else {
                        final Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
                        x = bounds.getMinX() + bounds.getWidth() - w - MARGIN;
                        baseY = bounds.getMinY() + bounds.getHeight() - h - MARGIN;
                    }
                    // Stack: push up for each active popup
                    double offset = 0;
                    // Each active popup pushes the new one up by its height plus GAP; with two
                    // 40-pixel popups the offset is 40+8+40+8 = 96.
                    for (ActivePopup ap : activePopups) {
                        offset += ap.height + GAP;
                    }
                    popup.setX(x);
                    popup.setY(baseY - offset);

                    // Track this popup
                    final ActivePopup ap = new ActivePopup(popup, h);
                    activePopups.add(ap);

                    // Remove from tracking when hidden & reposition remaining
                    popup.setOnHidden(e -> {
                        activePopups.removeIf(p -> p.popup == popup);
                        repositionPopups(fOwner);
                    });

                    // Wait, then fade out
                    PauseTransition delay = new PauseTransition(SHOW_TIME);
                    // After the four-second pause the pane fades from opaque to transparent, and
                    // only the end of the fade hides the popup, which in turn triggers the
                    // onHidden cleanup.
                    delay.setOnFinished(e -> {
                        FadeTransition ft = new FadeTransition(FADE_TIME, notificationPane);
                        ft.setFromValue(1.0);
                        ft.setToValue(0.0);
                        ft.setOnFinished(ev -> popup.hide());
                        ft.play();
                    });
                    delay.play();
                });

            } catch (Exception exception) {
                // Failures while building or showing the popup are only logged; the positioning
                // block queued with runLater runs later and is not covered by this catch.
                LOGGER.warning("Cannot show notification: " + exception.getMessage());
            }
        };

        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    /**
     * Restacks the tracked popups from the bottom: the first in the list gets offset 0 and each
     * next one sits above the previous by its height plus GAP. Only Y changes. Without an owner,
     * the primary screen's visual bounds are used with no inset, and any exception is swallowed.
     */
    private void repositionPopups(javafx.stage.Stage owner) {
        try {
            final double inset = owner != null ? getTaskbarInset(owner) : 0;
            final Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
            final double baseYPos = owner != null ? owner.getY() : bounds.getMinY();
            final double baseHeight = owner != null ? owner.getHeight() : bounds.getHeight();
            double offset = 0;
            for (ActivePopup ap : activePopups) {
                double baseY = baseYPos + baseHeight - ap.height - MARGIN - (owner != null ? inset : 0);
                ap.popup.setY(baseY - offset);
                offset += ap.height + GAP;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns the bottom of the primary screen's full bounds minus the bottom of its visual
     * bounds, floored at 0, for example 1080 − 1040 = 40. It is 0 when the stage has no scene or
     * anything fails, and the stage's own position plays no part.
     */
    private static double getTaskbarInset(javafx.stage.Stage owner) {
        try {
            final javafx.scene.Scene scene = owner.getScene();
            if (scene == null) return 0;
            final javafx.geometry.Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
            final javafx.geometry.Rectangle2D fullBounds   = Screen.getPrimary().getBounds();
            return Math.max(0, fullBounds.getMaxY() - screenBounds.getMaxY());
        } catch (Exception ignore) {
            return 0;
        }
    }

    /**
     * Pairs a popup with the pane height measured when it was placed; both show and
     * repositionPopups use this stored height for stacking.
     */
    private static final class ActivePopup {
        final Popup popup;
        final double height;
        private ActivePopup(Popup popup, double height) {
            this.popup = popup;
            this.height = height;
        }
    }
}
