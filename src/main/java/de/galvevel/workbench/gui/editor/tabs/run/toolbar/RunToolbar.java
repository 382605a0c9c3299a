/*
 * Builds the run tab's toolbar: one button per batch context action loaded for the run, a "Show
 * History" check box, a refresh-interval combo box and a refresh pane. These are wired to a
 * RunTimer shared through the RunTab. The timer's callbacks post to the JavaFX thread: the second
 * callback drives the countdown, and the reload callback calls refresh. Refresh stops the timer,
 * stores the hidden column names and reloads the tab. Timer and refresh pane are taken from the
 * RunTab when it already holds them, so they can outlive one toolbar instance, and
 * syncChromeAfterLoad locks the refresh controls once the run status is "F".
 */
package de.galvevel.workbench.gui.editor.tabs.run.toolbar;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.concurrent.ThreadPool;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.spacer.HGrowSpace;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunAction;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunBatchCtxAct;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree.Run;
import de.galvevel.workbench.gui.editor.tabs.run.RunContentCTL;
import de.galvevel.workbench.gui.editor.tabs.run.RunService;
import de.galvevel.workbench.gui.editor.tabs.run.RunTab;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.gui.img.ConfIcon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;

/**
 * Contains the {@link ToolBar} for the run tab.
 */
public class RunToolbar extends ToolBar {
	
	private static final Logger LOGGER = Logger.getLogger(RunToolbar.class.getName());
	
	private RunTab runTab;
	private RunContentCTL runContentCTL;
	private RefreshPane refreshPane;
	private RefreshIntervalComboBox intervalComboBox;
	/**
	 * Kept in a field so clearReferences can remove exactly this listener instance.
	 */
	private ChangeListener<? super String> refreshTimeChangeListener;

	private RunTimer runTimer;

	/**
	 * Holds buttons in the order of the actions returned by loadRunBatchContextActionByRun, which
	 * updateBatchActionButtons relies on to match button and action by index.
	 */
	private final List<Button> batchActionButtons = new ArrayList<>();
	private final RunService runService;

	/**
	 * Create all the items the toolbar needs.
	 *
	 * @param run The run for this toolbar.
	 * @param runTab The run tab for this toolbar.
	 * @param runContentCTL The ContentCTL for this toolbar.
	 */
	public RunToolbar(final Run run, final RunTab runTab, final RunContentCTL runContentCTL) {
		super();
		this.runTab = runTab;
		this.runContentCTL = runContentCTL;
		runService = BeanProvider.getBean(RunService.class);
		
		final ThreadPool threadPool = BeanProvider.getBean(ThreadPool.class);
		// Reusing the tab's timer keeps one countdown per tab even when the toolbar is rebuilt.
		runTimer = runTab.getRunTimer();
		if (runTimer == null) {
			runTimer = new RunTimer(threadPool);
			runTab.setRunTimer(runTimer);
		}
		// Setting the callbacks replaces those of any earlier toolbar on a reused timer, so ticks
		// reach only this instance.
		this.runTimer.setReloadCallback(given0 -> {
			// The timer fires on a pool thread; runLater moves the reload onto the JavaFX thread
			// because refresh touches controls.
			Platform.runLater(() -> refresh());
			return null;
		});
		this.runTimer.setSecondCallback(sec -> {
			Platform.runLater(() -> {
				// null pointer safe
				if (this.runTimer == null || !this.runTimer.isActive() || this.refreshPane == null) {
					// no action required
					return;
				}
				// Zero is sent together with the reload, so the spinner shows until the load
				// finishes or resetAndShowButton is called on failure.
				if (sec == 0) {
					this.refreshPane.setLoadingAnimation();
				} else {
					this.refreshPane.updateCountdown(sec);
				}
			});
			return null;
		});
		// The action buttons are added before the HGrowSpace, so they sit on the left and the
		// refresh controls are pushed to the right.
		addActionsOnRun(run);
		refreshPeriodComboBox(runTab);
	}


	private void refreshPeriodComboBox(final RunTab runTab) {
		final CheckBox history = new CheckBox("Show History");
		history.setSelected(runTab.getShowHistory());
		history.setOnAction(value -> {
			if (history != null) {
				runTab.setShowHistory(history.isSelected());
			}
			// A failing filter is logged and shown, but the check box and the tab's flag keep the
			// new selection.
			try {
				runTab.applyShowHistoryFilter();
			} catch (DatasqillException ex) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Show history", ex);
			}
		});
		String savedRefreshTime = runTab.getRefreshTime();
		// Get run data to check the run status if the run is finished
		final Run run = runTab.getModelData();
		// Finished runs ("F") get a disabled combo box and refresh button; getModelData must not
		// return null here.
		final boolean disableComboBoxAndRefreshButton = "F".equals(run.getStatus());
		if (intervalComboBox == null) {
			intervalComboBox = new RefreshIntervalComboBox(savedRefreshTime, disableComboBoxAndRefreshButton);

			// change actions when a new refresh time is selected.
			refreshTimeChangeListener = (obs, oldVal, newVal) -> changeTimerInterval(true);
			// Every value change stores the new time and resumes the timer with true as the
			// listener flag.
			intervalComboBox.valueProperty().addListener(refreshTimeChangeListener);
		}

		refreshPane = runTab.getRefreshPane();
		final EventHandler<ActionEvent> refreshAction = e -> refresh();
		if (refreshPane == null) {
			refreshPane = new RefreshPane(refreshAction, disableComboBoxAndRefreshButton);
			runTab.setRefreshPane(refreshPane);
		} else {
			// A reused pane still points at an older toolbar's handler, so the button is rebound
			// to this instance's refresh.
			refreshPane.setRefreshAction(refreshAction);
			if (disableComboBoxAndRefreshButton) {
				// A reused pane keeps its earlier state, so a finished run must stop the timer and
				// force read-only explicitly.
				runTimer.stop();
				refreshPane.readOnlyMode();
			}
		}

		// Without a saved time the combo box shows "Manually" and no timer is resumed here.
		if (savedRefreshTime != null && !disableComboBoxAndRefreshButton) {
			changeTimerInterval(false);
		}

		getItems().addAll(new HGrowSpace(), new Separator(), history, new Separator(), intervalComboBox, refreshPane);
	}


	private void addActionsOnRun(final Run run) {
		final DbConnection dbConnection = run.getDbConnection();
		final String batchName = run.getBatchName();
		final TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);
		try {
			batchActionButtons.clear();
			// A failure while loading or building aborts the loop; buttons added before it stay in
			// the toolbar.
			for (final RunBatchCtxAct action : transDbModel.loadRunBatchContextActionByRun(run)) {
				final Button actionButton = new Button(null,
						IconService.getIconAsImageView(IconSize.PIX32, ConfIcon.getConfIcon(action.getConfigIcon())));
				actionButton.setTooltip(new BeautyToolTip(action.getGuiAction()));
				actionButton.setOnAction(event -> {
					try {
						// While the connection is in edit mode only the unsaved-changes dialog
						// opens and nothing is executed.
						if (((TransDbConnection)dbConnection).isTransDBInEditMode()) {
							TreeDialogs.openUnsavedChangesDialog("Run procedure \""+action.getGuiAction()+"\"");
						} else if (TreeDialogs.openYesNoDialog(action.getGuiAction(), batchName, action.getDbConnection().getName())) {
							// The run is controlled only after the user confirms; clearFinal and
							// refresh then show the new state.
							runService.controlRun(dbConnection, action);
							runTab.clearFinal();
							refresh();
						}
					} catch (Exception ex) {
						LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Run procedure", ex);
					}
				});
				final Authorization auth = BeanProvider.getBean(Authorization.class);
				// A button is disabled if the action's configuration is disabled or the user lacks
				// the run-execute right.
				actionButton.setDisable(!action.isConfigIsEnabled() || !auth.isAuthorized((TransDbConnection) dbConnection, Right.EDITOR_RUNS_RUN_EXECUTE));
				batchActionButtons.add(actionButton);
				this.getItems().add(actionButton);
			}
		} catch (Exception ex) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Build run item context menu", ex);
		}
	}


	private void updateBatchActionButtons(final Run run) {
		if (batchActionButtons.isEmpty()) {
			return;
		}
		try {
			final TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);
			final Authorization auth = BeanProvider.getBean(Authorization.class);
			final List<RunBatchCtxAct> actions = transDbModel.loadRunBatchContextActionByRun(run);
			final DbConnection dbConnection = run.getDbConnection();
			// The minimum guards lists of different length; with 3 buttons and 2 actions only the
			// first two are updated and the third keeps its old state.
			final int n = Math.min(batchActionButtons.size(), actions.size());
			for (int i = 0; i < n; i++) {
				final RunBatchCtxAct action = actions.get(i);
				batchActionButtons.get(i).setDisable(!action.isConfigIsEnabled()
						|| !auth.isAuthorized((TransDbConnection) dbConnection, Right.EDITOR_RUNS_RUN_EXECUTE));
			}
		} catch (Exception ex) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Update run action buttons", ex);
		}
	}


	private void refresh() {
		// When the tab is not selected the timer is stopped and no load happens, so auto refresh
		// ends until something restarts it.
		if (!runTab.isSelected()) {
			if (this.runTimer != null) {
				this.runTimer.stop();
			}
			return;
		}

		if (this.runTimer != null) {
			// Stopping first keeps further ticks from arriving while the load runs.
			this.runTimer.stop();
		}

		try {
			// get hidden column names
			if (runContentCTL == null) {
				LOGGER.severe("refresh: Unexpected null value for action table");
				runTab.load();
				return;
			}
			final TableView<RunAction> actionTable = runContentCTL.getActionTable();
			if (actionTable == null) {
				LOGGER.severe("refresh: Unexpected null value for action table");
				return;
			}
			final ObservableList<TableColumn<RunAction, ?>> columns = actionTable.getColumns();
			if (columns == null) {
				LOGGER.severe("refresh: Unexpected null value for columns");
				return;
			}
			final Stream<TableColumn<RunAction, ?>> stream = columns.stream();
			if (stream == null) {
				LOGGER.severe("refresh: Unexpected null value for stream");
				return;
			}
			// Texts of invisible columns are collected so the tab can keep them hidden after the
			// load.
			final Stream<String> map = stream.filter(col -> !col.isVisible()).map(col -> col.getText());
			if (map == null) {
				LOGGER.severe("refresh: Unexpected null value for map");
				return;
			}
			final List<String> hidden = map.collect(Collectors.toList());
			if (hidden == null) {
				LOGGER.severe("refresh: Unexpected null value for hidden");
				return;
			}
			runTab.setHiddenColumns(hidden);
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load run", e);
			return;
		}

		try {
			// A failed load would leave the spinner from setLoadingAnimation, so the pane is set
			// back to its button.
			runTab.load();
		} catch (DatasqillException e) {
			if (refreshPane != null) {
				refreshPane.resetAndShowButton();
			}
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Show run in GUI", e);
		}
	}

	
	
	/**
	 * After {@link RunTab#load()} — aligns control states (batch actions, auto-refresh UI) with the model.
	 *
	 * @param oldStatus run status before load ({@code null} if none)
	 */
	public void syncChromeAfterLoad(final String oldStatus) {
		final Run run = runTab.getModelData();
		final String newStatus = run == null ? null : run.getStatus();
		// Buttons are re-evaluated only on a status change, for example "R" to "F"; equal
		// statuses, including two nulls, skip it.
		if (!Objects.equals(oldStatus, newStatus)) {
			updateBatchActionButtons(run);
		}
		// Only status "F" locks the controls; any other status, or no run, leaves them as they
		// are.
		if (!"F".equals(newStatus)) {
			return;
		}
		if (intervalComboBox != null) {
			intervalComboBox.setDisable(true);
		}
		if (refreshPane != null) {
			refreshPane.readOnlyMode();
		}
		if (runTimer != null) {
			runTimer.stop();
		}
	}

	/**
	 * Removes listeners and toolbar children so that no event chains are kept alive.
	 */
	public void clearReferences() {
		batchActionButtons.clear();
		// Nulling the controller makes later refresh calls reload the tab without collecting
		// hidden columns.
		runContentCTL = null;
		if (intervalComboBox != null && intervalComboBox.valueProperty() != null) {
			intervalComboBox.valueProperty().removeListener(refreshTimeChangeListener);
		}
		// Clears every child of the combo box's parent, which the cast requires to be an HBox.
		if (intervalComboBox != null && intervalComboBox.getParent() != null) {
			((HBox) intervalComboBox.getParent()).getChildren().clear();
		}
	}

	/**
	 * Changes the timer interval for refreshing the run.<br/>
	 * Stores the selected refresh time in the run tab and resumes the auto refresh timer.
	 */
	private void changeTimerInterval(boolean isListenerChange) {
		// Stores the selected entry text, for example "30 sec.", in the tab before the tab resumes
		// its timer.
		this.runTab.setRefreshTime((String) this.intervalComboBox.getSelectionModel().getSelectedItem());
		this.runTab.resumeAutoRefreshTimer(isListenerChange);
	}
}
