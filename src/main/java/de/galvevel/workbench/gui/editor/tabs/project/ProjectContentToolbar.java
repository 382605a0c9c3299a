package de.galvevel.workbench.gui.editor.tabs.project;

import de.galvevel.datasqill.deployment.DeploymentEvent;
import de.galvevel.datasqill.deployment.DeploymentInstance;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.deployment.DeploymentInstanceComboBox;
import de.galvevel.workbench.gui.editor.tabs.artifact.DeploymentManager;
import de.galvevel.workbench.gui.editor.toolbar.EditableObjectToolBar;
import de.galvevel.workbench.gui.editor.tree.item.deployment.DeploymentEventListener;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Toolbar that links the edit-info combo and the deployment combo. Whichever side the user set
 * last drives the view, and the other side is aligned to it.
 */
public class ProjectContentToolbar extends EditableObjectToolBar implements DeploymentEventListener {
	private static final Logger LOGGER = Logger.getLogger(ProjectContentToolbar.class.getName());
	private final ToolbarIconButton btnDeployProject;
	private final DeploymentInstanceComboBox deploymentInstanceComboBox;
	private final Button gotoEventsLogButton;
	private final DeploymentManager deploymentManager;
	// Highlight style for the combo box that is currently active (driving the view).
	private static final String ACTIVE_BOX_STYLE = "-fx-background-color: #d6e6ff; -fx-background-insets: 0; -fx-background-radius: 3; "
			+ "-fx-border-color: #3d7eff; -fx-border-width: 2; -fx-border-radius: 3;";
	private ProjectContentCTL projectContentCTL;
	private List<DeploymentInstance> deploymentInstances;
	// Tracks whether we are in the middle of a programmatic refresh of the edit info combo box selection.
	// In that case, no automatic reload of the project data shall happen.
	private boolean suppressEditInfoReload;
	// Guard while the controller pushes a selection into a combo during linking, so that the
	// resulting ChangeListener callbacks do not re-enter the follow methods.
	private boolean linkingSelection;
	// Which side the user last set by hand; decides which selection is re-applied after a
	// deployment refresh.
	private boolean editInfoDrivesView = true;

	public ProjectContentToolbar() {
		super();
		btnDeployProject = new ToolbarIconButton(event -> onDeployProject(), Icon.RUN, "Deploy Project");
		// The deployment related combo box is used to select a deployment instance to be actually loaded.
		deploymentInstanceComboBox = new DeploymentInstanceComboBox();

		// Needs setProjectContentCTL to have run before the status filter can change, because the
		// controller is only set there.
		deploymentInstanceComboBox.setOnStatusFilterChanged(() -> {
			projectContentCTL.loadLastDeploymentInfo();
		});
		deploymentManager = BeanProvider.getBean(DeploymentManager.class);
		// Add a listener to the deployment manager for deployment events
		deploymentManager.addDeploymentInstanceEventListener(this);
		gotoEventsLogButton = new Button("");
		gotoEventsLogButton.setGraphic(IconService.getIconAsImageView(IconSize.PIX16, Icon.LOG_TABLE));
		gotoEventsLogButton.setPrefHeight(40.0);
		gotoEventsLogButton.setOnAction( e -> showLogTab(deploymentInstanceComboBox.getSelectionModel().getSelectedItem()));
		gotoEventsLogButton.setTooltip(new BeautyToolTip("Show Deployment Log"));
		// dynamic Region section
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		spacer.setMaxWidth(Double.MAX_VALUE);
		// End dynamic Region section
		getItems().addAll(btnLock, new Separator(Orientation.VERTICAL), btnCommit, btnRollback,
				new Separator(Orientation.VERTICAL), btnDeployProject,
				spacer, deploymentInstanceComboBox, gotoEventsLogButton,
				new Separator(Orientation.VERTICAL), editInfoComboBox);

	}

	public Set<DeploymentInstance.Status> getSelectedDeploymentStatuses() {
		return deploymentInstanceComboBox.getSelectedStatuses();
	}

	/**
	 * Sets the projectContentCTL and refreshes all buttons listeners.
	 * Further call refreshEditInfos and add a listener to the editInfoComboBox
	 * as well as to the deploymentInstanceComboBox.
	 * @param projectContentCTL The projectContentCTL to be set.
	 */
	public void setProjectContentCTL(ProjectContentCTL projectContentCTL) {
		this.projectContentCTL = projectContentCTL;
		refreshButtonListener();

		refreshEditInfos();
		// Both comboboxes remain selectable; start with the edit-info side marked active.
		showActiveBox(true);

		// Registered after refreshEditInfos, so the first population does not trigger a load. Each
		// call to this method adds one more pair of listeners.
		editInfoComboBox.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends EditInfo> observable, EditInfo oldValue, EditInfo newValue) -> {
			try {
				applyEditInfoSelection(newValue);
			} catch (Exception e) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Apply edit info selection", e);
			}
		});



		deploymentInstanceComboBox.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends DeploymentInstance> observable, DeploymentInstance oldValue, DeploymentInstance newValue) -> {
			// Null is ignored, so clearSelection in selectDeploymentFor never starts a follow. The
			// guard stops selections pushed while linking from re-entering.
			if (newValue != null && !linkingSelection) {
				followDeployment(newValue);
			}
		});

	}


	/**
	 * Refreshes the edit infos list and forces the selection to be the current version.
	 */
	@Override
	public void refreshEditInfos(){
		// Suppressing wrong reloads of project data here
		suppressEditInfoReload = true;
		try {
			super.refreshEditInfos();
		} finally {
			// Always reset the flag, independently of the events above.
			suppressEditInfoReload = false;
		}
	}

	/**
	 * Reacts on a manual edit-info selection: marks the edit info as the driving selection,
	 * aligns the deployment combo with it and loads the matching project version.
	 * Skips during a programmatic refresh; while the controller itself pushes a selection
	 * only the version is loaded, so the follow logic is not re-entered.
	 */
	private void applyEditInfoSelection(EditInfo newValue) {
		// A null selection, e.g. while items are being replaced, is ignored.
		if (suppressEditInfoReload || newValue == null) return;
		if (linkingSelection) {
			// Selection pushed by the controller itself: show the version but do not
			// touch the other selection (no re-entry of the follow methods).
			loadEditInfo(newValue);
			return;
		}
		editInfoDrivesView = true;
		selectDeploymentFor(newValue);
		showActiveBox(true);
		loadEditInfo(newValue);
	}

	/**
	 * Loads the requested project version: the current draft for the current version, otherwise
	 * the historic version at the edit timestamp.
	 */
	private void loadEditInfo(EditInfo editInfo) {
		if (editInfo.isCurrentVersion()) {
			projectContentCTL.load();
		} else {
			projectContentCTL.load(editInfo.getEditTimeStamp());
		}
	}

	/**
	 * Reacts on a manual deployment selection: marks the deployment as the driving selection, selects
	 * the matching edit info (episode = edit-info time <= deployment time, nearest) and loads that
	 * version.
	 */
	private void followDeployment(DeploymentInstance newValue) {
		editInfoDrivesView = false;
		// Edits at 10:00, 12:00 and 14:00 with a deployment ending at 13:00 select the 12:00 edit.
		// A null match leaves the edit combo unchanged.
		EditInfo match = editInfoAt(deploymentTime(newValue));
		if (match != null) {
			linkingSelection = true;
			try {
				// Selecting the item that is already selected fires no change event, so the
				// version is loaded directly here.
				if (match.equals(editInfoComboBox.getValue())) {
					loadEditInfo(match);
				} else {
					// This fires applyEditInfoSelection with linkingSelection set, which only
					// loads the version.
					editInfoComboBox.getSelectionModel().select(match);
				}
			} finally {
				linkingSelection = false;
			}
		}
		showActiveBox(false);
	}

	/**
	 * Selects the deployment matching the episode of the given edit-info. Only ever uses/updates the
	 * deploymentInstanceComboBox selection; never clears or touches the editInfoComboBox.
	 */
	private void selectDeploymentFor(EditInfo editInfo) {
		// Edits at 10:00 and 12:00, deployments at 11:00 and 12:30: the 10:00 edit gets 11:00, and
		// the newest edit (12:00) gets 12:30.
		DeploymentInstance match = lastDeploymentNotBasedOnNewerData(editInfo);
		linkingSelection = true;
		try {
			if (match == null) {
				// No matching deployment leaves the deployment combo empty rather than keeping a
				// stale selection.
				deploymentInstanceComboBox.getSelectionModel().clearSelection();
			} else {
				deploymentInstanceComboBox.getSelectionModel().select(match);
			}
		} finally {
			linkingSelection = false;
		}
	}

	/**
	 * Paints the active-box highlight around the active (driving) side and keeps both combos
	 * selectable. When the newest edit and the newest deployment are both selected, both sides
	 * are highlighted.
	 */
	private void showActiveBox(boolean editInfoActive) {
		// Also records the driving side, which setDeploymentInstances uses later.
		editInfoDrivesView = editInfoActive;
		// Newest content: the current edit and the newest deployment are selected.
		boolean newestContent = isCurrentEditSelected() && isCurrentDeploymentSelected();
		// Highlight a side whenever it is active or both sides hold the newest content.
		editInfoComboBox.setStyle(newestContent || editInfoActive ? ACTIVE_BOX_STYLE : "");
		deploymentInstanceComboBox.setStyle(newestContent || !editInfoActive ? ACTIVE_BOX_STYLE : "");
	}

	/**
	 * Whether the edit-info selection is the draft (current version).
	 */
	private boolean isCurrentEditSelected() {
		EditInfo selected = editInfoComboBox.getSelectionModel().getSelectedItem();
		return selected != null && selected.isCurrentVersion();
	}

	/**
	 * Whether the deployment selection is the newest deployment.
	 */
	private boolean isCurrentDeploymentSelected() {
		DeploymentInstance selected = deploymentInstanceComboBox.getSelectionModel().getSelectedItem();
		if (selected == null) return false;
		LocalDateTime selectedTime = deploymentTime(selected);
		if (selectedTime == null) return false;
		// Only a strictly later time disqualifies the selection, so a tie still counts as newest.
		// Instances without any time are ignored.
		for (DeploymentInstance instance : deploymentInstanceComboBox.getItems()) {
			LocalDateTime time = deploymentTime(instance);
			if (time != null && time.isAfter(selectedTime)) return false;
		}
		return true;
	}

	/**
	 * Time of the deployment instance episode: the end time if the deployment is already finished,
	 * otherwise the start time.
	 */
	private static LocalDateTime deploymentTime(DeploymentInstance instance) {
		// Null when both times are null. Every caller skips such instances.
		return instance.getEndTime() != null ? instance.getEndTime() : instance.getStartTime();
	}

	/**
	 * The newest edit-info whose time is not later than the deployment instance time.
	 *
	 * @param timestamp The deployment episode time.
	 * @return The matching edit info or null if the timestamp is null or no edit info is not later than the deployment.
	 */
	private EditInfo editInfoAt(LocalDateTime timestamp) {
		if (timestamp == null) return null;
		EditInfo best = null;
		for (EditInfo item : editInfoComboBox.getItems()) {
			LocalDateTime editTime = item.getEditTimeStamp();
			// An edit at exactly the deployment time still matches. Among equal edit times the
			// first item in the list wins.
			if (editTime != null && !editTime.isAfter(timestamp)) {
				if (best == null || editTime.isAfter(best.getEditTimeStamp())) {
					best = item;
				}
			}
		}
		return best;
	}


	/**
	 * The newest deployment that happened before the next newer edit after the given edit info.
	 *
	 * @param selected The selected edit info.
	 * @return The matching deployment or null if there is none or the edit info has no timestamp.
	 */
	private DeploymentInstance lastDeploymentNotBasedOnNewerData(EditInfo selected) {
		if (selected != null && selected.getEditTimeStamp() != null) {
			LocalDateTime selectedTime = selected.getEditTimeStamp();
			LocalDateTime nextNewerEdit = nextEditAfter(selectedTime);
			DeploymentInstance best = null;
			LocalDateTime bestTime = null;
			for (DeploymentInstance instance : deploymentInstanceComboBox.getItems()) {
				LocalDateTime time = deploymentTime(instance);
				if (time == null) continue;
				// Strict before: a deployment at exactly the next edit's time belongs to that next
				// edit. Among equal deployment times the first item is kept.
				boolean deployedBeforeFollowingEdit = nextNewerEdit == null || time.isBefore(nextNewerEdit);
				if (deployedBeforeFollowingEdit && (bestTime == null || time.isAfter(bestTime))) {
					best = instance;
					bestTime = time;
				}
			}
			return best;
		}
		return null;
	}

	/**
	 * Finds the edit info time immediately after the given edit time. The following edit info, if any,
	 * limits the selected edit version: only deployments that happened before the next edit(s) were
	 * created may represent the selected edit version.
	 *
	 * @param selectedTime The selected edit timestamp.
	 * @return The next newer edit timestamp or null if the selected edit info is the newest one.
	 */
	private LocalDateTime nextEditAfter(LocalDateTime selectedTime) {
		LocalDateTime nextNewerEdit = null;
		for (EditInfo item : editInfoComboBox.getItems()) {
			LocalDateTime editTime = item.getEditTimeStamp();
			// Edits with the same time as the selected one are not treated as newer.
			if (editTime == null || !editTime.isAfter(selectedTime)) {
				continue;
			}
			if (nextNewerEdit == null || editTime.isBefore(nextNewerEdit)) {
				nextNewerEdit = editTime;
			}
		}
		return nextNewerEdit;
	}


	private void showLogTab(DeploymentInstance newValue) {
		projectContentCTL.onDeploymentInstanceSelected(newValue);
	}

	private void refreshButtonListener() {
		refreshCommonListener();
		// When the first item is not selected, adding to this project must be disabled.
		projectContentCTL.getDisableAddProperty().bind(firstItemNotSelected());
		// Deploy stays disabled while any of these holds: editing is active, a deployment is
		// running, firstItemNotSelected is true, or the user lacks deploy authorization.
		btnDeployProject.disableProperty().bind(editableProperty()
				.or(projectContentCTL.getDeploymentInProgressProperty())
				.or(firstItemNotSelected())
				.or(projectContentCTL.getDeployAuthorizedProperty().not()));

	}

	@Override
	public BooleanProperty editableProperty() {
		if (projectContentCTL != null) {
			return projectContentCTL.editableProperty();
		}
		// Before a controller is set, each call returns a new false property. Bindings made at
		// that point never change.
		return new SimpleBooleanProperty(false);
	}

	@Override
	public BooleanProperty isDirty() {
		if (projectContentCTL != null) {
			return projectContentCTL.isDirty();
		}
		return new SimpleBooleanProperty(false);
	}

	@Override
	public void onLockAction() {
		if (projectContentCTL != null) {
			projectContentCTL.onLockAction();
		}
	}

	/**
	 * Saves the project content of the projectContentCTL.
	 */
	@Override
	public void onCommitAction() {
		if (projectContentCTL != null) {
			projectContentCTL.onSave();
		}
	}

	/**
	 * Rollback of the project content of projectContentCTL.
	 */
	@Override
	public void onRollbackAction() {
		if (projectContentCTL != null) {
			projectContentCTL.onCancelOrClose();
			// Reloads the edit list under the reload suppression, so the refresh itself does not
			// load a version.
			refreshEditInfos();
			// A rollback discards the draft; both comboboxes stay selectable.
			EditInfo selected = editInfoComboBox.getSelectionModel().getSelectedItem();
			if (selected != null) {
				selectDeploymentFor(selected);
			}
			showActiveBox(true);
		}
	}


	@Override
	protected List<EditInfo> getEditInfoList() {
		return projectContentCTL.getEditInfoList();
	}

	@Override
	public void cleanUp() {
		// Removing the event listener of the deployment manager
		deploymentManager.removeDeploymentInstanceEventListener(this);
	}

	private void onDeployProject() {
		if (projectContentCTL != null) {
			projectContentCTL.onDeploy();
		}
	}

	/**
	 * Refreshes the deployment instances with the provided full list.
	 * The comboBox is refreshed and the linked selection is re-applied.
	 * @param deploymentInstances The provided full list of deployment instances of this project.
	 */
	public void setDeploymentInstances(List<DeploymentInstance> deploymentInstances) {
		this.deploymentInstances = deploymentInstances;
		// Replacing the items can change the selection. The guard stops that change from running
		// followDeployment.
		linkingSelection = true;
		try {
			deploymentInstanceComboBox.refreshDeploymentInstances(deploymentInstances);
		} finally {
			linkingSelection = false;
		}
		if (editInfoDrivesView) {
			// Edit info is driving: recalculate the deployment matching the selected edit-info,
			// because the list of deployments may have changed.
			EditInfo selected = editInfoComboBox.getSelectionModel().getSelectedItem();
			if (selected != null) {
				selectDeploymentFor(selected);
			}
			showActiveBox(true);
		} else {
			// Deployment is driving: keep that selection and follow it again.
			DeploymentInstance selected = deploymentInstanceComboBox.getSelectionModel().getSelectedItem();
			if (selected != null) {
				followDeployment(selected);
			}
		}
		deploymentInstanceComboBox.setPromptText("Right-Click for Filter");
		// Posted to the JavaFX thread, so the exists flag is read when the task runs, not now.
		Platform.runLater(() -> {
			// Making all related elements visible, if deployments exist.
			deploymentInstanceComboBox.setVisible(projectContentCTL.deploymentsExistProperty().get());
			gotoEventsLogButton.setVisible(projectContentCTL.deploymentsExistProperty().get());

		});
	}

	public List<DeploymentInstance> getDeploymentInstances() {
		return deploymentInstances;
	}

	@Override
	public void eventOccurred(DeploymentEvent deploymentEvent) {
		// Only events with element type "P" reload. The reload is posted to the JavaFX application
		// thread.
		if ("P".equals(deploymentEvent.getElementType())) {
			Platform.runLater(() -> projectContentCTL.loadLastDeploymentInfo());
		}
	}

}
