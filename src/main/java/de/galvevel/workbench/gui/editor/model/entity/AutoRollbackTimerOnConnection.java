/*
 * Runs a two-stage inactivity timer for an open transaction. One hour after
 * startAutoRollbackTimer, a warning dialog opens on the FX thread and a second one-hour stage
 * starts. If that stage fires, it closes the dialog, runs the given rollback action and shows an
 * info dialog. Pressing the dialog's button restarts the whole cycle, and stop cancels whichever
 * stage is pending.
 */
package de.galvevel.workbench.gui.editor.model.entity;

import de.galvevel.workbench.gui.concurrent.ThreadPool;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;

import java.util.Optional;
import java.util.concurrent.ScheduledFuture;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.util.Callback;

import org.springframework.stereotype.Component;

@Component
public class AutoRollbackTimerOnConnection {

    private ScheduledFuture<?> autoRollbackTimer;
    private Dialog<ButtonType> dialog;
    /**
     * 60 * 60 * 1000 = 3,600,000 milliseconds, the delay for both stages.
     */
    private static final long HOUR_IN_MS = 60 * 60 * 1000;


    private final ThreadPool threadPool;

    public AutoRollbackTimerOnConnection(ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    public void stop() {
        if (autoRollbackTimer != null) {
            autoRollbackTimer.cancel(true);
        }
        autoRollbackTimer = null;
    }

    public void startAutoRollbackTimer(Callback<Void, Void> rollBackAction) {
        // Cancels any pending stage first, so repeated calls never leave two timers running in
        // this instance.
        stop();
        autoRollbackTimer = threadPool.schedule(
                () -> Platform.runLater(() -> {
                    // create a dialog for the user to react on
                    ButtonType activeBtn = new ButtonType("I am active");
                    dialog = DialogDefault.emptyButtonDialog("Auto Rollback",
                            activeBtn);
                    dialog.setHeaderText(
                            "Your transaction is open over 1 hr and will be\n" +
                                    "automatically rolled back in another 1 hr\n" +
                                    "in case you don't show any activity!");

                    // Drops the first stage, which has already fired, before the second stage is
                    // stored in the same field.
                    stop();
                    // and start a second timer for auto-rollback
                    autoRollbackTimer = threadPool.schedule(
                            () -> Platform.runLater(() -> {
                                dialog.close();
                                rollBackAction.call(null);
                                stop();

                                Platform.runLater(() -> DialogDefault.infoDialog(
                                        "Auto Rollback!\nYour transaction has been rolled back\ndue to no activity."));
                            }), HOUR_IN_MS
                    );
                    // Blocks this FX callback until the dialog closes, either by the user or by
                    // the second stage calling dialog.close.
                    Optional<ButtonType> value = dialog.showAndWait();
                    // Only the button press restarts the cycle; restarting calls stop, which
                    // cancels the pending second stage.
                    if (value.isPresent() && value.get().equals(activeBtn)) {
                        // restart the timer
                        startAutoRollbackTimer(rollBackAction);
                    }
                }), HOUR_IN_MS
        );
    }
}
