/*
 * Drives the dialog for editing one sheet action: a code editor plus two nested controllers for
 * common and type-specific attributes, whose values are written back into the Action on save.
 * wire() must supply the services before init(action) builds the editor, binds edit and
 * authorization state to the sheet's connection, and registers save, cancel and dispose callbacks
 * on the base controller. createNewActionDialog reloads the action and builds the dialog, while
 * loadActionAndOpenInEditMode locks the sheet and swaps in the action instance held by that sheet.
 * Cleanup runs at most once, guarded by a flag, and nulls the action and editor. The class also
 * serves the documentation-dialog contract and search highlighting across editor, grids and
 * documentation tab.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog;

import de.galvevel.datasqill.entity.runelements.RunElement;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.concurrent.ThreadPool;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.controls.dialog.editor.CodeEditor;
import de.galvevel.workbench.gui.controls.dialog.editor.FormatEditorAction;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.runelement.RunElementService;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.Attribute;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.AttributeDefinition;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.Module;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.editor.tabs.sheet.toolbar.SheetToolbar;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.gui.util.Formatter;
import de.galvevel.workbench.gui.util.SqlFormatterConfig;
import de.galvevel.workbench.log.LogUtilities;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;

public class ActionCTL extends BaseCTL implements DocDialog {
	private static final Logger LOGGER = Logger.getLogger(ActionCTL.class.getName());

	@FXML
	private StackPane actionArea;

	// Injected
	private TransDbModel transDbModel;
	private Authorization auth;
	private RunElementService runElementService;
	private SqlFormatterConfig sqlFormatterConfig;
	private EditorCTL editorCTL;
	private EditInfoLoader editInfoLoader;
	private HotKeyManager hotKeyManager;
	private ThreadPool threadPool;
	/**
	 * Not set by wire(); supplied through setEditButton and handed out through getEditButton for
	 * the documentation dialog.
	 */
	private Button editButton;

	@FXML
	private SplitPane mainSplitPane;
	@FXML
	private SplitPane splitPaneVertical;
	@FXML
	private Pane actionAreaPane;

	@FXML
	private ActionCommonAttributesController actionCommonAttributesController;

	@FXML
	private ActionDynamicAttributesController actionDynamicAttributesController;

	/**
	 * Replaced in loadActionAndOpenInEditMode by the instance found in the sheet, and set to null
	 * by localCleanUp.
	 */
	private Action action;
	/**
	 * Created in init, bound to the editable state, and removed from the pane and nulled in
	 * localCleanUp.
	 */
	private CodeEditor codeEditor;
	/**
	 * Kept so the SQL formatter context-menu entry can be removed again when the language changes;
	 * non-null only while the language is sql and a formatter is configured.
	 */
	private FormatEditorAction sqlFormatterAction;
	/**
	 * Null until createNewActionDialog succeeds, and again after it fails or after
	 * closeActionDialog; showDialog throws in that case.
	 */
	private ActionDialog actionDialog;
	private SheetToolbar sheetToolbar;
	private EditSaveCancelToolbarDialog openDocDialog;

	/**
	 * Set once by localCleanUp and never reset, so a second cleanup request (save, cancel, dispose
	 * or close) does nothing.
	 */
	private boolean disposed;

	public ActionCTL() {
		LOGGER.config("Constructor called");
	}

	/**
	 * Must run before init, which reads auth, and before any language switch, which reads
	 * sqlFormatterConfig.
	 */
	void wire(final TransDbModel transDbModel,
			final Authorization auth,
			final RunElementService runElementService,
			final SqlFormatterConfig sqlFormatterConfig,
			final EditorCTL editorCTL,
			final EditInfoLoader editInfoLoader,
			final HotKeyManager hotKeyManager, final ThreadPool threadPool) {
		this.transDbModel = transDbModel;
		this.auth = auth;
		this.runElementService = runElementService;
		this.sqlFormatterConfig = sqlFormatterConfig;
		this.editorCTL = editorCTL;
		this.editInfoLoader = editInfoLoader;
		this.hotKeyManager = hotKeyManager;
		this.threadPool = threadPool;
	}

	public SqlFormatterConfig getSqlFormatterConfig() {
		return sqlFormatterConfig;
	}

	/**
	 * Looked up on each call from the dynamic-attributes controller rather than cached.
	 */
	private ActionDocController actionDocController() {
		return actionDynamicAttributesController.getActionDocController();
	}

	void init(final Action action) {
		LOGGER.config("init called");
		// The editor is created first because initGuiAndValues places it in the pane and may set
		// its language.
		initCodeEditor();
		final TransDbConnection transDb = (TransDbConnection) action.getDbConnection();
		this.action = action;
		// Both nested controllers receive this controller before the trigger table and attribute
		// inputs are built.
		actionCommonAttributesController.injectActionCTL(this);
		actionDynamicAttributesController.injectActionCTL(this);
		actionDynamicAttributesController.initTriggerTable();
		// The editable state follows whether this sheet is in edit mode on its connection, and the
		// auth state follows the sheet-content edit right; the code editor's editability is bound
		// to the former.
		editableProperty().bind(transDb.editThisSheetProperty(action.getSheet()));
		authProperty().bind(auth.isAuthorizedProperty(transDb, Right.EDITOR_TRANSFORMATIONS_SHEET_CONTENT_EDIT));

		// OK or save persists only when dirty; cancel reloads the action; dispose only cleans up.
		setOnSaveOrOK(this::saveOrOk);
		setOnCancelOrClose(this::onCancelDirty);
		setOnDispose(this::localCleanUp);
		initGuiAndValues();
		// For the first layout the vertical pane is held at a quarter of the main pane's width
		// (e.g. 1200 px gives a 300 px minimum); the runLater then drops the binding and resets
		// the minimum to 0 so the divider can later be dragged narrower.
		SplitPane.setResizableWithParent(splitPaneVertical, Boolean.FALSE);
		splitPaneVertical.minWidthProperty().bind(mainSplitPane.widthProperty().multiply(0.25));
		Platform.runLater(() -> {
			splitPaneVertical.minWidthProperty().unbind();
			splitPaneVertical.setMinWidth(0);
		});
		adjustActionAreaDisplySize();
	}

	/**
	 * Caps the preferred size against the primary screen minus 100 px; a value at or above that
	 * cap is reduced by another 220 px. Example: a 1080 px high screen gives a cap of 980, so a
	 * preferred height of 1000 becomes 760, while 500 stays unchanged.
	 */
	private void adjustActionAreaDisplySize() {
		double prefHeight = actionArea.getPrefHeight();
		double prefWidth = actionArea.getPrefWidth();
		double height = Screen.getPrimary().getBounds().getHeight() - 100;
		double width = Screen.getPrimary().getBounds().getWidth() - 100;

		if (prefHeight >= height)
			prefHeight = height - 220;
		if (prefWidth >= width)
			prefWidth = width - 220;

		actionArea.setPrefHeight(prefHeight);
		actionArea.setPrefWidth(prefWidth);
	}

	private void initCodeEditor() {
		codeEditor = new CodeEditor();
		codeEditor.editableProperty().bind(editableProperty());
	}

	// Call back when save or OK button pressed
	private void saveOrOk() {
		// Cleanup follows even when save logged an error, because save catches its own exceptions.
		if(isDirty().get()) save();
		localCleanUp();
	}

	/**
	 * The dialog pane is disabled while the run executes and re-enabled in finally, even if the
	 * run throws. The run element uses type "A" with the action's id and name, and the sheet tab
	 * is passed only when a toolbar is known.
	 */
	public boolean onRun() {
		if (actionDialog != null)
			actionDialog.getDialogPane().setDisable(true);
		try {
			return runElementService.openDialogAndExecuteRunAndOpenTab((TransDbConnection) action.getDbConnection(),
					Arrays.asList(new RunElement("A", action.getMappedPK().getId(), action.getName())),
					sheetToolbar != null ? sheetToolbar.getSheetTab() : null);
		} finally {
			if (actionDialog != null)
				actionDialog.getDialogPane().setDisable(false);
		}
	}

	private void initGuiAndValues() {
		// Dynamic attributes are built before the type-change handler, whose initial module
		// selection loads module attributes, trigger table and language; inputs are registered
		// last.
		actionDynamicAttributesController.initActionTypeAttributes();
		initActionCodeArea();
		initActionTypeChangeEventHandler();
		actionCommonAttributesController.registerInputs();
		actionDynamicAttributesController.registerInputs();
	}

	private void initActionCodeArea() {
		// The editor is added to the pane and its actions initialised only on first use, so
		// repeated calls do not duplicate the node.
		codeEditor.setText(action.actionProperty().get());
		if (!actionAreaPane.getChildren().contains(codeEditor)) {
			actionAreaPane.getChildren().add(codeEditor);
			codeEditor.initActions();
		}
		registerInput(codeEditor, false);
	}

	// Note, that initCodeEditor() must be called prior to this method!
	private void initCodeEditorLanguage(final String codeType) {
		// The module's data type is mapped to an editor language name; only "sql" gets the
		// formatter entry. The previous entry is removed first in both branches so switching types
		// never stacks formatter entries.
		final String currentLanguage = CodeType.convert(codeType);
		codeEditor.setCurrentLanguage(currentLanguage);
		if ("sql".equals(currentLanguage)) {
			codeEditor.removeContextMenuAction(sqlFormatterAction);
			// Without a config or formatter the sql language still applies, but no formatting
			// entry is offered.
			if (sqlFormatterConfig != null && sqlFormatterConfig.getFormatter() != null) {
				final Formatter formatter = sqlFormatterConfig.getFormatter();
				sqlFormatterAction = codeEditor.addSqlFormatterAction(formatter);
			} else
				sqlFormatterAction = null;
		} else {
			codeEditor.removeContextMenuAction(sqlFormatterAction);
			sqlFormatterAction = null;
		}
	}

	/**
	 * Writes the editor text, the module type (empty string when none is selected) and the
	 * documentation into the action, then lets the dynamic controller persist attributes and
	 * triggers. On any exception the error is logged and shown, and the dirty state is left
	 * unchanged.
	 */
	public void save() {
		try {
			action.setAction(codeEditor.getText());
			final Module selectedModule = actionCommonAttributesController.getSelectedModule();
			action.setType(selectedModule != null ? selectedModule.getModule() : "");
			actionDocController().updateActionDocArea(action.documentationProperty());
			actionDynamicAttributesController.saveActionInDB();
			actionDynamicAttributesController.saveTriggers(action);
			// A bound JavaFX property cannot be set, so the dirty flag is unbound before it is
			// cleared.
			isDirty().unbind();
			setDirty(false);
		} catch (final Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save action", action.getName(), e);
		}
	}

	/**
	 * CANCEL button pressed in same dialog.
	 */
	private void onCancelDirty() {
		try {
			// Reloading discards unsaved edits in memory, but only for an action whose layout has
			// a vNode. If the reload throws, cleanup is skipped and only the error dialog appears.
			if (action != null && action.getLayout() != null && action.getLayout().getvNode() != null)
				transDbModel.reloadAction(action);
			localCleanUp();
		} catch (final Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Reload action", e);
		}
	}

	private void localCleanUp() {
		if (disposed)
			return;
		disposed = true;
		// Inputs are unregistered before the action and nested controllers are released; the
		// editor is cleaned up and detached only if it was created.
		unRegisterAllInput();
		action = null;
		actionCommonAttributesController.cleanUp();
		actionDynamicAttributesController.cleanUp();

		if (codeEditor != null) {
			codeEditor.cleanUp();
			actionAreaPane.getChildren().remove(codeEditor);
		}
		sqlFormatterAction = null;
		codeEditor = null;
		// The trigger table controller may be absent, so it is released only when present.
		TriggerTableController triggerTableController = actionDynamicAttributesController.getTriggerTableController();
		if (triggerTableController != null)
			triggerTableController.release();
	}

	private void initActionTypeChangeEventHandler() {
		final ComboBox<Module> actionTypeComboBox = actionCommonAttributesController.getActionTypeComboBox();
		// Each user change of the action type wipes the dynamic grid before building the new
		// module's attributes.
		actionTypeComboBox.setOnAction(event -> {
			final Module module = actionTypeComboBox.getSelectionModel().getSelectedItem();
			clearOldAttributes();
			reloadModule(module);
		});

		// Preselects the module whose name equals the action's stored type; when none matches,
		// nothing is selected and no module attributes or language are loaded.
		actionTypeComboBox.getItems().stream().filter(module -> module.getModule().equals(action.getType())).findFirst()
						.ifPresent(module -> {
							actionTypeComboBox.getSelectionModel().select(module);
							reloadModule(module);
						});
	}

	private void clearOldAttributes() {
		// Removes every child of the grid, labels and input boxes alike.
		actionDynamicAttributesController.getDynamicAttrGrid().getChildren().clear();
	}

	/**
	 * Draw new Dynamic Panel depending on Action CommonAttributePane
	 *
	 * @param module
	 *          selected {@link Module} type
	 *
	 */
	private void reloadModule(final Module module) {
		// A null selection leaves grid, trigger table and language untouched. The trigger table
		// uses the module currently selected in the common controller, falling back to an empty
		// string.
		if (module != null) {
			final String moduleName = module.getModule();
			actionDynamicAttributesController.addAdditionalAttributes(moduleName);

			final Module selectedModule = actionCommonAttributesController.getSelectedModule();
			actionDynamicAttributesController.updateTriggerTable(selectedModule != null ? selectedModule.getModule() : "");
			initCodeEditorLanguage(module.getDataType());
		}
	}

	@Override
	public void saveDoc(String documentation) {
		// Marks the controller dirty so the new documentation is written when save or OK runs.
		actionDynamicAttributesController.updateActionDocArea(action.documentationProperty());
		action.setDocumentation(documentation);
		setDirty();
	}

	// Getter and Setter
	public Map<AttributeDefinition, Attribute> getAttributeMap() {
		return actionDynamicAttributesController.getAttributeMap();
	}

	public String getModuleTypeOfAction() {
		// Returns the module name of the combo box's current selection.
		return actionCommonAttributesController.getActionTypeComboBox().getSelectionModel().getSelectedItem().getModule();
	}

	public GridPane getDynamicAttrGrid() {
		return actionDynamicAttributesController.getDynamicAttrGrid();
	}

	public void setEditButton(final Button editButton) {
		this.editButton = editButton;
	}

	@Override
	public Button getEditButton() {
		return editButton;
	}

	@Override
	public String getDocDialogTitle() {
		return "Action Documentation";
	}

	@Override
	public DomainInstance documentationDomainInstance() {
		// Returns null when there is no action (for example after cleanup), no connection, or no
		// matching tree item.
		if (action != null && action.getDbConnection() != null) {
			final ConnectionItem connectionItem = TreeNavigation.findConnectionItem(action.getDbConnection());
			return connectionItem != null ? connectionItem.getDomainInstance() : null;
		}
		return null;
	}

	@Override
	public EditorTab<?> ownerEditorTab() {
		return sheetToolbar != null ? sheetToolbar.getSheetTab() : null;
	}

	@Override
	public EditSaveCancelToolbarDialog peekOpenDocDialog() {
		return openDocDialog;
	}

	@Override
	public void rememberOpenDocDialog(final EditSaveCancelToolbarDialog dialog) {
		openDocDialog = dialog;
	}

	@Override
	public SearchQuery getCurrentSearchQuery() {
		return super.getCurrentSearchQuery();
	}

	@Override
	public StringProperty getDocumentationValueProperty() {
		return getAction().documentationProperty();
	}

	@Override
	public BooleanExpression getEditableProperty() {
		return editableProperty();
	}

	@Override
	public BooleanExpression getAuthProperty() {
		return authProperty();
	}

	public boolean isTriggerPaneVisible() {
		return actionDynamicAttributesController.isTriggerPaneVisible();
	}

	public void setTriggerVisible(boolean isTriggerVisible) {
		// Tolerates a call before FXML injection has provided the dynamic controller.
		if (actionDynamicAttributesController != null)
			actionDynamicAttributesController.setTriggerVisible(isTriggerVisible);

	}

	public CodeEditor getCodeEditor() {
		return codeEditor;
	}

	public Action getAction() {
		return action;
	}

	public void showDialog() {
		// Requires a dialog built by createNewActionDialog.
		if (actionDialog != null)
			actionDialog.show();
		else
			throw new IllegalStateException("actionDialog is null");
	}

	public void loadActionAndOpenInEditMode(final Action action, final SheetToolbar sheetToolbar) {
		// Records whether the sheet lock succeeded, so the general error path rolls back only a
		// lock that was actually taken.
		boolean locked = false;
		try {
			LOGGER.config("Lock sheet for editing.");
			loadAction(action);
			action.setSheet(sheetToolbar.getSheet());
			sheetToolbar.onLockAction();
			locked = true;
			Sheet sheetOfAction = action.getSheet();
			// An empty action list means the sheet's actions are not loaded yet, so the sheet is
			// fetched from the model by id and connection.
			if (sheetOfAction == null || sheetOfAction.getActions() == null)
				throw new IllegalStateException("Sheet Of Action is null");
			if (sheetOfAction.getActions().isEmpty())
				sheetOfAction = transDbModel.loadSheet(action.getSheetId(), action.getDbConnection());

			// Matches by mapped primary-key id, with Objects.equals covering null ids.
			final Optional<Action> reloadedActionOpt = sheetOfAction.getActions().stream()
					.filter(act -> Objects.equals(act.getMappedPK().getId(), action.getMappedPK().getId())).findFirst();

			if (reloadedActionOpt.isEmpty()) {
				LOGGER.severe(String.format("DUMP of model in callback: %d, %s, %s", action.getMappedPK().getId(),
						action.getName(), action));
				throw new IllegalStateException("sheet contains no action: " + sheetOfAction +
						", old action: " + action);
			}

			// Edits are then applied to the action object held by the sheet rather than to the
			// passed-in copy.
			this.action = reloadedActionOpt.get();
			actionDynamicAttributesController.initTriggerTable();
			resetCodeEditor();
		} catch (final IllegalStateException notFound) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open action for editing", action.getName(), notFound);
			try {
				sheetToolbar.getSheetTab().setBusy(false);
				sheetToolbar.onRollbackAction();
			} catch (final Exception e3) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Reload sheet", e3);
			}
		} catch (final Exception e2) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open action for editing", action.getName(), e2);
			if (locked) {
				try {
					sheetToolbar.getSheetTab().setBusy(false);
					sheetToolbar.onRollbackAction();
				} catch (final Exception e3) {
					LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Reload sheet", e3);
				}
			}
		}
	}

	private void loadAction(final Action action) throws Exception {
		transDbModel.reloadAction(action);
	}

	/**
	 * Re-initialises editor actions and restores the language from the selected module, if any.
	 */
	private void resetCodeEditor() {
		codeEditor.initActions();
		final Module selectedModule = actionCommonAttributesController.getSelectedModule();
		if (selectedModule != null)
			initCodeEditorLanguage(selectedModule.getDataType());
	}

	public void createNewActionDialog(Action action, SheetToolbar sheetToolbar, boolean isTriggerVisible) {
		// A dialog still on screen is closed before a new one replaces it.
		if (actionDialog != null && actionDialog.isShowing())
			actionDialog.close();
		try {
			transDbModel.reloadAction(action);
			this.sheetToolbar = sheetToolbar;
			final ActionView actionView = new ActionView(action, this);
			// Trigger visibility is applied before the dialog is built; the dialog is registered
			// with the sheet tab and dirty state is reset.
			setTriggerVisible(isTriggerVisible);
			actionDialog = new ActionDialog(action, actionView, sheetToolbar, editInfoLoader, hotKeyManager, auth,
					threadPool);
			sheetToolbar.getSheetTab().trackDialog(actionDialog);
			setDirty(false);
		} catch (final Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open action dialog", action.getName(), e);
			// After a failure no dialog is kept, so showDialog will throw.
			actionDialog = null;
		}
	}

	/**
	 * Scans the grid in child order, assuming each matching label is followed by an HBox whose
	 * second child is the button that opens the editor. Labels match case-insensitively with or
	 * without a leading underscore, e.g. "query" matches "Query" and "_QUERY". Every match fires
	 * its button, and any layout mismatch is only logged.
	 */
	public void openClobDialogForAttributeLabel(String clobLabel) {
		try {
			for (int i=0; i<getDynamicAttrGrid().getChildren().size(); i++) {
				Node item = getDynamicAttrGrid().getChildren().get(i);
				if (item instanceof Label && (((Label) item).getText().equalsIgnoreCase(clobLabel) ||
						((Label) item).getText().equalsIgnoreCase("_" + clobLabel)))
				{
					HBox hbox = (HBox)getDynamicAttrGrid().getChildren().get(i+1);
					((Button)hbox.getChildren().get(1)).fire();
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}



	public void closeActionDialog() {
		// The result is set to CANCEL before closing so the dialog reports a cancel; cleanup then
		// runs unless it has already run.
		actionDialog.setResult(ButtonType.CANCEL);
		actionDialog.close();
		actionDialog = null;
		localCleanUp();
	}

	@Override
	public void registerInput(final Node node) {
		super.registerInput(node);
	}

	@Override
	public void registerInput(final Node node, final String message) {
		super.registerInput(node, message);
	}

	@Override
	public void registerInput(final Node node, boolean validation) {
		super.registerInput(node, validation);
	}

	/**
	 * Highlights all occurrences of the search query in the action.
	 * <p>
	 * This method clears all previous highlights and applies new highlights for the given search query.
	 * It highlights the search text in the code editor, action common attribute grid, and action dynamic attribute grid.
	 * It also checks if the documentation tab contains the search query and highlights it.
	 * </p>
	 *
	 * @param searchQuery the search query to highlight
	 */
	public void highlightAllOccurrences(final SearchQuery searchQuery) {
		// Old highlights are cleared and the query stored before the early return, so a null or
		// empty query simply leaves nothing highlighted.
		clearHighlights();
		super.setCurrentSearchQuery(searchQuery);
		if (searchQuery == null || searchQuery.isEmpty())
			return;
		highlightSearchTerm(searchQuery);
		highlightInPane(actionCommonAttributesController.getGridPane(), searchQuery);
		highlightInPane(actionDynamicAttributesController.getDynamicAttrGrid(), searchQuery);
		highlightDocTab(searchQuery);
	}

	/**
	 * Highlights the documentation tab if it matches the search query.
	 * <p>
	 * This method checks if the documentation contains the search text and applies
	 * the "search-query-found" style class if it does, otherwise removes it. It also highlights the search text
	 * in the documentation area.
	 * </p>
	 *
	 * @param searchQuery The search query to check against the documentation content.
	 */
	private void highlightDocTab(final SearchQuery searchQuery) {
		// The style class is added only when the documentation exists and contains the query;
		// otherwise every copy of it is removed.
		if (action.getDocumentation() != null && searchQuery.isIn(action.getDocumentation()))
			actionDynamicAttributesController.getDocTab().getStyleClass().add("search-query-found");
		else
			actionDynamicAttributesController.getDocTab().getStyleClass().removeAll("search-query-found");
		actionDocController().highlightSearchText(searchQuery);
	}

	/**
	 * Clears all highlights related to the action.
	 * <p>
	 * This method removes highlights from the code editor, action common attribute grid, and action dynamic attribute grid.
	 * It also removes the "search-query-found" style class from the documentation tab.
	 * </p>
	 */
	@Override
	protected void clearHighlights() {
		super.clearHighlights();
		clearHighlights(actionCommonAttributesController.getGridPane());
		clearHighlights(actionDynamicAttributesController.getDynamicAttrGrid());
		// The documentation tab may not exist yet, so it is checked here.
		if (actionDynamicAttributesController.getDocTab() != null)
			actionDynamicAttributesController.getDocTab().getStyleClass().removeAll("search-query-found");
		// The cast picks the SearchQuery overload; passing null clears highlights in the
		// documentation area.
		actionDocController().highlightSearchText((SearchQuery) null);
	}

	public void highlightSearchTerm(final SearchQuery searchQuery) {
		// Does nothing once the editor has been released by cleanup, or for an empty query.
		if (codeEditor == null || searchQuery == null || searchQuery.isEmpty())
			return;

		codeEditor.highlightSearchText(searchQuery);
	}
}
