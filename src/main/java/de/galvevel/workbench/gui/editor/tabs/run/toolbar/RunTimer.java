package de.galvevel.workbench.gui.editor.tabs.run.toolbar;

import de.galvevel.workbench.gui.concurrent.ThreadPool;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import javafx.util.Callback;

/**
 * Handling the timer for the auto refresh in GUI and logic for {@link RunToolbar}.
 */
public class RunTimer {

	private Callback<Void, Void> reloadCallback;
	private Callback<Integer, Void> secondCallback;
	private List<ScheduledFuture<?>> scheduledFutures = new LinkedList<>();
	private final ThreadPool threadPool;

	private volatile boolean active;
	/**
	 * Bumped by stop(); a queued or running task compares it with the value it captured and quits
	 * when they differ, because cancel alone cannot stop a task that has already started. It is
	 * volatile because pool threads read it.
	 */
	private volatile int generation;


	/**
	 * Create the timer.
	 *
	 * @param threadPool Thread pool supplied by the bean provider.
	 */
	public RunTimer(final ThreadPool threadPool) {
		this.threadPool = threadPool;
	}



	/**
	 * Starts the timer to wait the refresh time of the run.
	 *
	 * @param interval Time in seconds to refresh.
	 * @param forceRefreshNow Set to true if you want to refresh now. Otherwise the full interval is counted down.
	 */
	public void start(final int interval, final boolean forceRefreshNow) {
		// With interval 10 and no force, the ticks after seconds 1 to 10 send 10 down to 1, and
		// the tick after second 11 sends 0 and reloads. With force, the first tick after one
		// second reloads at once. With a negative interval and no force, the first tick matches
		// neither branch and the chain ends.
		int currentSecStart = forceRefreshNow ? interval : 0;
		// stop() clears active and invalidates older chains, so it must run before active is set
		// again.
		stop();
		active = true;
		updateGuiThreadSecondDelayed(currentSecStart, interval);
	}


	/**
	 * Informs if this timer is running.
	 *
	 * @return <code>true</code> if this timer is running and <code>false</code> if not.
	 */
	public boolean isActive() {
		return active;
	}


	/**
	 * Calls asynchronously itself after one second.<br/>
	 * This method is called from {@link #start(int, boolean)}.<br/>
	 * When the end of the countdown has been reached, then this method is no more called and
	 * the reload callback is triggered.<br/>
	 * When a refresh is forced then the second will be set to the end
	 * to refresh immediately.
	 *
	 * @param currentSec the current second to be sent to the GUI
	 * @param interval Time in seconds to refresh.
	 */
	private void updateGuiThreadSecondDelayed(final int currentSec, final int interval) {

		// Capturing the generation and recording the future under the same lock as stop() ensures
		// a future is either cancelled by stop() or carries an outdated generation.
		synchronized (scheduledFutures) {
			final int scheduledGeneration = generation;
			final ScheduledFuture<?> scheduledFuture = threadPool.schedule(() -> {
				if (scheduledGeneration != generation) {
					return;
				}
				if (currentSec < interval) {
					secondCallback.call(interval - currentSec);
					// Checked again under the lock because stop() may have run while the callback
					// executed.
					synchronized (scheduledFutures) {
						if (scheduledGeneration == generation) {
							updateGuiThreadSecondDelayed(currentSec + 1, interval);
						}
					}
				} else if (currentSec == interval) {
					// Both callbacks run on a pool thread and must be set before start.
					secondCallback.call(0);
					reloadCallback.call(null);
				}
			}, 1000L);

			// Removes finished futures so the list does not grow by one entry per second.
			scheduledFutures.removeIf(sf -> sf.isDone() || sf.isCancelled());
			scheduledFutures.add(scheduledFuture);
		}
	}



	/**
	 * Stop this timer.<br/>
	 * The timer won't be deleted, just stopped.
	 */
	public void stop() {
		// Cleared before cancelling so GUI updates already posted see an inactive timer and are
		// dropped.
		active = false;
		synchronized (scheduledFutures) {
			generation++;
			for (ScheduledFuture<?> sf : scheduledFutures) {
				sf.cancel(true);
			}
			scheduledFutures.clear();
		}
	}


	/**
	 * Sets the callback method that should be executed, when the timer runs out and is triggered.
	 *
	 * @param reloadCallback Callback method that should be executed on reaching zero seconds in the timer.
	 */
	public void setReloadCallback(Callback<Void, Void> reloadCallback) {
		this.reloadCallback = reloadCallback;
	}


	/**
	 * Sets the callback method that should be executed every second of the timer (with 0 on the last iteration).
	 *
	 * @param secondCallback Callback method that should be executed every second of the timer (with 0 on the last iteration).
	 */
	public void setSecondCallback(Callback<Integer, Void> secondCallback) {
		this.secondCallback = secondCallback;
	}
}
