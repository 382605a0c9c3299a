/*
 * Builds and manages the attribute, trigger and documentation tabs of the action dialog, fetching
 * data through the injected ActionCTL, ActionDialogModel and TransDbModel. Callers first supply
 * the models through wire and the action through injectActionCTL. initActionTypeAttributes then
 * fills attributeMap from the stored attributes, and addAdditionalAttributes adds defaults for the
 * module's definitions and builds one grid row per visible definition. Each row's control is bound
 * to its Attribute's value property, so edits land in the map that saveActionInDB later writes or
 * deletes. cleanUp closes any text dialog still open and drops the grid reference.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.NumberTextField;
import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.controls.dialog.sql.ClobDialogBuilder;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.ActionDialogModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.Attribute;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.AttributeDefinition;
import de.galvevel.workbench.log.LogUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class ActionDynamicAttributesController {

	private static final Logger LOGGER = Logger.getLogger(ActionDynamicAttributesController.class.getName());

	/**
	 * Grid row index of the first generated attribute row; each further visible attribute takes
	 * the next row.
	 */
	private static final int DYNAMIC_ATTRIBUTE_GRID_FIRST_ROW = 4;

	private static final String TYPE_NUMBER = "NUMBER";
	private static final String TYPE_BOOLEAN = "BOOLEAN";
	private static final String TYPE_CLOB = "CLOB";
	private static final String TYPE_SQL = "SQL";
	private static final String TYPE_YAML = "YAML";
	private static final String TYPE_CONNECTION = "CONNECTION";

	@FXML
	private TabPane attributeTabPane;

	@FXML
	private Tab attributeTab;

	@FXML
	private GridPane dynamicAttrGrid;

	@FXML
	private ScrollPane attrScrollPane;

	@FXML
	private Tab triggerTab;

	@FXML
	private Tab docTab;

	@FXML
	private ActionDocController actionDocController;

	/**
	 * Pairs each attribute definition with the Attribute whose value the grid controls edit. It is
	 * replaced by initActionTypeAttributes, so that method must run before
	 * addAdditionalAttributes, saveActionInDB or getAttributeMap.
	 */
	private Map<AttributeDefinition, Attribute> attributeMap;

	@FXML
	private TriggerTableController triggerTableController;

	private ActionDialogModel actionDialogModel;
	private TransDbModel transDbModel;

	private ConnectionControlFactory connectionControlFactory;

	private ActionCTL actionCTL;

	/**
	 * The last text dialog opened by openClobDialog, kept so cleanUp can cancel and close it.
	 */
	private EditSaveCancelToolbarDialog currentDialog;

	/**
	 * Stores collaborators only; nothing is loaded until injectActionCTL and the init methods are
	 * called.
	 */
	void wire(final ActionDialogModel actionDialogModel, final TransDbModel transDbModel, final ConnectionControlFactory connectionControlFactory) {
		this.actionDialogModel = actionDialogModel;
		this.transDbModel = transDbModel;
		this.connectionControlFactory = connectionControlFactory;
	}

	ActionDocController getActionDocController() {
		return actionDocController;
	}

	@FXML
	private void initialize() {
		// A 200-pixel minimum for the first layout pass; the deferred reset to 0 then lets the
		// pane shrink with the dialog.
		attrScrollPane.setMinHeight(200);
		Platform.runLater(() -> attrScrollPane.setMinHeight(0));
	}

	/**
	 * Besides storing the controller, passes it on and fills the documentation area from the
	 * current action, so getAction must already return the action.
	 */
	public void injectActionCTL(final ActionCTL actionCTL) {
		this.actionCTL = actionCTL;
		actionDocController.injectActionCTL(actionCTL);
		actionDocController.initActionDocArea(actionCTL.getAction());
	}

	/**
	 * Skipped when no controller or action is present; failures are logged and shown in a dialog
	 * rather than thrown.
	 */
	public void initTriggerTable() {
		if (actionCTL != null && actionCTL.getAction() != null) {
			try {
				triggerTableController.initialize(actionCTL);
			} catch (Exception e) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Initialize trigger table", e);
			}
		}
	}

	/**
	 * Returns an empty list if loading fails, after logging and showing the error, so callers then
	 * build no rows.
	 */
	private List<AttributeDefinition> readAttributeDefinitions(final String module) {

		List<AttributeDefinition> attrList = new ArrayList<>();
		try {
			final DbConnection transDb = actionCTL.getAction().getDbConnection();
			attrList = actionDialogModel.loadAttributeDefinitionByActionType(transDb, module);
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load additional attributes", module, e);
		}
		return attrList;
	}

	/**
	 * Rebuilds the map from scratch: every definition returned for a stored attribute maps to that
	 * same attribute. On failure the map keeps whatever was added before the exception.
	 */
	public void initActionTypeAttributes() {
		try {
			attributeMap = new HashMap<>();
			final Action action = actionCTL.getAction();
			final List<Attribute> actionAttributes = actionDialogModel.loadActionAttributes(action.getDbConnection(), action);

			for (final Attribute attribute : actionAttributes) {
				final List<AttributeDefinition> attributeDefinitions = actionDialogModel.loadAttributeDefinition(action.getDbConnection(), attribute, action);
				for (final AttributeDefinition attributeDefinition : attributeDefinitions) {
					attributeMap.put(attributeDefinition, attribute);
				}
			}
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load action attributes", e);
		}
	}

	public GridPane getDynamicAttrGrid() {
		return dynamicAttrGrid;
	}

	public Tab getDocTab() {
		return docTab;
	}

	public boolean isTriggerPaneVisible() {
		return triggerTab.isSelected();
	}

	/**
	 * Selecting a tab in the tab pane is the way the trigger pane is shown or hidden.
	 */
	public void setTriggerVisible(final boolean isTriggerVisible) {
		if (isTriggerVisible) {
			attributeTabPane.getSelectionModel().select(triggerTab);
		} else {
			attributeTabPane.getSelectionModel().select(attributeTab);
		}
	}

	TriggerTableController getTriggerTableController() {
		return triggerTableController;
	}

	/**
	 * Registers the trigger table as an input of the action controller.
	 */
	public void registerInputs() {
		actionCTL.registerInput(triggerTableController.getTriggerTable(), false);
	}

	public void saveTriggers(final Action action) {
		triggerTableController.saveTriggers(action);
	}

	/**
	 * Reloads the trigger table for the chosen module, guarded and error-handled like
	 * initTriggerTable.
	 */
	public void updateTriggerTable(final String selectedModule) {
		if (actionCTL != null && actionCTL.getAction() != null) {
			try {
				triggerTableController.reload(actionCTL.getAction(), selectedModule);
			} catch (Exception e) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Reload trigger table", selectedModule, e);
			}
		}
	}

	/**
	 * Splits the map into attributes to keep and attributes to remove. An attribute is saved only
	 * when its value is non-null, differs from its definition's default and its definition's
	 * action type equals the action's current type. Otherwise it is deleted. Example: a definition
	 * with default "N" and value "N" is deleted, and value "Y" is saved. All deletes run during
	 * the scan and all saves after it. The documentation, action and layout are written last, and
	 * any exception propagates to the caller.
	 */
	public void saveActionInDB() throws Exception {
		final List<Attribute> saveAttributeList = new ArrayList<>();
		final DbConnection transDb = actionCTL.getAction().getDbConnection();

		for (AttributeDefinition attrDef : attributeMap.keySet()) {
			final boolean isNotNull = attributeMap.get(attrDef).getValue() != null;
			final String defaultValue = attrDef.getDefaultValue();
			final Attribute attribute = attributeMap.get(attrDef);
			final String value = attribute.getValue();
			final boolean isNotDefaultValue = (value == null || !value.equals(defaultValue));
			final boolean isSameType = attrDef.getActionType().equals(actionCTL.getAction().getType());

			if (isNotNull && isNotDefaultValue && isSameType) {
				saveAttributeList.add(attributeMap.get(attrDef));
			} else {
				actionDialogModel.deleteAttribute(transDb, attributeMap.get(attrDef));
			}
		}

		for (Attribute a : saveAttributeList) {
			actionDialogModel.saveAttribute(transDb, a);
		}

		actionDocController.updateActionDocArea(actionCTL.getAction().documentationProperty());

		transDbModel.saveAction(transDb, actionCTL.getAction());
		transDbModel.saveLayout(transDb, actionCTL.getAction().getLayout());

	}

	/**
	 * Builds rows only while the grid is empty, so repeated calls add no duplicate rows.
	 */
	public void addAdditionalAttributes(final String moduleName) {
		final TransDbConnection transDb = actionCTL.getAction().getSheet().getDbConnection();

		if (getDynamicAttrGrid().getChildren().isEmpty()) {
			List<AttributeDefinition> attrList = readAttributeDefinitions(moduleName);
			int currentRow = DYNAMIC_ATTRIBUTE_GRID_FIRST_ROW;

			for (final AttributeDefinition attrDef : attrList) {
				// Definitions with no stored attribute get a new Attribute preset to the
				// definition's default. It goes into the map, so saveActionInDB will later decide
				// whether to keep it.
				if (!attributeMap.containsKey(attrDef)) {
					final Attribute attr = new Attribute(actionCTL.getAction().getMappedPK().getId(), attrDef.getName());
					attr.setDbConnection(transDb);
					attr.setSheetId(actionCTL.getAction().getSheetId());
					attr.setValue(attrDef.getDefaultValue());
					attributeMap.put(attrDef, attr);
				}
				// A negative position hides the definition, though its attribute still stays in
				// the map. Only visible definitions consume a row: three visible definitions land
				// in rows 4, 5 and 6.
				final boolean isVisible = ((attrDef.getPosition() >= 0) ? true : false);
				if (isVisible) {
					createGridField(transDb, attrDef.getLabel(), attrDef.getDescription(), attrDef.getDataType(), attributeMap.get(attrDef).valueProperty(),
							attrDef.getDisplayOnNull(), currentRow++);
				}
			}
		}
	}

	/**
	 * Chooses the editor control from the data type and puts label and control side by side in the
	 * given row. Unknown types get a plain text field.
	 */
	public void createGridField(final TransDbConnection transDbConnection, final String attrLabel, final String attrDesc, final String attrDataType,
			final StringProperty valueProperty, final String displayOnNull, final int currentRow) {
		// The leading underscore together with setMnemonicParsing turns the label's first
		// character into a mnemonic that focuses the control through setLabelFor.
		final Label lbl = new Label("_" + attrLabel);
		lbl.setWrapText(true);
		final Node ctrl;
		switch (attrDataType) {
		case TYPE_NUMBER:
			NumberTextField numberTextField = new NumberTextField();
			numberTextField.textProperty().bindBidirectional(valueProperty);
			actionCTL.registerInput(numberTextField, false);
			ctrl = numberTextField;
			break;
		case TYPE_BOOLEAN:
			CheckBox checkBox = new CheckBox();
			// A missing boolean value is stored as "N" before the check box reads it, so the
			// checked state is never taken from null.
			if (valueProperty.getValue() == null) {
				valueProperty.setValue("N");
			}
			// "Y" or "J" in any case counts as checked; the check box itself only ever writes "Y"
			// or "N".
			checkBox.setSelected(valueProperty.getValue().equalsIgnoreCase("Y") || valueProperty.getValue().equalsIgnoreCase("J"));
			actionCTL.registerInput(checkBox, false);
			ctrl = checkBox;
			checkBox.setOnAction(event -> {
				if (checkBox.isSelected()) {
					valueProperty.setValue("Y");
				} else {
					valueProperty.setValue("N");
				}
			});
			break;
		case TYPE_CLOB:
			ctrl = generateClobCtrl(TYPE_CLOB, valueProperty, attrLabel);
			break;
		case TYPE_SQL:
			ctrl = generateClobCtrl(TYPE_SQL, valueProperty, attrLabel);
			break;
		case TYPE_YAML:
			ctrl = generateClobCtrl(TYPE_YAML, valueProperty, attrLabel);
			break;
		case TYPE_CONNECTION:
			// The connection control comes from the factory, which may return a text field instead
			// of a combo box.
			ctrl = connectionControlFactory.generateConnectionCombobox(transDbConnection, valueProperty, displayOnNull);
			actionCTL.registerInput(ctrl, false);
			break;
		default:
			TextField textField = new TextField();
			textField.textProperty().bindBidirectional(valueProperty);
			actionCTL.registerInput(textField, false);
			ctrl = textField;
			break;
		}
		lbl.setMnemonicParsing(true);
		lbl.setLabelFor(ctrl);
		lbl.setTooltip(new BeautyToolTip(attrDesc));
		getDynamicAttrGrid().add(lbl, 0, currentRow);
		getDynamicAttrGrid().add(ctrl, 1, currentRow);
	}

	/**
	 * Builds a read-only one-line preview of the value plus a "..." button that opens a full
	 * editor dialog chosen by type. For any other type the button gets no action.
	 */
	private Node generateClobCtrl(final String type, final StringProperty valueProperty, final String attrLabel) {
		final HBox hBox = new HBox(5);
		final TextField clobTextField = new TextField();
		clobTextField.setEditable(false);
		// One-way binding: the preview only shows the value, and changes come from the dialog
		// writing into valueProperty.
		clobTextField.textProperty().bind(valueProperty);
		actionCTL.registerInput(clobTextField, false);
		final Button clobExtendButton = new Button("...");
		clobTextField.setMinHeight(0);
		// Keeps the preview no taller than the button so both sit on one line.
		clobTextField.maxHeightProperty().bind(clobExtendButton.heightProperty());
		// Clicking the preview behaves like pressing the button.
		clobTextField.setOnMouseClicked(event -> clobExtendButton.fire());
		// Given to the dialog builders; when invoked it fires the action's edit button.
		final Callback<Void, Void> editCallback = ignored -> {
			actionCTL.getEditButton().fire();
			return null;
		};

		switch (type) {
		case TYPE_CLOB:
			// Each dialog is read-only while the action is not editable and shares the edit
			// button's disabled state and the auth property. Only the SQL and plain-text variants
			// also receive the SQL formatter configuration.
			clobExtendButton.setOnAction(event -> openClobDialog(ClobDialogBuilder.toggleSqlPlainTextEditSaveCancelToolbar(attrLabel, valueProperty,
					actionCTL.editableProperty().not(), actionCTL.getEditButton().disableProperty(), actionCTL.authProperty(), editCallback,
					actionCTL.getSqlFormatterConfig())));
			break;
		case TYPE_SQL:
			clobExtendButton.setOnAction(event -> openClobDialog(ClobDialogBuilder.sqlEditSaveCancelToolbar(attrLabel, valueProperty,
					actionCTL.editableProperty().not(), actionCTL.getEditButton().disableProperty(), actionCTL.authProperty(), editCallback,
					actionCTL.getSqlFormatterConfig())));
			break;
		case TYPE_YAML:
			clobExtendButton.setOnAction(event -> openClobDialog(ClobDialogBuilder.yamlEditSaveCancelToolbar(attrLabel, valueProperty,
					actionCTL.editableProperty().not(), actionCTL.getEditButton().disableProperty(), actionCTL.authProperty(), editCallback)));
			break;
		default:
			// nothing to do
			break;
		}
		hBox.getChildren().add(clobTextField);
		hBox.getChildren().add(clobExtendButton);
		return hBox;
	}

	/**
	 * Remembers the dialog for cleanUp. With an owning editor tab it opens tab-scoped and
	 * non-blocking, tracked by that tab. Without one it blocks until closed.
	 */
	private void openClobDialog(final EditSaveCancelToolbarDialog dialog) {
		currentDialog = dialog;
		EditorTab<?> ownerTab = actionCTL.ownerEditorTab();
		if (ownerTab != null) {
			dialog.configureDialogModality(DialogModality.TAB_SCOPED, ownerTab);
			ownerTab.trackDialog(dialog);
			dialog.show();
		} else {
			dialog.showAndWait();
		}
	}

	public Map<AttributeDefinition, Attribute> getAttributeMap() {
		return attributeMap;
	}

	/**
	 * Cancels any open text dialog first, then pushes the action's documentation to the
	 * documentation area. The grid reference is cleared last, so getDynamicAttrGrid returns null
	 * afterwards.
	 */
	public void cleanUp() {
		if (currentDialog != null) {
			currentDialog.setResult(ButtonType.CANCEL);
			currentDialog.close();
			currentDialog = null;
		}
		if (actionCTL != null && actionCTL.getAction() != null) {
			actionDocController.updateActionDocArea(actionCTL.getAction().documentationProperty());
		}
		dynamicAttrGrid = null;
	}

	public void updateActionDocArea(final StringProperty stringProperty) {
		actionDocController.updateActionDocArea(stringProperty);
	}
}
