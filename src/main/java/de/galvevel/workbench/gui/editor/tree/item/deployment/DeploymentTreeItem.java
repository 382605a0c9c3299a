/*
 * Shows one deployment instance as a tree node whose status LED follows deployment events for that
 * instance. The constructor registers the item with the DeploymentManager and corrects a stored
 * RUNNING status to FAILED when the instance is not among the currently running deployment ids.
 * Each later status change goes through statusProperty, whose listener recolours the LED.
 * updateTreeCell places the single LED over the node's icon and opens the events tab on a primary
 * double-click.
 */
package de.galvevel.workbench.gui.editor.tree.item.deployment;

import de.galvevel.datasqill.deployment.DeploymentEvent;
import de.galvevel.datasqill.deployment.DeploymentInstance;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.indicator.LedIndicator;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.DeploymentInstanceEntity;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.artifact.DeploymentManager;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.Openable;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.util.UserInputUtil;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class DeploymentTreeItem extends EditorTreeItem implements Openable, DeploymentEventListener {
	/** Marker for the icon/LED {@link StackPane} so {@link #updateTreeCell} does not stack again. */
	private static final String LED_STACK_MARKER = "deploymentLedStack";

	/**
	 * Connection taken from the entity at construction and handed to the events tab when the item
	 * is opened.
	 */
	private final TransDbConnection transDbConnection;
	/**
	 * Only eventOccurred changes this after construction; every non-null change is mirrored onto
	 * statusLed by the listener added in the constructor.
	 */
	private final ObjectProperty<DeploymentInstance.Status> statusProperty = new SimpleObjectProperty<>();
	/**
	 * One LED instance per tree item, moved into whichever cell currently renders this item.
	 */
	private final LedIndicator statusLed = new LedIndicator();

	public DeploymentTreeItem(DeploymentInstanceEntity entity, EditorTreeItem parentItem, DeploymentInstance.Status status) throws Exception{
		super(entity, Icon.LOG_TABLE, false, parentItem);
		transDbConnection = (TransDbConnection) entity.getDbConnection();
		DeploymentManager deploymentManager = BeanProvider.getBean(DeploymentManager.class);
		deploymentManager.addDeploymentInstanceEventListener(this);

		// A RUNNING status loaded from storage can be stale, so it is kept only if the instance id
		// is in the list of running deployment ids; otherwise both the entity's instance and the
		// local status become FAILED.
		if(DeploymentInstance.Status.RUNNING.equals(status)) {
			List<Long> deploymentInstanceIds = getDomainInstance().projects().listRunningDeploymentIds(true);
			if(!deploymentInstanceIds.contains(entity.getId())) {
				entity.getDeploymentInstance().setStatus(DeploymentInstance.Status.FAILED);
				status = DeploymentInstance.Status.FAILED;
			}
		}

		ContextMenu contextMenu = new ContextMenu();
		addCopyPathMenuItem(contextMenu);
		setContextMenu(contextMenu);
		// The property is set before its listener exists, so setLed is called directly here to
		// colour the LED for the initial status.
		this.statusProperty.set(status);
		setLed(status);
		statusProperty.addListener((observable, oldValue, newValue) -> {
			if(newValue != null && !newValue.equals(oldValue)){
				setLed(newValue);
			}
		});
	}

	/**
	 * RUNNING only adds the glow and keeps the current colour, so a run that started after a
	 * SUCCESS shows a glowing green LED; any status other than SUCCESS, FAILED or RUNNING gives
	 * grey with no glow.
	 */
	private void setLed(DeploymentInstance.Status newValue) {
		switch(newValue) {
			case SUCCESS:
				statusLed.setLedColor(LedIndicator.COLOR_GREEN);
				statusLed.removeGlowEffect();
				break;
			case FAILED:
				statusLed.setLedColor(LedIndicator.COLOR_RED);
				statusLed.removeGlowEffect();
				break;
			case RUNNING:
				statusLed.addGlowEffect();
				break;
			default:
				statusLed.setLedColor(Color.GREY);
				statusLed.removeGlowEffect();
				break;
		}
	}

	@Override
	public void updateTreeCell(TextFieldTreeCell<TreeElementEntity> treeCell, Text text) {
		super.updateTreeCell(treeCell, text);
		treeCell.setOnMouseClicked(event -> {
			if(UserInputUtil.isPrimaryDoubleClick(event)) {
				open();
			}
		});

		// Overlay the status LED at the bottom-left of the icon
		if (treeCell.getGraphic() instanceof HBox hbox && !hbox.getChildren().isEmpty()) {
			Node icon = hbox.getChildren().get(0);
			if (icon instanceof StackPane stack && stack.getProperties().containsKey(LED_STACK_MARKER)) {
				return;
			}
			hbox.getChildren().remove(icon);
			StackPane ledStack = new StackPane();
			ledStack.getProperties().put(LED_STACK_MARKER, Boolean.TRUE);
			ledStack.setMaxSize(16, 16);
			ledStack.setPrefSize(16, 16);
			ledStack.getChildren().add(icon);
			// The LED may still sit in the stack of a cell that rendered this item before, so it
			// is detached from that parent first.
			Parent ledParent = statusLed.getParent();
			if (ledParent instanceof Pane pane) {
				pane.getChildren().remove(statusLed);
			}
			StackPane.setAlignment(statusLed, Pos.BOTTOM_LEFT);
			// Negative bottom and left margins push the LED one pixel past the icon's corner.
			StackPane.setMargin(statusLed, new Insets(0, 0, -1, -1));
			ledStack.getChildren().add(statusLed);
			hbox.getChildren().add(0, ledStack);
		}
	}

	@Override
	public void open(){
		EditorTabs editorTabs = BeanProvider.getBean(EditorTabs.class);
		// The callback does nothing, so opening only adds the events tab.
		editorTabs.addDeploymentInstanceEventsTab((DeploymentInstanceEntity) getValue(), transDbConnection, callback -> {
		});
	}
	
	@Override
	public void eventOccurred(DeploymentEvent deploymentEvent) {
		DeploymentEvent.EventCategory category = deploymentEvent.getEventCategory();
		boolean failed = deploymentEvent.isFailed();
		// Events for other deployment instances are ignored. START sets RUNNING, END_DEPLOYMENT
		// sets SUCCESS or FAILED depending on isFailed, and any other category leaves the status
		// unchanged.
		if(deploymentEvent.getDeploymentInstanceId().equals(((TreeElementEntity) getValue()).getId())) {
			if(DeploymentEvent.EventCategory.START.equals(category)) {
				statusProperty.setValue(DeploymentInstance.Status.RUNNING);
			} else if(DeploymentEvent.EventCategory.END_DEPLOYMENT.equals(category) && !failed) {
				statusProperty.setValue(DeploymentInstance.Status.SUCCESS);
			}
			if(DeploymentEvent.EventCategory.END_DEPLOYMENT.equals(category) && failed) {
				statusProperty.setValue(DeploymentInstance.Status.FAILED);
			}
		}
	}
}
