package de.galvevel.workbench.gui.controls;

import de.galvevel.workbench.gui.concurrent.ThreadPool;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ProgressIndicator;

/**
 * Action of a button that loads data in the background: {@link #onCall()} runs on the thread pool while the button
 * shows a progress indicator; then {@link #onSucceeded()}, {@link #onFailed()} or {@link #onCancelled()} is called
 * on the FX thread.
 */
public abstract class LoadingButtonAction implements EventHandler<ActionEvent> {

    private static final Logger LOGGER = Logger.getLogger(LoadingButtonAction.class.getName());
    private static final double INDICATOR_SIZE = 16;

    private final ThreadPool threadPool;
    private ButtonBase button;
    private Node buttonGraphic;
    private Throwable failure;

    protected LoadingButtonAction(ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    @Override
    public void handle(ActionEvent event) {
        if (event != null && event.getSource() instanceof ButtonBase source) {
            if (button != source) {
                buttonGraphic = source.getGraphic();
            }
            button = source;
            ProgressIndicator indicator = new ProgressIndicator();
            indicator.setPrefSize(INDICATOR_SIZE, INDICATOR_SIZE);
            indicator.setMaxSize(INDICATOR_SIZE, INDICATOR_SIZE);
            source.setGraphic(indicator);
        }
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                onCall();
                return null;
            }
        };
        task.setOnSucceeded(e -> onSucceeded());
        task.setOnFailed(e -> {
            failure = task.getException();
            onFailed();
        });
        task.setOnCancelled(e -> onCancelled());
        threadPool.execute(task);
    }

    /**
     * The work done in the background.
     *
     * @throws Exception reported by {@link #onFailed()}
     */
    public abstract void onCall() throws Exception;

    /**
     * Called on the FX thread when {@link #onCall()} has finished; resets the button.
     */
    public void onSucceeded() {
        resetButton();
    }

    /**
     * Called on the FX thread when {@link #onCall()} has thrown; resets the button and reports the error.
     */
    public void onFailed() {
        resetButton();
        if (failure != null) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load data", failure);
            failure = null;
        }
    }

    /**
     * Called on the FX thread when the background work was cancelled; resets the button.
     */
    public void onCancelled() {
        resetButton();
    }

    private void resetButton() {
        if (button != null) {
            button.setGraphic(buttonGraphic);
            button = null;
            buttonGraphic = null;
        }
    }
}
