package de.galvevel.workbench.gui.util;

import de.galvevel.workbench.gui.App;
import de.galvevel.workbench.gui.concurrent.ThreadPool;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Scene;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Runs work in the background or later on the FX thread and shows the wait cursor on the main scene while any
 * such work is running.
 */
@Component
public class AsyncLoadService {
    private static final Logger LOGGER = Logger.getLogger(AsyncLoadService.class.getName());

    @Inject
    private ThreadPool threadPool;

    @Inject
    private ObjectProvider<App> app;

    private final AtomicInteger running = new AtomicInteger();

    /**
     * Runs the task on a background thread with the wait cursor shown.
     *
     * @param task task to run
     * @return future completed when the task has finished
     */
    public CompletableFuture<Void> runWithWaitCursor(Runnable task) {
        begin();
        return CompletableFuture.runAsync(task, threadPool).whenComplete((result, e) -> end(e));
    }

    /**
     * Runs the task later on the FX thread with the wait cursor shown (the cursor appears before the task starts).
     *
     * @param task task to run
     * @return future completed when the task has finished
     */
    public CompletableFuture<Void> runWithWaitCursorInFx(Runnable task) {
        begin();
        CompletableFuture<Void> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        return future.whenComplete((result, e) -> end(e));
    }

    private void begin() {
        if (running.getAndIncrement() == 0) {
            updateCursor();
        }
    }

    private void end(Throwable e) {
        if (e != null) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Background task", e);
        }
        if (running.decrementAndGet() == 0) {
            updateCursor();
        }
    }

    private void updateCursor() {
        Runnable apply = () -> {
            App application = app.getIfAvailable();
            Scene scene = application != null ? application.getScene() : null;
            if (scene != null) {
                scene.setCursor(running.get() > 0 ? Cursor.WAIT : Cursor.DEFAULT);
            }
        };
        if (Platform.isFxApplicationThread()) {
            apply.run();
        } else {
            Platform.runLater(apply);
        }
    }
}
