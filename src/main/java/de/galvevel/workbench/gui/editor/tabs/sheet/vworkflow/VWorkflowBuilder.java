package de.galvevel.workbench.gui.editor.tabs.sheet.vworkflow;

import de.galvevel.datasqill.entity.exporttablescript.ExportTableScriptRequestPayload;
import de.galvevel.datasqill.entity.exporttablescript.ExportTableScriptResponsePayload;
import de.galvevel.datasqill.entity.runelements.RunElement;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.clipboard.NodeClipboard;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.SheetTreeNav;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionSource;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionTarget;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.VNodeCreator;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.runelement.RunElementService;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetContentView;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.gui.util.AsyncLoadService;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import eu.mihosoft.vrl.workflow.Connection;
import eu.mihosoft.vrl.workflow.Connector;
import eu.mihosoft.vrl.workflow.FlowFactory;
import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.FXFlowNodeSkin;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;
import eu.mihosoft.vrl.workflow.fx.VCanvas;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

import jfxtras.scene.control.window.Window;
import jfxtras.scene.control.window.WindowUtil;

/**
 * Builds the VWorkFlow nodes and connectors of the node graph of Action and Object
 */

public class VWorkflowBuilder
{
	private static final Logger LOGGER = Logger.getLogger(VWorkflowBuilder.class.getName());

	/** Number of nodes painted per JavaFX pulse when a sheet is opened.
	  * Bigger values finish the paint sooner but block the UI thread
	  * longer in a single pulse.
	  */
	private static final int VNODE_PAINT_BATCH_SIZE = 40;

	private VFlow sheetGraph;
	private SheetContentView sheetContentView;
	private Sheet sheet;
	/** Factory for creating custom skins */
	private FXSkinFactory skinFactory;
	/** Nodes removed from graph */
	private ListChangeListener<VNode> nodesChangeListener;
	/** Connections added/removed */
	private ListChangeListener<Connection> connectionChangeListener;
	private ObservableList<Connection> connectionsActionSource;
	private ObservableList<Connection> connectionsActionTarget;

	private final TransDbModel transDbModel;
	private final NodeClipboard nodeClipboard;
	private final Authorization auth;
	private final EditorTabs editorTabs;
	private final HotKeyManager hotKeyMngr;
	private final NodeClickManager nodeClickMngr;
	private final NodeDragManager nodeDragMngr;
	private final RunElementService runElementService;
	private final AsyncLoadService asyncLoadService;

	/**
	 * Constructor including initialization.
	 * @param fXSkinFactory is a skin factory to create FXSkin
	 * @param sheetContentView The container that holds all sheet-related GUI elements
	 * @param sheet the sheet shown in the graph
	 */
	public VWorkflowBuilder(FXSkinFactory fXSkinFactory, SheetContentView sheetContentView, Sheet sheet)
	{
		LOGGER.config("Constructor called");

		transDbModel = BeanProvider.getBean(TransDbModel.class);
		nodeClipboard = BeanProvider.getBean(NodeClipboard.class);
		auth = BeanProvider.getBean(Authorization.class);
		editorTabs = BeanProvider.getBean(EditorTabs.class);
		hotKeyMngr = BeanProvider.getBean(HotKeyManager.class);
		nodeClickMngr = BeanProvider.getBean(NodeClickManager.class);
		nodeDragMngr = BeanProvider.getBean(NodeDragManager.class);
		runElementService = BeanProvider.getBean(RunElementService.class);
		asyncLoadService = BeanProvider.getBean(AsyncLoadService.class);

		this.sheet = sheet;
		this.sheetContentView = sheetContentView;

		skinFactory = fXSkinFactory;

		setContextMenu();

		this.sheetGraph = FlowFactory.newFlow();
		this.sheetGraph.setVisible(true);
		this.sheetGraph.setSkinFactories(fXSkinFactory);
	}

	
	private void setContextMenu()
	{
		ContextMenu ctxMenu = new ContextMenu();
		ctxMenu.setAutoHide(true);
		MenuItem paste = new MenuItem("Paste Here", IconService.getIconAsImageView(IconSize.PIX16, Icon.PASTE));
		ctxMenu.getItems().add(paste);

		// hide context menu with short stay if mouse moves out
		PauseTransition delayedHide = new PauseTransition(Duration.millis(600));
		delayedHide.setOnFinished(event -> ctxMenu.hide());
		ctxMenu.addEventHandler(MouseEvent.MOUSE_EXITED_TARGET,event -> delayedHide.play());
		ctxMenu.addEventHandler(MouseEvent.MOUSE_ENTERED_TARGET,event -> delayedHide.stop());

		sheetContentView.getSheetGraphPane().setOnContextMenuRequested(contextMenuEvent -> {
			if (!nodeClipboard.isClipboardEmpty())
			{
				if (nodeClipboard.isEditSheetAndClipboardNotEmpty(sheet))
				{
					paste.setDisable(false);
					paste.setOnAction(e -> {
						try
						{
							double mouseX = contextMenuEvent.getX();
							double mouseY = contextMenuEvent.getY();
							nodeClipboard.pasteToMousePosition(sheetGraph, sheet, this, mouseX, mouseY, editorTabs.isTabSelectedWith(sheet));
							sheetContentView.getSheetGraphPane().requestLayout();
						} catch (Exception e1)
						{
							LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Paste", e1);
						}
					});
				} else
				{
					paste.setDisable(true);
				}
				ctxMenu.show(sheetContentView, contextMenuEvent.getScreenX(), contextMenuEvent.getScreenY());
				ctxMenu.sizeToScene();
			}
			contextMenuEvent.consume();
		});

		sheetContentView.getSheetGraphPane().setOnMouseClicked(event -> {
			if (!event.getButton().equals(MouseButton.SECONDARY))
			{
				ctxMenu.hide();
			}
		});
	}

	
	public void registerKeys()
	{
		hotKeyMngr.registerOnApp(HotKey.DELETE, () -> {
	    	// delete selected nodes
			if (sheet.getDbConnection().editThisSheetProperty(sheet).get())
			{
		    	sheetGraph.getNodes().forEach(vNode -> {
			    	if (vNode.isSelected())
			    	{
				    	LOGGER.config("key DELETE: deleting " + vNode.getValueObject().getValue());
				        sheetGraph.getNodeSkinsById(vNode.getId()).stream()
						        .filter(s -> s instanceof FXFlowNodeSkin)
						        .map(s -> ((FXFlowNodeSkin) s).getNode())
						        .forEach(Window::close);
			    	}
		    	});
	    	}
	    });

		hotKeyMngr.registerOnApp(HotKey.COPY, () -> {
			try
			{
				nodeClipboard.copy(sheetGraph, sheet);
	    	} catch (Exception e1)
			{
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Copy", e1);
	    	}
		});

		hotKeyMngr.registerOnApp(HotKey.PASTE, () -> {
			try
			{
				nodeClipboard.paste(sheetGraph, sheet, this, editorTabs.isTabSelectedWith(sheet));
			} catch (Exception e1)
			{
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Paste", e1);
			}

		});

		hotKeyMngr.registerOnApp(HotKey.SELECT_ALL, this::selectAllNodes);

		hotKeyMngr.registerOnApp(HotKey.DESELECT_ALL, this::unselectAllNodes);
	}


	/**
	 * Create connections between the sheet's actions and objects
	 */
	public void buildVWorkflow3ActionSourcesTargets(Sheet sheet)
	{
		if (sheet != null)
		{
			createConnections(sheet);
		}
	}

	/** phase 2: objects */
	public void buildVWorkflow2Objects(Sheet sheet)
	{
		if (sheet != null)
		{
			sheet.getObjects().forEach(this::createVNode);
		}
	}

	/**
	 * phase 1: actions.
	 * <p>
	 * Synchronous variant — builds every VNode in the calling thread.
	 * Callers that want to keep the UI responsive should use
	 * {@link #buildVWorkflow1Actions(Sheet, BooleanSupplier, Runnable)}
	 * instead, which paints the VNodes in small chunks across JavaFX pulses.
	 */
	public void buildVWorkflow1Actions(Sheet sheet)
	{
		buildVWorkflow1Actions(sheet, null, null);
	}

	/**
	 * Chunked variant of {@link #buildVWorkflow1Actions(Sheet)}.
	 * <p>
	 * Slices the {@link #createVNode(VNodeCreator)} work into batches of
	 * {@link #VNODE_PAINT_BATCH_SIZE} and hops back to the JavaFX thread
	 * between batches via {@link Platform#runLater(Runnable)}, so the UI
	 * can repaint and process input in between.
	 * If {@code onDone} is {@code null}, all actions are painted synchronously.
	 *
	 * @param sheet         the sheet whose actions to paint, or {@code null}
	 * @param isStale       checked before each batch; when {@code true} the
	 *                      remaining actions are skipped
	 * @param onDone        invoked once every action has been painted (or
	 *                      when the task was stopped by {@code isStale}).
	 *                      May be {@code null}.
	 */
	public void buildVWorkflow1Actions(Sheet sheet, BooleanSupplier isStale, Runnable onDone)
	{
		if (sheet == null)
		{
			if (onDone != null)
			{
				onDone.run();
			}
			return;
		}
		if (onDone == null)
		{
			// no completion callback needed — synchronous path
			sheet.getActions().forEach(this::createVNode);
			return;
		}
		runInChunks(sheet.getActions(), VNODE_PAINT_BATCH_SIZE, this::createVNode, isStale, onDone);
	}

	/**
	 * Runs {@code consumer} over {@code items} in chunks of {@code batchSize}
	 * per JavaFX pulse. After each chunk the remaining work is posted back
	 * via {@link Platform#runLater(Runnable)}. When the last chunk finishes,
	 * {@code onDone} runs.
	 */
	private <T> void runInChunks(List<T> items, int batchSize, java.util.function.Consumer<T> consumer,
			BooleanSupplier isStale, Runnable onDone)
	{
		runInChunks(items, 0, batchSize, consumer, isStale, onDone);
	}

	private <T> void runInChunks(List<T> items, int from, int batchSize, java.util.function.Consumer<T> consumer,
			BooleanSupplier isStale, Runnable onDone)
	{
		// stop early if the caller no longer wants the paint
		if (isStale != null && isStale.getAsBoolean())
		{
			if (onDone != null)
			{
				onDone.run();
			}
			return;
		}
		if (items == null || from >= items.size())
		{
			if (onDone != null)
			{
				onDone.run();
			}
			return;
		}
		int to = Math.min(from + batchSize, items.size());
		for (int i = from; i < to; i++)
		{
			consumer.accept(items.get(i));
		}
		if (to >= items.size())
		{
			if (onDone != null)
			{
				onDone.run();
			}
			return;
		}
		// yield to the JavaFX pulse so the UI redraws and processes any
		// pending input before we paint the next batch
		Platform.runLater(() -> runInChunks(items, to, batchSize, consumer, isStale, onDone));
	}
	
	/**
	 * Registers listeners on VFlow changes: delete of node and connections.<br>
	 * Follows {@link TransDbModel#removeExistingAction} and
	 * {@link TransDbModel#removeExistingObject} when a node is deleted.<br>
	 * Follows {@link TransDbModel} methods when a connection is created or
	 * deleted.
	 */
	public void buildVWorkflow4ListenVFlowModel()
	{
		if (sheetGraph != null)
		{
			nodesChangeListener = c -> {
				while (c.next())
				{
					if (c.getRemovedSize() > 0)
					{
						VNode removedNode = c.getRemoved().get(0);
						Object actionOrObject = removedNode.getValueObject().getValue();
						LOGGER.config("DEL Node: " + actionOrObject);
						try
						{
							if (actionOrObject instanceof Action action)
							{
								transDbModel.removeExistingAction(action);
							} else if (actionOrObject instanceof DsObject dsObject)
							{
								transDbModel.removeExistingObject(dsObject);
							}
						} catch (Exception e)
						{
							LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete", actionOrObject.toString(), e);
						}
					}
				}
			};

			sheetGraph.getNodes().addListener(nodesChangeListener);

			// connections case
			connectionsActionSource = sheetGraph.getConnections("ActionSource").getConnections();
			connectionsActionTarget = sheetGraph.getConnections("ActionTarget").getConnections();
			connectionChangeListener = this::onConnectionChanged;
			connectionsActionSource.addListener(connectionChangeListener);
			connectionsActionTarget.addListener(connectionChangeListener);
		}
	}

	/**
	 * Creates VGraph VConnections between Actions and Objects
	 */
	private void createConnections(Sheet sheet)
	{
		// map actions and objects
		List<Action> actions = sheet.getActions();
		Map<Long, Action> actionMap = new HashMap<>(actions.size());
		actions.forEach(a -> actionMap.put(a.getMappedPK().getId(), a));
		List<DsObject> dsObjects = sheet.getObjects();
		Map<Long, DsObject> objectMap = new HashMap<>(dsObjects.size());
		dsObjects.forEach(o -> objectMap.put(o.getMappedPK().getId(), o));

		// connected objects
		for (ActionSource actionSource : sheet.getActionSources())
		{
			DsObject dsObject = objectMap.get(actionSource.getObjectId());
			Action action = actionMap.get(actionSource.getActionId());
			if (dsObject == null)
			{
				throw new IllegalStateException("no object with id=" + actionSource.getObjectId() + " found for ActionSource (id=" + actionSource.getMappedPK().getId() + ")");
			}
			if (action == null)
			{
				throw new IllegalStateException("no action with id=" + actionSource.getActionId() + " found for ActionSource (id=" + actionSource.getMappedPK().getId() + ")");
			}

			// object and action
			connectWithActionSource(dsObject, action);
		}
		// connected actions
		for (ActionTarget actionTarget : sheet.getActionTargets())
		{
			Action action = actionMap.get(actionTarget.getActionId());
			DsObject dsObject = objectMap.get(actionTarget.getObjectId());
			if (dsObject == null)
			{
				throw new IllegalStateException("no object with id=" + actionTarget.getObjectId() + " found for ActionTarget (id=" + actionTarget.getMappedPK().getId() + ")");
			}
			if (action == null)
			{
				throw new IllegalStateException("no action with id=" + actionTarget.getActionId() + " found for ActionTarget (id=" + actionTarget.getMappedPK().getId() + ")");
			}

			// action and object
			connectWithActionTarget(action, dsObject);
		}
	}

	/**
	 * Creates a VGraph VConnection from Object to Action
	 * </br> 1) the (original) object 2) the (dragged) action onto the object
	 */
	public void connectWithActionSource(DsObject dsObject, Action action)

	{
		Connector outputObj = dsObject.getOutput();
		Connector inputAct = action.getInput();
		if (sheetGraph != null)
		{
			if (outputObj == null || inputAct == null)
			{
				throw new NullPointerException("ActionSource: output=" + outputObj + ", input=" + inputAct);
			}
			sheetGraph.connect(outputObj, inputAct);
		}
	}

	/**
	 * Creates a VGraph VConnection from Action to Object
	 * </br> 1) the (original) action 2) the (dragged) object onto the action
	 */
	public void connectWithActionTarget(Action action, DsObject dsObject)
	{
		Connector outputAct = action.getOutput();
		Connector inputObj = dsObject.getInput();
		if (sheetGraph != null)
		{
			if (outputAct == null || inputObj == null)
			{
				throw new NullPointerException("ActionTarget: output=" + outputAct + ", input=" + inputObj);
			}
			sheetGraph.connect(outputAct, inputObj);
		}
	}

	/**
	 * Creates a VGraph VNode by value.
	 * 
	 * @param actionOrObject is Action, DsObject
	 */
	public VNode createVNode(VNodeCreator actionOrObject)
	{
		return createVNode(actionOrObject, sheetGraph);
	}

	private VNode createVNode(VNodeCreator actionOrObject, VFlow sheetGraph)
	{
		VNode vNode = sheetGraph != null ?
				actionOrObject.createVNode(sheetGraph,
						mouseClickEvent -> {
							if (UserInputUtil.isPrimaryDoubleClick(mouseClickEvent))
							{
								Runnable task = () -> nodeClickMngr.handleDoubleClickOnNode(actionOrObject, sheetContentView.getSheetToolbar());
								asyncLoadService.runWithWaitCursorInFx(task);
							}
						},
						// drag event on an Action/Object
						mouseDragEvent -> {
							nodeDragMngr.handleMouseDragNode(sheetContentView, mouseDragEvent, actionOrObject);
						},
						mouseReleaseEvent -> {
							nodeDragMngr.handleMouseReleaseOnNode(sheetGraph, sheetContentView, mouseReleaseEvent, actionOrObject);
						},
						null)
				: null;

		// install the ContextMenu lazily: it is built on the first request
		if (vNode != null)
		{
			installLazyContextMenu(vNode, actionOrObject);
		}
		return vNode;
	}

	/**
	 * Attaches a {@code setOnContextMenuRequested} handler to the FlowNode's
	 * GUI window that builds (once) and shows the appropriate
	 * {@link ContextMenu} for an Action or DsObject. The context-menu
	 * construction is deferred to the first right-click on the node.
	 *
	 * @param vNode          the newly added VGraph node
	 * @param actionOrObject the value that backs the node
	 */
	private void installLazyContextMenu(VNode vNode, VNodeCreator actionOrObject)
	{
		if (sheetGraph == null)
		{
			return;
		}
		sheetGraph.getNodeSkinsById(vNode.getId()).stream()
				.filter(s -> s instanceof FXFlowNodeSkin)
				.map(s -> ((FXFlowNodeSkin) s).getNode())
				.forEach(win ->
				{
					win.setOnContextMenuRequested(e -> {
						javafx.scene.control.ContextMenu menu = win.getContextMenu();
						if (menu == null)
						{
							menu = createContextMenuOnVNode(actionOrObject);
							win.setContextMenu(menu);
						}
						if (menu != null)
						{
							menu.show(win, e.getScreenX(), e.getScreenY());
						}
						e.consume();
					});
				});
	}

	/**
	 * Creates the context menu by type of the given Action or Object. Deactivates context menu items if user is not authorized.
	 * @param actionOrObject Either Action or Object.
	 * @return Action or Object context menu, or {@code null} for other types.
	 */
	private ContextMenu createContextMenuOnVNode(VNodeCreator actionOrObject)
	{
		Clipboard clipboard = Clipboard.getSystemClipboard();
		
		if (actionOrObject instanceof Action action)
		{
			ContextMenu contextMenu = new ContextMenu();

			MenuItem copyPathItem = createCopyPathItem(action);

			// Run
			MenuItem runItem = createRunItem(action);
			// Run From Here
			MenuItem runFromHereItem = createRunFromHereItem(action);
			// Run Selected
			MenuItem runSelected = createRunSelected(action);
				
			SeparatorMenuItem sep = new SeparatorMenuItem();

			// make node menu items dis- or enabled
			auth.setDisable(runItem, (TransDbConnection) action.getDbConnection(), Right.EDITOR_TRANSFORMATIONS_SHEET_EXECUTE);
			auth.setDisable(runFromHereItem, (TransDbConnection) action.getDbConnection(), Right.EDITOR_TRANSFORMATIONS_SHEET_EXECUTE);
			auth.setDisable(runSelected, (TransDbConnection) action.getDbConnection(), Right.EDITOR_TRANSFORMATIONS_SHEET_EXECUTE);

			contextMenu.getItems().addAll(runItem, runFromHereItem, runSelected, sep, copyPathItem);
			return contextMenu;
		}
		
		if (actionOrObject instanceof DsObject dsObject)
		{
			ContextMenu contextMenu = new ContextMenu();

			//Copy Full Name
			MenuItem copyFullName = createCopyFullName(dsObject, clipboard);
			contextMenu.getItems().add(copyFullName);

			MenuItem copySQLScripts = new MenuItem("Copy All SQL Scripts", IconService.getIconAsImageView(IconSize.PIX16, Icon.EDITOREXPORTSQL));
			MenuItem copySelectQuery = new MenuItem("Copy Select", IconService.getIconAsImageView(IconSize.PIX16, Icon.EDITOREXPORTSQL));

			configureCopyItem(copySelectQuery, dsObject, clipboard);
			configureCopySQLScriptsItem(dsObject, copySQLScripts, clipboard);
			// Copy Select and Copy SQL Scripts only for object type 1
			if (1L == dsObject.getObjectTypeId()) {
				contextMenu.getItems().add(copySelectQuery);
				contextMenu.getItems().add(copySQLScripts);
			}

			dsObject.objectTypeIdProperty().addListener((observable, oldValue, newValue) -> {
				if (1 != newValue.intValue())
				{
					contextMenu.getItems().remove(copySQLScripts);
					contextMenu.getItems().remove(copySelectQuery);
				} else
				{
					if (!contextMenu.getItems().contains(copySQLScripts))
						contextMenu.getItems().add(copySQLScripts);
					if (!contextMenu.getItems().contains(copySelectQuery))
						contextMenu.getItems().add(copySelectQuery);
				}

			});

			// Find Usage
			MenuItem findUsages = new MenuItem("Find usage", IconService.getIconAsImageView(IconSize.PIX16, Icon.HELP));
			findUsages.setOnAction(event -> {
				DialogDefault.showObjectUsageDialog(dsObject, sheetContentView.getSheetToolbar().getSheetTab());
			    event.consume();
			});
			contextMenu.getItems().add(findUsages);

			MenuItem copyPathItem = createCopyPathItem(dsObject);

			contextMenu.getItems().addAll(new SeparatorMenuItem(), copyPathItem);

			return contextMenu;
		}
		
		return null;
	}

	private void configureCopyItem(MenuItem copySelectQuery, DsObject dsObject, Clipboard clipboard)
	{
		copySelectQuery.setOnAction(event -> {
			ClipboardContent content = new ClipboardContent();
			String objectName = dsObject.getTabOwner() != null ? dsObject.getTabOwner() + "." + dsObject.getTabName() : dsObject.getTabName();
			String statement = "SELECT * FROM %s".formatted(objectName);
			content.putString(statement);
			clipboard.setContent(content);
		});
	}

	private void configureCopySQLScriptsItem(DsObject dsObject, MenuItem copySQLScripts, Clipboard clipboard)
	{
		copySQLScripts.setOnAction(event -> {
			try
			{
				String tabOwner = dsObject.getTabOwner() == null ? "" : dsObject.getTabOwner();
				String tabName = dsObject.getTabName() == null ? "" : dsObject.getTabName();
				ServerResponse response = dsObject.getDbConnection().callServer(new ServerRequest(ServerCommand.EXPORT_TABLE_SCRIPT, new ExportTableScriptRequestPayload(dsObject.getDataBaseId(), tabOwner, tabName)));
				ExportTableScriptResponsePayload runElementsResponse = response.getPayload(ExportTableScriptResponsePayload.class);
			    String scripts = runElementsResponse.getTableScript();
			    ClipboardContent content = new ClipboardContent();
			    content.putString(scripts);
			    clipboard.setContent(content);
			} catch (Exception e)
			{
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Copy SQL scripts", e);
			}
		});
	}

	private MenuItem createCopyFullName(DsObject dsObject, Clipboard clipboard)
	{
		MenuItem copyFullName = new MenuItem("Copy Full Name", IconService.getIconAsImageView(IconSize.PIX16, Icon.COPY));
		copyFullName.setOnAction(event -> {
			ClipboardContent content = new ClipboardContent();
			String objectName = dsObject.getTabOwner() != null ? dsObject.getTabOwner()+"."+dsObject.getTabName() : dsObject.getTabName();
			content.putString(objectName);
			clipboard.setContent(content);
		});
		return copyFullName;
	}

	private MenuItem createRunSelected(Action action)
	{
		MenuItem runSelected = new MenuItem("Run Selected", IconService.getIconAsImageView(IconSize.PIX16, Icon.RUN_SEVERAL));
		runSelected.setOnAction(event -> {
			List<RunElement> runElements = action.getSheet().getActions().stream()
										.filter(a -> a.getLayout().getvNode().isSelected() && ((MappedLongPrimaryKey) a.getMappedPK()).getId() != action.getMappedPK().getId())
										.map(a -> new RunElement("A", ((MappedLongPrimaryKey) a.getMappedPK()).getId(), a.getName()))
										.collect(Collectors.toList());
			
			// add type and id of current action
			runElements.add(0, new RunElement("A", action.getMappedPK().getId(), action.getName()));
			
			// open dialog and execute run
			runElementService.openDialogAndExecuteRunAndOpenTab((TransDbConnection) action.getDbConnection(), runElements, "Selected", sheetContentView.getSheetToolbar().getSheetTab());
			event.consume();
		});
		return runSelected;
	}

	private MenuItem createRunFromHereItem(Action action)
	{
		MenuItem runFromHereItem = new MenuItem("Run From Here", IconService.getIconAsImageView(IconSize.PIX16, Icon.RUN_SEVERAL));
		runFromHereItem.setOnAction(event -> {
			List<RunElement> runElements = SheetTreeNav.getActionDescendantsOf(action).stream().map(a -> new RunElement("A", ((MappedLongPrimaryKey) a.getMappedPK()).getId(), a.getName())).collect(Collectors.toList());
			
			// open dialog and execute run
			runElementService.openDialogAndExecuteRunAndOpenTab((TransDbConnection) action.getDbConnection(), runElements, "From", sheetContentView.getSheetToolbar().getSheetTab());
			event.consume();
		});
		return runFromHereItem;
	}

	private MenuItem createRunItem(Action action)
	{
		MenuItem runItem = new MenuItem("Run", IconService.getIconAsImageView(IconSize.PIX16, Icon.RUN));
		runItem.setOnAction(event -> {
			// open dialog and execute run
			runElementService.openDialogAndExecuteRunAndOpenTab((TransDbConnection) action.getDbConnection(), Collections.singletonList(new RunElement("A", action.getMappedPK().getId(), action.getName())), sheetContentView.getSheetToolbar().getSheetTab());
			event.consume();
		});
		return runItem;
	}

	private MenuItem createCopyPathItem(TreeElementEntity action)
	{
		MenuItem copyPathItem = new MenuItem("Copy Path", IconService.getIconAsImageView(IconSize.PIX16, Icon.COPY_PATH));
		copyPathItem.setOnAction(TreeNavigation.copyPathEventHandler(action));
		return copyPathItem;
	}


	/**
	 * Listener to the VGraph connection list. Notifies the model to
	 * remove/create the corresponding DS Object/Action connection.
	 * 
	 * @param c is the connection change event
	 */
	private void onConnectionChanged(ListChangeListener.Change<? extends Connection> c) {
		while (c.next()) {
			if (c.getRemovedSize() > 0) {
				// only the first removed connection is handled
				Connection connection = c.getRemoved().get(0);
				Connector senderConnector = connection.getSender();
				Connector receiverConnector = connection.getReceiver();
				String connectionToString = senderConnector.getNode().getTitle() + " -> " + receiverConnector.getNode().getTitle();
				String type = senderConnector.getType();
				LOGGER.config("REM from GUI Listener: " + connection);

				// handle duplicate connections
				Collection<Connection> otherConnections = sheetGraph.getConnections(type).getAll(senderConnector, receiverConnector);
				boolean isDuplicateConnection = !otherConnections.isEmpty();
				if (isDuplicateConnection) {
					Connection duplicateConnection = otherConnections.iterator().next();
					Platform.runLater(() -> {
						LOGGER.config("REM next duplicate connection: " + duplicateConnection);
						sheetGraph.getConnections(type).remove(duplicateConnection);
					});
				} else if (type.equals("ActionTarget")) {
					try {
						Action senderAction = (Action) senderConnector.getNode().getValueObject().getValue();
						DsObject receiverDsObject = (DsObject) receiverConnector.getNode().getValueObject().getValue();
						transDbModel.removeLineFromActionToObject(senderAction, receiverDsObject);
					} catch (Exception e) {
						LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete action target connection", connectionToString, e);
					}
				} else if (type.equals("ActionSource")) {
					try {
						DsObject senderDsObject = (DsObject) senderConnector.getNode().getValueObject().getValue();
						Action receiverAction = (Action) receiverConnector.getNode().getValueObject().getValue();
						transDbModel.removeLineFromObjectToAction(senderDsObject, receiverAction);
					} catch (Exception e) {
						LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete action source connection", connectionToString, e);
					}
				}
			} else if (c.getAddedSize() > 0) {
				Connection connection = c.getAddedSubList().get(0);
				Connector senderConnector = connection.getSender();
				Connector receiverConnector = connection.getReceiver();
				String connectionToString = senderConnector.getNode().getTitle() + " -> " + receiverConnector.getNode().getTitle();
				String type = senderConnector.getType();
				
				if (type.equals("ActionTarget")) {
					Action senderAction = (Action) senderConnector.getNode().getValueObject().getValue();
					DsObject receiverDsObject = (DsObject) receiverConnector.getNode().getValueObject().getValue();
					try {
						transDbModel.createLineFromActionToObject(senderAction, receiverDsObject);
					} catch (Exception e) {
						LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Create action target connection", connectionToString, e);
					}
				} else if (type.equals("ActionSource")) {
					DsObject senderDsObject = (DsObject) senderConnector.getNode().getValueObject().getValue();
					Action receiverAction = (Action) receiverConnector.getNode().getValueObject().getValue();
					try {
						transDbModel.createLineFromObjectToAction(senderDsObject, receiverAction, connectionToString);
					} catch (Exception e) {
						LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Create action source connection", connectionToString, e);
					}
				}
			}
		}
	}

	/**
	 * Unselect all selected nodes.
	 */
	public void unselectAllNodes() {
		sheetGraph.getNodes().forEach(n -> {
			if (n.isSelected()) {
				n.requestSelection(false);
			}
		});
	}

	/**
	 * Select all nodes
	 */
	private void selectAllNodes() {
		sheetGraph.getNodes().forEach(n -> n.requestSelection(true));
	}

	// releases listeners and references for garbage collection
	public void clearReferences() {

		WindowUtil.getDefaultClipboard().getSelectedItems().clear();

		if (sheetGraph != null) {

			if (nodesChangeListener != null) {
				sheetGraph.getNodes().removeListener(nodesChangeListener);
				nodesChangeListener = null;
			}

			if (connectionsActionSource != null) {
				if (connectionChangeListener != null) {
					connectionsActionSource.removeListener(connectionChangeListener);
				}
				connectionsActionSource = null;
			}

			if (connectionsActionTarget != null) {
				if (connectionChangeListener != null) {
					connectionsActionTarget.removeListener(connectionChangeListener);
				}
				connectionsActionTarget = null;
			}

			connectionChangeListener = null;
			
			LOGGER.config("VFlow.clear before dispose, nodes=" + sheetGraph.getNodes().size());
			sheetGraph.clear();

			if (skinFactory != null) {
				sheetGraph.removeSkinFactories(skinFactory);
			}
		}

		if (sheetContentView != null && sheetContentView.getSheetGraphPane() != null) {
			VCanvas canvas = sheetContentView.getSheetGraphPane();
			canvas.setOnContextMenuRequested(null);
			canvas.setOnMouseClicked(null);
			if (canvas.getContent() instanceof Pane) {
				((Pane) canvas.getContent()).getChildren().clear();
			}
		}

		sheetGraph = null;
		sheetContentView = null;
		sheet = null;
		skinFactory = null;
	}
}
