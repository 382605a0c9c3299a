/*
 * Copies the selected workflow nodes of one sheet into an in-memory sheet, then pastes them into a
 * destination sheet as new database records, rebuilding their graph nodes and links. copy reloads
 * each selected Action or DsObject and keeps only the sources and targets whose action and object
 * were both selected. paste creates the new elements through TransDbModel, saves them with shifted
 * layouts, copies each action's attributes, maps old ids to new ids, then reconnects and selects
 * the new nodes. copy must run before paste has anything to insert, clearClipboard resets the
 * shared state, and pasteCount drives the diagonal offsets of repeated pastes.
 */
package de.galvevel.workbench.gui.editor.clipboard;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionSource;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionTarget;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Layout;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.LayoutToGrid;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.VNodeCreator;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.ActionDialogModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.Attribute;
import de.galvevel.workbench.gui.editor.tabs.sheet.vworkflow.VWorkflowBuilder;
import de.galvevel.workbench.gui.editor.toolbar.EditorToolBar;
import de.galvevel.workbench.log.LogUtilities;

import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class NodeClipboard {

	private static final Logger LOGGER = Logger.getLogger(NodeClipboard.class.getName());

	@Inject
	ActionDialogModel actionDialogModel;

	@Inject
	TransDbModel transDbModel;

	/**
	 * Holds the selected elements and their internal links as collected by copy; null before the
	 * first copy and after clearClipboard.
	 */
	private Sheet sheetPartToCopy;
	/**
	 * Rebuilt on every paste; collects the new actions and objects so the workflow builder can add
	 * them to the graph and they can be selected.
	 */
	private Sheet sheetPartToPaste;
	/**
	 * Set by copy and cleared only by clearClipboard; isClipboardEmpty reads this flag instead of
	 * the lists, so a copy with nothing selected still counts as non-empty.
	 */
	private boolean copyOn = false;
	/**
	 * Number of grid pastes since the last copy; each one increments it before shifting, so the
	 * first paste lands one diagonal step away, the second two steps, and so on.
	 */
	private int pasteCount = 0;

	public void copy(VFlow sheetGraphOrigin, Sheet sheetOrigin) {
		// A fresh sheet replaces any earlier clipboard content; it keeps the origin's connection
		// so paste can later load attributes from the source database.
		sheetPartToCopy = new Sheet("internal copy");
		sheetPartToCopy.setDbConnection(sheetOrigin.getDbConnection());
		// Only nodes selected in the origin graph are copied; each node's value object is cast to
		// VNodeCreator.
		List<VNode> vNodes = sheetGraphOrigin.getNodes().stream().filter(vNode -> vNode.isSelected()).collect(Collectors.toList());
		for (VNode vNode : vNodes) {
			VNodeCreator actionOrObject = (VNodeCreator) vNode.getValueObject().getValue();
			LOGGER.config("copy " + actionOrObject);
			if(actionOrObject instanceof Action action) {
				try {
					// Reloading refreshes the action from the database before it is stored; on
					// failure the error is logged and shown, but the action is still added as it
					// was.
					transDbModel.reloadAction(action);
				} catch (Exception e) {
					LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Copy action", action.getName(), e);
				}
				sheetPartToCopy.getActions().add(action);
			}
			else if(actionOrObject instanceof DsObject dsObject) {
				try {
					transDbModel.reloadObject(dsObject);
				} catch (Exception e) {
					LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Copy object", dsObject.getTabName(), e);
				}
				sheetPartToCopy.getObjects().add(dsObject);
			}
		}
		// Ids of the copied elements are collected by casting their keys to MappedLongPrimaryKey,
		// for the link filter below.
		List<Long> actionIds = sheetPartToCopy.getActions().stream().map(action1 -> ((MappedLongPrimaryKey)action1.getMappedPK()).getId()).collect(Collectors.toList());
		List<Long> objectIds = sheetPartToCopy.getObjects().stream().map(object->((MappedLongPrimaryKey)object.getMappedPK()).getId()).collect(Collectors.toList());
		// Keeps a link only when both its action and its object are in the clipboard; a selected
		// action reading from an unselected object loses that source.
		sheetOrigin.getActionSources().stream()
				.filter(as -> actionIds.contains(as.getActionId()) && objectIds.contains(as.getObjectId()))
				.forEach(as -> {LOGGER.config("Clipboard copy: " + as); sheetPartToCopy.getActionSources().add(as);});
		sheetOrigin.getActionTargets().stream()
				.filter(at -> actionIds.contains(at.getActionId()) && objectIds.contains(at.getObjectId()))
				.forEach(at -> {LOGGER.config("Clipboard copy: " + at); sheetPartToCopy.getActionTargets().add(at);});
		// Resetting pasteCount restarts the diagonal offsets for the new content.
		copyOn = true;
		pasteCount = 0;
	}

	/**
	 * @throws Exception if creating or saving the pasted elements fails.
	 */
	public void paste(VFlow sheetGraphDestination, Sheet sheetDestination, VWorkflowBuilder vWorkflowBuilder, boolean isSheetTabSelected) throws Exception {
		// Grid paste: the zero mouse coordinates are ignored and the offset comes from pasteCount.
		paste(sheetGraphDestination, sheetDestination, vWorkflowBuilder, false, 0, 0, isSheetTabSelected);
	}
	/**
	 * @throws Exception if creating or saving the pasted elements fails.
	 */
	public void pasteToMousePosition(VFlow sheetGraphDestination, Sheet sheetDestination, VWorkflowBuilder vWorkflowBuilder, final double mouseX, final double mouseY, boolean isSheetTabSelected) throws Exception {
		// Places the top-left corner of the copied group under the mouse, scaled by the editor
		// zoom.
		paste(sheetGraphDestination, sheetDestination, vWorkflowBuilder, true, mouseX, mouseY, isSheetTabSelected);
	}

	/**
	 * Paste is an algorithm consisting of several steps:<br/>
	 * <br/>
	 * First recreate the elements Action and DsObject from the clipboard<br/>
	 * Second copy the attribute records of each action to its new id<br/>
	 * Third reconnect the new elements as the copied ones were connected.<br/>
	 * <br/>
	 * The recreated elements get new ids, so the algorithm pairs old and new ids<br/>
	 * in order to relink the connections in step 3.<br/>
	 * @param pasteToMousePosition true - paste to mouse position, else shift diagonally in the grid by the paste count.
	 *
	 * @throws Exception if creating or saving the pasted elements fails.
	 */
	private void paste(VFlow sheetGraphDestination, Sheet sheetDestination, VWorkflowBuilder vWorkflowBuilder, boolean pasteToMousePosition, final double mouseX, final double mouseY, boolean isSheetTabSelected)
			throws Exception {
		// Pastes only with the sheet tab selected and an editable destination; the empty-clipboard
		// dialog below does not check the tab flag.
		if(isSheetTabSelected && isEditSheetAndClipboardNotEmpty(sheetDestination)) {
			// the count remains the same when pasting to the mouse position
			if(!pasteToMousePosition) {
				pasteCount++;
			}
			sheetPartToPaste = new Sheet("internal copy to paste");
			// The temporary sheet takes the destination sheet's key.
			sheetPartToPaste.getMappedPK().setId(sheetDestination.getMappedPK().getId());
			List<Action> oldActions = sheetPartToCopy.getActions();
			List<DsObject> oldDsObjects = sheetPartToCopy.getObjects();

			List<Action> newActions = sheetPartToPaste.getActions();
			List<DsObject> newDsObjects = sheetPartToPaste.getObjects();

			List<ActionSource> oldActionSources = sheetPartToCopy.getActionSources();
			List<ActionTarget> oldActionTargets = sheetPartToCopy.getActionTargets();

			// Keys are ids in the source, values are the ids assigned on save in the destination;
			// step 3 relinks through these maps.
			Map<Long, Long> old2NewActionId = new HashMap<>(oldActions.size());
			Map<Long, Long> old2NewObjectId = new HashMap<>(oldDsObjects.size());

			DbConnection targetConnection = sheetDestination.getDbConnection();
			// Attributes are read through the clipboard's source connection and written through
			// the destination's connection, which may differ.
			TransDbConnection sourceConnection = sheetPartToCopy.getDbConnection();
			double xDelta = 0;
			double yDelta = 0;
			if(pasteToMousePosition) {
				// The smallest x and y over all copied elements form the group's top-left corner;
				// for an empty group min yields 0.
				OptionalDouble xMinActionOpt = oldActions.stream().mapToDouble(a -> a.getLayout().getX()).min();
				OptionalDouble xMinObjectOpt = oldDsObjects.stream().mapToDouble(o -> o.getLayout().getX()).min();
				double xMin = min(xMinActionOpt, xMinObjectOpt);
				
				OptionalDouble yMinActionOpt = oldActions.stream().mapToDouble(a -> a.getLayout().getY()).min();
				OptionalDouble yMinObjectOpt = oldDsObjects.stream().mapToDouble(o -> o.getLayout().getY()).min();
				double yMin = min(yMinActionOpt, yMinObjectOpt);
				
				// Mouse coordinates are in zoomed units and dividing by the zoom converts them to
				// layout units; with zoom 2, mouseX 400 and xMin 50, xDelta is 400*0.5-50 = 150,
				// so the leftmost element lands at x 200.
				double zoomLevelOnPaste = BeanProvider.getBean(EditorToolBar.class).getEditorZoom();
				double zoomResultingFactor = 1 / zoomLevelOnPaste;
				xDelta = mouseX * zoomResultingFactor - xMin;
				yDelta = mouseY * zoomResultingFactor - yMin;
			}
			////////////////////// Step 1 ////////////////////////
			// Action recreation
			for (Action oldAction : oldActions) {
				Action newAction = transDbModel.createNewAction(targetConnection, sheetDestination);
				newAction.copyFields(oldAction);
				// replace references to the old sheet with the destination sheet
				long newSheetId = sheetDestination.getMappedPK().getId();
				newAction.setSheetId(newSheetId);
				newAction.setSheet(sheetDestination);

				// The layout is copied first and then pointed at the destination sheet.
				newAction.getLayout().copyFrom(oldAction.getLayout());
				newAction.getLayout().setSheetId(newSheetId);

				// save to database and get the new pk
				transDbModel.saveAction(targetConnection, newAction);

				// The layout is shifted only after saveAction has given the action its new key,
				// and then saved as its own record.
				Layout newLayout = newAction.getLayout();
				shiftNewLayout(newLayout, xDelta, yDelta, pasteToMousePosition);
				transDbModel.saveLayout(targetConnection, newLayout);

				// Read after saving, so newId is the key assigned by the database.
				long oldId = oldAction.getMappedPK().getId();
				long newId = newAction.getMappedPK().getId();

				//////////////////// Step 2 ////////////////////////
				List<Attribute> attributes = actionDialogModel.loadActionAttributes(sourceConnection, oldAction);
				actionDialogModel.copyAttributes(attributes, targetConnection, newId, newSheetId);

				// store the old-to-new id relation for the action
				old2NewActionId.put(oldId, newId);
				newActions.add(newAction);
			}
			// DsObject recreation
			for (DsObject oldDsObject : oldDsObjects) {
				DsObject newDsObject = transDbModel.createNewObject(targetConnection, sheetDestination);
				newDsObject.copyFields(oldDsObject);
				long newSheetId = sheetDestination.getMappedPK().getId();
				newDsObject.setSheetId(newSheetId);
				newDsObject.setSheet(sheetDestination);

				newDsObject.getLayout().copyFrom(oldDsObject.getLayout());
				newDsObject.getLayout().setSheetId(newSheetId);

				// save to database and get the new pk
				transDbModel.saveObject(targetConnection, newDsObject);

				Layout newLayout = newDsObject.getLayout();
				shiftNewLayout(newLayout, xDelta, yDelta, pasteToMousePosition);
				transDbModel.saveLayout(targetConnection, newLayout);

				// store the old-to-new id relation for the object
				old2NewObjectId.put(oldDsObject.getMappedPK().getId(), newDsObject.getMappedPK().getId());
				newDsObjects.add(newDsObject);
			}
			// Graph nodes for the new elements are built before step 3, because connecting and
			// selecting work on their nodes.
			vWorkflowBuilder.buildVWorkflow1Actions(sheetPartToPaste);
			vWorkflowBuilder.buildVWorkflow2Objects(sheetPartToPaste);

			//////////////////// Step 3 ////////////////////////
			// Re-connect
			for (ActionSource oldActionSource : oldActionSources) {
				long oldActionId = oldActionSource.getActionId();
				long oldObjectId = oldActionSource.getObjectId();
				// Links whose two ends were not both recreated are skipped.
				if (old2NewActionId.keySet().contains(oldActionId) && old2NewObjectId.keySet().contains(oldObjectId)) {
					Long newActionId = old2NewActionId.get(oldActionId);
					Long newObjectId = old2NewObjectId.get(oldObjectId);
					// Each new id was added to newActions in the same iteration as to the map, so
					// this search finds it.
					Action newAction = newActions.stream().filter(a -> a.getMappedPK().getId() == newActionId).findFirst().get();
					DsObject newDsObject = newDsObjects.stream().filter(o -> o.getMappedPK().getId() == newObjectId).findFirst().get();
					vWorkflowBuilder.connectWithActionSource(newDsObject, newAction);
				}
			}
			// Targets are relinked the same way, with the connection running from action to
			// object.
			for (ActionTarget oldActionTarget : oldActionTargets) {
				long oldActionId = oldActionTarget.getActionId();
				long oldObjectId = oldActionTarget.getObjectId();
				if (old2NewActionId.keySet().contains(oldActionId) && old2NewObjectId.keySet().contains(oldObjectId)) {
					Long newActionId = old2NewActionId.get(oldActionId);
					Long newObjectId = old2NewObjectId.get(oldObjectId);
					Action newAction = newActions.stream().filter(a -> a.getMappedPK().getId() == newActionId).findFirst().get();
					DsObject newDsObject = newDsObjects.stream().filter(o -> o.getMappedPK().getId() == newObjectId).findFirst().get();
					vWorkflowBuilder.connectWithActionTarget(newAction, newDsObject);
				}
			}
			// Clears every selection and then selects only the pasted nodes.
			sheetGraphDestination.getNodes().stream().forEach(v -> v.requestSelection(false));
			sheetPartToPaste.getActions().stream().map(a -> a.getLayout().getvNode()).forEach(v -> v.requestSelection(true));
			sheetPartToPaste.getObjects().stream().map(a -> a.getLayout().getvNode()).forEach(v -> v.requestSelection(true));
		}
		else if(isEditSheetAndClipboardEmpty(sheetDestination)){
			DialogDefault.infoDialog("There is nothing in the Clipboard to paste.", "Clipboard is empty");
		}
	}

	/**
	 * The flag is pasteToMousePosition: true moves by the computed deltas, false offsets
	 * diagonally by pasteCount.
	 */
	private void shiftNewLayout(Layout newLayout, double xDelta, double yDelta, boolean pasteHereViaContextMenu) {
		if(pasteHereViaContextMenu) {
			LayoutToGrid.shiftLayout(newLayout, xDelta, yDelta);
		}
		else {
			LayoutToGrid.shiftLayoutDiagonalInGrid(newLayout, pasteCount);
		}
	}

	private boolean isEditSheetAndClipboardEmpty(Sheet sheetDestination) {
		return isEditSheet(sheetDestination) && isClipboardEmpty();
	}
	/**
	 * True only when the destination sheet is editable and a copy exists.
	 */
	public boolean isEditSheetAndClipboardNotEmpty(Sheet sheetDestination) {
		return isEditSheet(sheetDestination) && !isClipboardEmpty();
	}

	/**
	 * Reads the sheet's edit property from its connection and unwraps the current boolean value.
	 */
	private boolean isEditSheet(Sheet sheetDestination) {
		return sheetDestination.getDbConnection().editThisSheetProperty(sheetDestination).get();
	}
	/**
	 * Depends only on copyOn, not on whether copy found any selected elements.
	 */
	public boolean isClipboardEmpty() {
		return !copyOn;
	}

	/**
	 * Drops both temporary sheets and the counter; afterwards paste on an editable sheet shows the
	 * empty-clipboard dialog.
	 */
	public void clearClipboard() {
		sheetPartToCopy = null;
		sheetPartToPaste = null;
		copyOn = false;
		pasteCount = 0;
	}

	/**
	 * Combines two optional minima: if both are present it takes the smaller, if one is present it
	 * returns that one, and if neither is present it returns 0; with only actions at min x 30, the
	 * result is 30.
	 */
	private double min(OptionalDouble a, OptionalDouble b) {
		double min = 0;
		if(a.isPresent() && b.isPresent()) {
			min = Math.min(a.getAsDouble(),  b.getAsDouble());
		}
		else if(a.isPresent()) {
			min = a.getAsDouble();
		}
		else if(b.isPresent()) {
			min = b.getAsDouble();
		}
		return min;
	}
}
