/*
 * Runs the auto-rollback timer with a thread pool that divides every scheduled delay by 3600, so a
 * one-hour delay of 3600000 ms runs after 1000 ms. The test waits for the rollback callback and
 * for a Stage other than the primary stage. It then closes those windows on the FX thread.
 */
package de.galvevel.workbench.settings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import de.galvevel.workbench.gui.concurrent.ThreadPool;
import de.galvevel.workbench.gui.editor.model.entity.AutoRollbackTimerOnConnection;
import de.galvevel.workbench.testsupport.Workbench;

import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Without reaction, the warning after the first hour is followed by the rollback after the second hour
 * (an hour runs as a second here) and an info.
 */
class AutoRollbackTest {

	@Test
	void forgottenEditIsRolledBackAfterTheWarning() throws Exception {
		Workbench.start();
		ThreadPool fast = new ThreadPool() {
			@Override
			public ScheduledFuture<?> schedule(Runnable task, long delayMs) {
				// Integer division: 3600000 ms becomes 1000 ms, and any delay under 3600 ms
				// becomes 0.
				return super.schedule(task, delayMs / 3600);
			}
		};
		AtomicBoolean rolledBack = new AtomicBoolean();
		new AutoRollbackTimerOnConnection(fast).startAutoRollbackTimer(v -> {
			rolledBack.set(true);
			return null;
		});
		Workbench.waitFor(rolledBack::get);
		Workbench.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w != Workbench.primaryStage() && w instanceof Stage));
		Workbench.fx(() -> {
			Window.getWindows().stream().filter(w -> w != Workbench.primaryStage() && w instanceof Stage).toList()
					.forEach(w -> ((Stage) w).close());
			return null;
		});
		assertTrue(rolledBack.get());
	}
}
