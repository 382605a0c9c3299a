/*
 * Spring prototype-scoped controller behind the dialog that edits one sheet object. init copies
 * the object's fields into the controls. Selecting a type rebuilds the attribute grid from that
 * ObjectType's per-field behaviours (hidden, plain text or selection), and save writes the shown
 * values back and persists the object and its layout through TransDbModel. The connection, schema
 * and name controls are chained by listeners: choosing a connection reloads its schemas, and
 * choosing a schema reloads the name suggestions from the external database objects. A refresh
 * button reloads external metadata on the thread pool while the dialog and sheet tab show as busy.
 * openObjectDialog and loadObjectAndOpenInEditMode both reload the object first; the latter also
 * locks the sheet and rolls it back when the object is gone.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.datasqill.entity.validate.ObjectDsType;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.gui.concurrent.ThreadPool;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.LoadingButtonAction;
import de.galvevel.workbench.gui.controls.combobox.FilterComboBox;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.controls.textfield.AutoCompletionTextField;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ExtDatabase;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ExtDatabaseSchema;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.ObjectDialogModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity.ExtDatabaseObject;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity.InterfaceType;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity.ObjectType;
import de.galvevel.workbench.gui.editor.tabs.sheet.toolbar.SheetToolbar;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller for the object dialog of a sheet.
 */
@Component
@Scope("prototype")
public class ObjectCTL extends BaseCTL {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(ObjectCTL.class.getName());

	/**
	 * Preferred width of the controls in the right column.
	 */
	private final static double RIGHT_COLUMN_WIDTH = 999999;

	/**
	 * State model.
	 */
	@Inject
	ObjectDialogModel objDialogModel;

	/**
	 * Loads, reloads and persists objects and layouts; used by save and by both open methods.
	 */
	@Inject
	TransDbModel transDbModel;

	/**
	 * Source of the edit-right binding in init, and passed on to each ObjectDialog.
	 */
	@Inject
	Authorization authorization;

	@Inject
	HotKeyManager hotKeyMngr;

	@Inject
	EditorCTL editorCTL;

	/**
	 * Handed to each ObjectDialog created in openObjectDialog.
	 */
	@Inject
	private EditInfoLoader editInfoLoader;

	/**
	 * The TransDB.
	 */
	private TransDbConnection transDb;

	/**
	 * The object for the dialog.
	 */
	private DsObject dsObject;

	/**
	 * Connections of the TransDB, fetched once in init and sorted in place by their sorting key
	 * when the connection combo box is built. The text-mode connection lookups search this list by
	 * name or by ID.
	 */
	private List<ExtDatabase> extDatabases;
	/**
	 * Label of the ID field of the object.
	 */
	@FXML // This is the value of the fx:id attribute.
	private Label idLabel;

	/**
	 * Text-box to display the internal ID of the object.
	 */
	@FXML // This is the value of the fx:id attribute.
	private TextField idTextField;

	/**
	 * Combobox with the object type to select.
	 */
	@FXML // This is the value of the fx:id attribute.
	private FilterComboBox<ObjectType> typeComboBox;

	/**
	 * GridPane for displaying the attributes of the object.
	 */
	@FXML // This is the value of the fx:id attribute.
	private GridPane attributeGridPane;

	/**
	 * The refresh button
	 */
	private Button refreshButton;

	/**
	 * True while a refresh runs; the refresh handler returns early when it is set, so clicks
	 * during a load don't start a second one. It is created in init, so the handler needs init to
	 * have run.
	 */
	private BooleanProperty refreshActionActive;
	/**
	 * Button beside the object name that shows the create-table script. It is built once and
	 * placed only when the name field uses suggestions.
	 */
	private Button createTableTemplateScriptButton;
	/**
	 * Text field for the interface type.
	 */
	private TextField interfaceTypeTextField;

	/**
	 * ComboBox for the interface type.
	 */
	private FilterComboBox<InterfaceType> interfaceTypeComboBox;

	/**
	 * ComboBox for connection.
	 */
	private FilterComboBox<ExtDatabase> extDatabaseComboBox;

	/**
	 * Text field for the connection.
	 */
	private TextField databaseIdTextField;

	/**
	 * Text field for the schema.
	 */
	private TextField schemaTextField;

	/**
	 * ComboBox for the schema.
	 */
	private FilterComboBox<ExtDatabaseSchema> schemaComboBox;

	/**
	 * Text field for the object name with suggestions.
	 */
	private AutoCompletionTextField tabNameTextField;
	/**
	 * Object name as it stood after init, so that cancel can put it back.
	 */
	private String cacheTabName;

	/**
	 * Created at construction, unlike the other text fields, so it already exists before init; a
	 * type change clears it.
	 */
	private TextField partitionTextField = new TextField();

	@Inject
	private ThreadPool threadPool;

	/**
	 * Dialog most recently opened by this controller. It is closed before a new one opens, marked
	 * busy by refresh, and raised again when the script dialog closes.
	 */
	private ObjectDialog currentObjectDialog;

	/**
	 * Toolbar of the sheet, set by openObjectDialog. When null, the script dialog opens with
	 * showAndWait and refresh skips the tab's busy state.
	 */
	private SheetToolbar sheetToolbar;

	/**
	 * Constructor.
	 */
	public ObjectCTL() {

		super();
		LOGGER.config("Constructor called");
		// Stays empty until init stores the object's name.
		cacheTabName="";
	}

	/**
	 * Initialize the controller for the dialog.
	 *
	 * @param dsObject Object for the dialog
	 */
	public void init(final DsObject dsObject) {

		LOGGER.config("init called");
		this.dsObject = dsObject;

		// A null or empty name becomes "-" before it is cached, so both the cache and the name
		// field start from a non-empty value.
		if (null == this.dsObject.getTabName() || this.dsObject.getTabName().isEmpty()) {
			this.dsObject.setTabName("-");
		}
		cacheTabName= this.dsObject.tabNameProperty().get();
		this.transDb = this.dsObject.getDbConnection();

		// Made fresh on each init, so the refresh guard starts cleared for each object.
		refreshActionActive = new SimpleBooleanProperty(false);

		// Editing is allowed only while the TransDB marks this object's sheet as being edited and
		// the user holds the sheet-content edit right. The bindings keep both conditions live.
		this.editableProperty().bind(transDb.editThisSheetProperty(dsObject.getSheet()));
		this.authProperty()
			.bind(authorization.isAuthorizedProperty(transDb,
				Right.EDITOR_TRANSFORMATIONS_SHEET_CONTENT_EDIT));

		// Connects the base dialog's OK/save and cancel/close actions to this controller.
		setOnSaveOrOK(this::save);
		setOnCancelOrClose(this::cancel);

		// Order matters here. The buttons and combo boxes must exist before setObjectValuesIntoGui
		// selects the type, because the type listener places them in the grid. extDatabases must
		// be loaded before the connection combo box is built from it. The plain text fields are
		// also created before that call, since addObjectName writes to tabNameTextField.
		try {
			initCreateTableTemplateScriptButton();
			initRefreshButton();
			initTypeComboBox();
			initInterfaceTypeComboBox();
			initSchemaComboBox();
			this.extDatabases = objDialogModel.getExtDatabases(transDb);
			initExternalDatabaseComboBox();

			interfaceTypeTextField = new TextField();
			databaseIdTextField = new TextField();
			schemaTextField = new TextField();
			tabNameTextField = new AutoCompletionTextField();

			setObjectValuesIntoGui();

		} catch (final Exception e) {
			// A failure while loading is logged and shown, and setup still goes on to
			// registerInputs, so the dialog may open only partly filled.
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load object data", e);
		}

		// Runs after the values are set, because it reads the selected type to decide which fields
		// are required.
		registerInputs();

		// Associate the label with the field
		idLabel.setLabelFor(idTextField);

		// Make the ok button read-only
		setDirty(false);
	}

	/**
	 * Asks the model for the objects in the given connection and schema, and keeps only their
	 * names, in the model's order, as name suggestions.
	 */
	private List<String> getExtDatabaseObjectsByExtDbAndSchema(ExtDatabase extDatabase, ExtDatabaseSchema newSchemaValue)
			throws Exception {
		return objDialogModel.getExtDatabaseObjectsByExtDbAndSchema(transDb,
				extDatabase,
				newSchemaValue).stream().map(ExtDatabaseObject::getName).collect(Collectors.toList());
	}

	/**
	 * Writes each attribute into dsObject from whichever control the selected type shows, or a
	 * fixed empty value for hidden ones, then persists the object and after it the layout. The
	 * interface type is written first and the name last. Any exception, such as no selected type
	 * or an unmatched connection name, stops the remaining steps and is logged and shown.
	 */
	private void save() {
		try {
			final ObjectType objectType = typeComboBox.getSelectionModel().getSelectedItem();

			dsObject.setObjectTypeId(objectType.getMappedPK().getId());
			updateInterfaceType(objectType);
			updateDatabaseId(objectType);
			updateTabOwner(objectType);
			updatePartitionName(objectType);
			updateTabName(objectType);

			transDbModel.saveObject(transDb, dsObject);

			// Save the layout of the object
			transDbModel.saveLayout(transDb, dsObject.getLayout());
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save object", e);
		}
	}

	/**
	 * A hidden name is stored as an empty string; otherwise the field's text is stored as typed.
	 */
	private void updateTabName(ObjectType objectType) {
		if (fieldIsNotHidden(objectType.getBehaviourTabName())) {
			dsObject.setTabName(tabNameTextField.getText());
		} else {
			dsObject.setTabName("");
		}
	}

	/**
	 * A hidden partition is stored as an empty name; otherwise the text field's value is stored as
	 * typed.
	 */
	private void updatePartitionName(ObjectType objectType) {
		if (fieldIsNotHidden(objectType.getBehaviourPartitionName())) {
			dsObject.setParititionName(partitionTextField.getText());
		} else {
			dsObject.setParititionName("");
		}
	}

	/**
	 * In text mode the owner comes from the schema text field, and in selection mode from the
	 * selected schema. With no selection, the stream takes the first schema in the list; because
	 * findFirst short-circuits, peek runs only on that element, so it also becomes the combo box
	 * selection. An empty list gives an empty owner.
	 */
	private void updateTabOwner(ObjectType objectType) {
		if (fieldIsNotHidden(objectType.getBehaviourTabOwner())) {
			if (objectType.getBehaviourTabOwner().equals(ObjectType.BEHAVIOUR_TEXT)) {
				dsObject.setTabOwner(schemaTextField.getText());
			} else {
				final ExtDatabaseSchema selectedItem = schemaComboBox.getSelectionModel().getSelectedItem();
				if (selectedItem != null) {
					dsObject.setTabOwner(selectedItem.getSchema());
				} else {
					String schemaName = schemaComboBox.getItems()
							.stream()
							.peek(s -> schemaComboBox.getSelectionModel().select(s))
							.map(ExtDatabaseSchema::getSchema)
							.findFirst()
							.orElse("");
					dsObject.setTabOwner(schemaName);
				}
			}
		} else {
			dsObject.setTabOwner("");
		}
	}

	/**
	 * In text mode the typed value must equal a connection name exactly, and that connection's ID
	 * is stored. No match makes Optional.get throw NoSuchElementException, which save reports. In
	 * selection mode the ID comes from the selected connection. A hidden connection is stored as
	 * 0.
	 */
	private void updateDatabaseId(ObjectType objectType) {
		if (fieldIsNotHidden(objectType.getBehaviourDatabaseId())) {
			if (objectType.getBehaviourDatabaseId().equals(ObjectType.BEHAVIOUR_TEXT)) {
				final Long dataBaseId = extDatabases.stream()
						.filter(extDb -> extDb.getName().equals(databaseIdTextField.getText()))
						.findFirst()
						.map(extDb -> ((MappedLongPrimaryKey) extDb.getMappedPK()).getId())
						.get();
				dsObject.setDataBaseId(dataBaseId);
			} else {
				dsObject.setDataBaseId(extDatabaseComboBox.getSelectionModel()
						.getSelectedItem()
						.getMappedPK()
						.getId());
			}
		} else {
			dsObject.setDataBaseId(0L);
		}
	}

	/**
	 * Text mode turns the text into a value through InterfaceType.valueOf; selection mode stores
	 * the selected item. A hidden field falls back to the Y default.
	 */
	private void updateInterfaceType(ObjectType objectType) {
		if (fieldIsNotHidden(objectType.getBehaviourInterfaceType())) {
			if (objectType.getBehaviourInterfaceType().equals(ObjectType.BEHAVIOUR_TEXT)) {
				dsObject.setInterfaceType(InterfaceType.valueOf(interfaceTypeTextField.getText()));
			} else {
				dsObject.setInterfaceType(interfaceTypeComboBox.getSelectionModel().getSelectedItem());
			}
		} else {
			dsObject.setInterfaceType(InterfaceType.DEFAULT_INTERFACE_TYPE_Y);
		}
	}

	/**
	 * Only the name is rolled back, to the value cached in init. The other controls are written to
	 * dsObject only by save.
	 */
	private void cancel() {
		try {
			dsObject.tabNameProperty().set(cacheTabName);
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Cancel object dialog", e);
		}
	}

	/**
	 * Fills the type list and adds the listener that drives the grid. Each selection rebuilds the
	 * rows for the new type and resizes the window to fit them. When switching from an earlier
	 * type, but not on the first selection during init, the interface type, connection and schema
	 * return to defaults and the partition and name are cleared, so values from the old type don't
	 * carry over. The name suggestions are then reloaded.
	 */
	private void initTypeComboBox() throws Exception {

		typeComboBox.setItems(FXCollections.observableArrayList(objDialogModel.getObjectTypes(transDb)));

		typeComboBox.getSelectionModel()
			.selectedItemProperty()
			.addListener((ChangeListener<ObjectType>) (observable, oldValue, newObjectType) -> {
				addObjectAttributesToGrid(newObjectType);
				// The scene is null until the dialog is shown, as during init.
				if (null != typeComboBox.getScene()) {
					typeComboBox.getScene().getWindow().sizeToScene();
				}
				if (oldValue != null) {
					// TODO weitere Felder resetten?
					interfaceTypeComboBox.getSelectionModel().selectFirst();
					extDatabaseComboBox.getSelectionModel().selectFirst();
					repairSelectedItemInSchemaList();
					partitionTextField.clear();
					tabNameTextField.setText("");
					tabNameTextField.clearSuggestions();
				}
				initValueObjectName();
			});
	}

	/**
	 * Built once. The selection starts at the item whose type equals the Y default's type,
	 * ignoring case; get throws if the model's list has no such item.
	 */
	private void initInterfaceTypeComboBox() {
		if (interfaceTypeComboBox == null) {
			interfaceTypeComboBox = new FilterComboBox<>();
			interfaceTypeComboBox.setItems(FXCollections.observableArrayList(objDialogModel.getInterfaceTypes()));
			InterfaceType defaultType = interfaceTypeComboBox.getItems()
					.stream()
					.filter(i -> i.getType().equalsIgnoreCase(InterfaceType.DEFAULT_INTERFACE_TYPE_Y.getType()))
					.findFirst()
					.get();
			interfaceTypeComboBox.getSelectionModel().select(defaultType);
		}
	}

	/**
	 * The schema list starts empty and is filled by the connection listener or by
	 * initValueDatabaseId. A change to a different schema reloads the name suggestions.
	 */
	private void initSchemaComboBox() {
		schemaComboBox = new FilterComboBox<>();

		schemaComboBox.getSelectionModel()
			.selectedItemProperty()
			.addListener((ChangeListener<ExtDatabaseSchema>) (observable, oldSchemaValue, newSchemaValue) -> {
				if (!Objects.equals(oldSchemaValue, newSchemaValue)) {
					initValueObjectName();
				}
			});
	}

	/**
	 * Keeps a selected schema whose name isn't blank. Otherwise it selects the first item in the
	 * list; an empty list leaves no selection.
	 */
	private void repairSelectedItemInSchemaList() {
		ExtDatabaseSchema schema = schemaComboBox.getSelectionModel().getSelectedItem();

		if(schema != null && !schema.getSchema().isBlank()){
			schemaComboBox.getSelectionModel().select(schema);
		} else {
			schemaComboBox.getSelectionModel().selectFirst();
		}
	}

	/**
	 * Built once from extDatabases, ordered by their sorting key. On a change to a different
	 * connection, the schemas are reloaded, sorted by name, and a selection is restored. The name
	 * suggestions reload on every change event. A load error is logged with the new connection's
	 * ID.
	 */
	private void initExternalDatabaseComboBox() {

		if (extDatabaseComboBox == null) {
			extDatabases.sort(Comparator.comparing(ExtDatabase::getSorting));
			extDatabaseComboBox = new FilterComboBox<>(FXCollections.observableArrayList(extDatabases));
			extDatabaseComboBox.setPrefWidth(RIGHT_COLUMN_WIDTH);
			extDatabaseComboBox.getSelectionModel()
				.selectedItemProperty()
				.addListener((ChangeListener<ExtDatabase>) (observable, oldValue, newValue) -> {
					try {

						if (!Objects.equals(oldValue, newValue)) {
							final List<ExtDatabaseSchema> extDatabaseSchemasByExtDb = objDialogModel.getExtDatabaseSchemasByExtDb(
									transDb, newValue);
							schemaComboBox.setItems(
									FXCollections.observableArrayList(extDatabaseSchemasByExtDb));

							schemaComboBox.getItems().sort(Comparator.comparing(ExtDatabaseSchema::getSchema));

							repairSelectedItemInSchemaList();
						}
						initValueObjectName();

					} catch (Exception e) {
						LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load schemas", "#" + newValue.getMappedPK().getId(), e);
					}
				});
		}
	}

	/**
	 * Rebuilds the grid from scratch, with rows in a fixed order: interface type, connection,
	 * owner, name, partition. Each add method returns the next free row, so hidden fields leave no
	 * gap. Example: if the interface type is hidden and the rest are shown, the connection lands
	 * in row 0, the owner in 1, the name in 2 and the partition in 3.
	 */
	private void addObjectAttributesToGrid(final ObjectType objectType) {

		attributeGridPane.getChildren().clear();
		int row = 0;
		// Only an object whose type ID equals the TABLE type ID counts here. This decides both the
		// interface type row and the refresh button.
		boolean isTableOrView = ObjectDsType.TABLE.getTypeId() == objectType.getMappedPK().getId();
		row = addInterfaceType(objectType, row, isTableOrView);

		row = addDatabaseConnection(objectType, row, isTableOrView);

		row = addTabOwner(objectType, row);

		row = addObjectName(objectType, row);

		addPartitionName(objectType, row);
	}

	/**
	 * Last row, so unlike the other add methods it returns nothing.
	 */
	private void addPartitionName(ObjectType objectType, int row) {
		final String labelPartitionName = objectType.getLabelPartitionName();
		String behaviourPartitionName = objectType.getBehaviourPartitionName();
		if (fieldIsNotHidden(behaviourPartitionName)) {
			final Label partitionLabel = new Label(labelPartitionName);
			partitionLabel.setTooltip(new BeautyToolTip(labelPartitionName));
			GridPane.setValignment(partitionLabel, VPos.CENTER);
			if (partitionTextField == null) {
				partitionTextField = new TextField();
				partitionTextField.setPrefWidth(RIGHT_COLUMN_WIDTH);
			}
			GridPane.setValignment(partitionTextField, VPos.CENTER);
			partitionLabel.setLabelFor(partitionTextField);

			attributeGridPane.addRow(row, partitionLabel, partitionTextField);
		}
	}

	/**
	 * Each rebuild refills the name field from dsObject's current name. Text mode shows the plain
	 * field with suggestions off. Selection mode turns suggestions on and puts the create-script
	 * button beside the field.
	 */
	private int addObjectName(ObjectType objectType, int row) {
		final String behaviourTabName = objectType.getBehaviourTabName();
		if (fieldIsNotHidden(behaviourTabName)) {
			final String labelTabName = objectType.getLabelTabName();
			final Label tableLabel = new Label(labelTabName);
			tableLabel.setTooltip(new BeautyToolTip(labelTabName));
			GridPane.setValignment(tableLabel, VPos.CENTER);
			tabNameTextField.setText(dsObject.getTabName());
			GridPane.setValignment(tabNameTextField, VPos.CENTER);
			tabNameTextField.setPrefWidth(RIGHT_COLUMN_WIDTH);
			tableLabel.setLabelFor(tabNameTextField);

			if (behaviourTabName.equals(ObjectType.BEHAVIOUR_TEXT)) {
				tabNameTextField.disableSuggestions();
         		attributeGridPane.addRow(row++, tableLabel, tabNameTextField);
			} else {
				tabNameTextField.enableSuggestions();
				attributeGridPane.addRow(row++, tableLabel, rowBox(tabNameTextField, createTableTemplateScriptButton));
			}
		}
		return row;
	}

	/**
	 * Picks the free-text field or the combo box for the owner according to its behaviour. The
	 * same control instances are reused across rebuilds; clearing the grid's children first
	 * detaches them from the old grid.
	 */
	private int addTabOwner(ObjectType objectType, int row) {
		final String behaviourTabOwner = objectType.getBehaviourTabOwner();
		if (fieldIsNotHidden(behaviourTabOwner)) {
			final String labelTabOwner = objectType.getLabelTabOwner();
			final Label schemaLabel = new Label(labelTabOwner);
			schemaLabel.setTooltip(new BeautyToolTip(labelTabOwner));
			GridPane.setValignment(schemaLabel, VPos.CENTER);

			if (behaviourTabOwner.equals(ObjectType.BEHAVIOUR_TEXT)) {
				schemaLabel.setLabelFor(schemaTextField);
				GridPane.setValignment(schemaTextField, VPos.CENTER);
				schemaTextField.setPrefWidth(RIGHT_COLUMN_WIDTH);
				attributeGridPane.addRow(row++, schemaLabel, schemaTextField);
			} else {
				schemaLabel.setLabelFor(schemaComboBox);
				GridPane.setValignment(schemaComboBox, VPos.CENTER);
				schemaComboBox.setPrefWidth(RIGHT_COLUMN_WIDTH);
				attributeGridPane.addRow(row++, schemaLabel, schemaComboBox);
			}
		}
		return row;
	}

	/**
	 * The refresh button sits next to the connection control only for table objects. Both are
	 * wrapped in a new HBox on every rebuild, spaced 5 apart.
	 */
	private int addDatabaseConnection(ObjectType objectType, int row, boolean isTableOrView) {
		final String behaviourDatabaseId = objectType.getBehaviourDatabaseId();

		if (fieldIsNotHidden(behaviourDatabaseId)) {
			final String labelDatabaseId = objectType.getLabelDatabaseId();
			final Label connectionLabel = new Label(labelDatabaseId);
			connectionLabel.setTooltip(new BeautyToolTip(labelDatabaseId));
			GridPane.setValignment(connectionLabel, VPos.CENTER);
			final HBox box;
			if (behaviourDatabaseId.equals(ObjectType.BEHAVIOUR_TEXT)) {
				connectionLabel.setLabelFor(databaseIdTextField);
				GridPane.setValignment(databaseIdTextField, VPos.CENTER);
				box = isTableOrView
						? new HBox(databaseIdTextField, refreshButton)
						: new HBox(databaseIdTextField);
				} else {
				connectionLabel.setLabelFor(extDatabaseComboBox);
				GridPane.setValignment(extDatabaseComboBox, VPos.CENTER);
				box = isTableOrView
						? new HBox(extDatabaseComboBox, refreshButton)
						: new HBox(extDatabaseComboBox);
			}
			box.setSpacing(5);
			attributeGridPane.addRow(
					row++,
					connectionLabel,
					box);
		}
		return row;
	}

	/**
	 * The interface type row appears only for table objects whose type doesn't hide it; otherwise
	 * row comes back unchanged.
	 */
	private int addInterfaceType(ObjectType objectType, int row, boolean isTableOrView) {
		if (isTableOrView) {
			final String labelInterfaceType = objectType.getLabelInterfaceType();
			final String behaviourInterfaceType = objectType.getBehaviourInterfaceType();
			if (fieldIsNotHidden(behaviourInterfaceType)) {
				final Label interfaceTypeLabel = new Label(labelInterfaceType);
				interfaceTypeLabel.setTooltip(new BeautyToolTip(labelInterfaceType));
				GridPane.setValignment(interfaceTypeLabel, VPos.CENTER);
				if (behaviourInterfaceType.equals(ObjectType.BEHAVIOUR_TEXT)) {
					interfaceTypeLabel.setLabelFor(interfaceTypeTextField);
					GridPane.setValignment(interfaceTypeTextField, VPos.CENTER);
					attributeGridPane.addRow(row++, interfaceTypeLabel, interfaceTypeTextField);
				} else {
					interfaceTypeLabel.setLabelFor(interfaceTypeComboBox);
					GridPane.setValignment(interfaceTypeComboBox, VPos.CENTER);
					attributeGridPane.addRow(row++, interfaceTypeLabel, interfaceTypeComboBox);
				}
			}
		}
		return row;
	}

	/**
	 * A behaviour is hidden only when it equals BEHAVIOUR_HIDE; every other value counts as shown.
	 * A null behaviour throws NullPointerException.
	 */
	private boolean fieldIsNotHidden(String fieldBehaviour) {
		return !fieldBehaviour.equals(ObjectType.BEHAVIOUR_HIDE);
	}

	/**
	 * Load the data of the object into the fields of the dialog.
	 * 
	 * @throws Exception 
	 */
	private void setObjectValuesIntoGui() throws Exception {

		// The type is selected before the value setters run, so the grid is built first. Its
		// listener sees no previous value at this point, so the reset is skipped. The connection
		// is set before the owner, because the owner lookup searches the schema list that the
		// connection step loads.
		ObjectType objectType = retrieveObjectType();

		initValueId(dsObject.getMappedPK().getId());
		initValueType(objectType);

		initValueInterfaceType(objectType);

		initValueDatabaseId(objectType);

		initValueTabOwner(objectType);

		initValuePartitionName(objectType);

		initValueObjectName();
	}

	/**
	 * Finds the type whose ID equals the object's type ID. With no match, it falls back to the
	 * combo box's current selection.
	 */
	private ObjectType retrieveObjectType() {
		return typeComboBox.getItems()
				.stream()
				.filter(ot -> ((MappedLongPrimaryKey)ot.getMappedPK()).getId() == dsObject.getObjectTypeId())
				.findFirst()
				.orElse(typeComboBox.getSelectionModel().getSelectedItem());
	}

	private void initValueId(Long id) {
		idTextField.setText(Long.toString(id));
	}

	private void initValueType(final ObjectType objectType) {
		typeComboBox.getSelectionModel().select(objectType);
	}

	/**
	 * Reloads the name suggestions for the selected connection and schema. With no schema
	 * selected, the suggestions stay as they were. A lookup error is shown, and the suggestions
	 * are then reset to an empty list.
	 */
	private void initValueObjectName() {
		ExtDatabaseSchema extDatabaseSchema = schemaComboBox.getSelectionModel().getSelectedItem();
		if(extDatabaseSchema != null){
			List<String> tableNames = Collections.emptyList();
			try {
				final ExtDatabase extDatabase = extDatabaseComboBox.getSelectionModel().getSelectedItem();
				tableNames = getExtDatabaseObjectsByExtDbAndSchema(extDatabase,
						extDatabaseSchema);
			} catch (Exception e) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load tables", "#" + extDatabaseSchema.getMappedPK().getId(), e);
			}
			tabNameTextField.resetSuggestions(FXCollections.observableArrayList(tableNames));
		}
	}

	/**
	 * Matches the stored interface type by its type string, falling back to the current selection,
	 * which init set to the Y default. Text mode shows the match's description. Selection mode
	 * selects the match, or the Y default when nothing is found.
	 */
	private void initValueInterfaceType(ObjectType objectType) {
		if (fieldIsNotHidden(objectType.getBehaviourInterfaceType())) {
			InterfaceType interfaceType = interfaceTypeComboBox.getItems()
					.stream()
					.filter(it -> it.getType().equals(dsObject.getInterfaceType()))
					.findFirst()
					.orElse(interfaceTypeComboBox.getSelectionModel().getSelectedItem());
			if (objectType.getBehaviourInterfaceType().equals(ObjectType.BEHAVIOUR_TEXT)) {
				interfaceTypeTextField.setText(interfaceType.getDescription());
			} else {
				if (interfaceType == null) {
					interfaceType = InterfaceType.DEFAULT_INTERFACE_TYPE_Y;
				}
				interfaceTypeComboBox.getSelectionModel().select(interfaceType);
			}
		}
	}

	private void initValuePartitionName(ObjectType objectType) {
		if (fieldIsNotHidden(objectType.getBehaviourPartitionName())) {
			partitionTextField.setText(dsObject.getParititionName());
		}
	}

	/**
	 * Text mode copies the owner as stored. Selection mode picks the schema with exactly that
	 * name, or falls back through repairSelectedItemInSchemaList.
	 */
	private void initValueTabOwner(ObjectType objectType) {
		if (fieldIsNotHidden(objectType.getBehaviourTabOwner())) {
			if (objectType.getBehaviourTabOwner().equals(ObjectType.BEHAVIOUR_TEXT)) {
				schemaTextField.setText(dsObject.getTabOwner());
			} else {
				final Optional<ExtDatabaseSchema> first = schemaComboBox.getItems()
						.stream()
						.filter(schema -> schema.getSchema().equals(dsObject.getTabOwner()))
						.findFirst();
				if (first.isPresent()) {
					schemaComboBox.getSelectionModel().select(first.get());
				} else {
					repairSelectedItemInSchemaList();
				}
			}
		}
	}

	/**
	 * Text mode shows the name of the connection with the stored ID; get throws if no connection
	 * has that ID. Selection mode selects the matching connection, or the first one when none
	 * matches. The schema list is reloaded here for that connection, so it matches even when the
	 * connection listener skipped an unchanged selection. The earlier schema selection is then
	 * restored where possible.
	 */
	private void initValueDatabaseId(ObjectType objectType) throws Exception {
		if (fieldIsNotHidden(objectType.getBehaviourDatabaseId())) {
			if (objectType.getBehaviourDatabaseId().equals(ObjectType.BEHAVIOUR_TEXT)) {
				databaseIdTextField.setText(extDatabases.stream()
						.filter(extDb -> extDb.getMappedPK().getId() == dsObject.getDataBaseId())
						.findFirst()
						.get()
						.getName());
			} else {
				boolean connectionFound = false;
				ExtDatabase selectedExtDb = null;
				// TODO obtain database connection by id
				for (ExtDatabase db : extDatabaseComboBox.getItems()) {
					if (db.getMappedPK().getId() == dsObject.getDataBaseId()) {
						extDatabaseComboBox.getSelectionModel().select(db);
						selectedExtDb = db;
						connectionFound = true;
						break;
					}
				}
				if (!connectionFound) {
					// select(0) on an empty list leaves no selection, which the following check
					// turns into an error that points to the connection settings.
					extDatabaseComboBox.getSelectionModel().select(0);
					selectedExtDb = extDatabaseComboBox.getSelectionModel().getSelectedItem();
				}
				if (selectedExtDb == null) {
					throw new Exception(
							"No such database with id " + dsObject.getDataBaseId() + "\nCorrect the connection settings under LeftTree/Settings/Connections!");
				}
				final ExtDatabaseSchema selectedItem = schemaComboBox.getSelectionModel().getSelectedItem();
				schemaComboBox.setItems(
						FXCollections.observableArrayList(objDialogModel.getExtDatabaseSchemasByExtDb(
								transDb,
								selectedExtDb)));

				if (selectedItem != null) {
					schemaComboBox.getSelectionModel().select(selectedItem);
				} else {
					repairSelectedItemInSchemaList();
				}
			}
		}
	}

	/**
	 * Registers the controls the base class validates. The type is always required. The interface
	 * type, connection and name are required only when the current type shows them, using
	 * whichever control that mode uses. The schema and partition controls are registered with
	 * false instead of a message. This runs once in init, so the rules follow the type selected at
	 * that point.
	 */
	private void registerInputs() {

		registerInput(typeComboBox, "Type is required");
		final ObjectType objectType = typeComboBox.getSelectionModel().getSelectedItem();
		if (fieldIsNotHidden(objectType.getBehaviourInterfaceType())) {
			if (objectType.getBehaviourInterfaceType().equals(ObjectType.BEHAVIOUR_TEXT)) {
				registerInput(interfaceTypeTextField, "Interface Type is required");
			} else {
				registerInput(interfaceTypeComboBox, "Interface Type is required");
			}
		}

		if (fieldIsNotHidden(objectType.getBehaviourDatabaseId())) {
			if (objectType.getBehaviourDatabaseId().equals(ObjectType.BEHAVIOUR_TEXT)) {
				registerInput(databaseIdTextField, "Connection is required");
			} else {
				registerInput(extDatabaseComboBox, "Connection is required");
			}
		}
		registerInput(schemaComboBox, false);
		registerInput(schemaTextField, false);
		if (fieldIsNotHidden(objectType.getBehaviourTabName())) {
			registerInput(tabNameTextField, "Name is required");
		}
		registerInput(partitionTextField, false);

	}

	/**
	 * Built once. Each click asks the model for the script using the current connection, schema
	 * and name, then shows either the script or the error.
	 */
	private void initCreateTableTemplateScriptButton() {
		if (createTableTemplateScriptButton == null) {
			createTableTemplateScriptButton = new Button("", IconService.getIconAsImageView(IconSize.PIX16, Icon.CREATE_SCRIPT));
			createTableTemplateScriptButton.setTooltip(new BeautyToolTip("Show Table Create Script"));
			createTableTemplateScriptButton.setOnAction(e -> {
				try {
					String tableTemplateScript = createTableTemplateScript();
					showCreateTableScriptDialog(tableTemplateScript);

				} catch (Exception ex) {
					LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Create table script", ex);
				}
			});
		}
	}

	/**
	 * With a sheet toolbar, the script opens non-modal, owned by the tab's window, tracked by the
	 * tab and brought to the front once shown. When it closes, the object dialog's window is
	 * raised and refocused if it is still showing. Without a toolbar, the call blocks until the
	 * script dialog closes.
	 */
	private void showCreateTableScriptDialog(String tableTemplateScript) {
		final var dialog = DialogDefault.createReadOnlyCodeDialog("Create table script", tableTemplateScript, "sql");

		if (sheetToolbar != null) {
			dialog.initModality(Modality.NONE);
			dialog.initOwner(ToolBarDialog.ownerWindowForTab(sheetToolbar.getSheetTab()));
			sheetToolbar.getSheetTab().trackDialog(dialog);
			dialog.setOnHidden(ev -> {
				final Window objectWindow = currentObjectDialog != null ? currentObjectDialog.getWindow() : null;
				if (objectWindow instanceof Stage stage && stage.isShowing()) {
					stage.toFront();
					stage.requestFocus();
				}
			});
			dialog.show();
			Window scriptWindow = dialog.getDialogPane().getScene() != null ? dialog.getDialogPane().getScene().getWindow() : null;
			if (scriptWindow instanceof Stage stage) {
				stage.toFront();
			}
		} else {
			dialog.showAndWait();
		}
	}

	/**
	 * A missing schema or name becomes an empty string. A connection must be selected, because its
	 * ID is read without a null check.
	 */
	private String createTableTemplateScript() throws Exception {
		String schema = "";
		String table = "";
		if (schemaComboBox.getSelectionModel().getSelectedItem() != null) {
			schema = schemaComboBox.getSelectionModel().getSelectedItem().getSchema();
		}
		final String value = tabNameTextField.getText();
		if (value != null) {
			table = value;
		}
		final ExtDatabase extDatabase = extDatabaseComboBox.getSelectionModel().getSelectedItem();
		String script = objDialogModel.callExportTableTemplateScript(
				transDb,
				extDatabase.getId(),
				schema,
				table);
		return script;
	}

	/**
	 * Initalize the refresh button.
	 */
	public void initRefreshButton() {
		// Created only once; resetRefreshButton sets its icon.
		if (null == refreshButton) {

			refreshButton = new Button("");
			refreshButton.setOnAction(getRefreshButtonAction());
			refreshButton.setTooltip(new BeautyToolTip(HotKey.REFRESH_OBJECTS.getLabel()));
			resetRefreshButton();
		}
	}

	/**
	 * Getter for refreshButton.
	 *
	 * @return the refresh button
	 */
	public Button getRefreshButton() {
		return refreshButton;
	}

	/**
	 * Setup the refresh Button.
	 */
	private void resetRefreshButton() {
		refreshButton.setGraphic(IconService.getIconAsImageView(IconSize.PIX16, Icon.LOAD));
	}

	/**
	 * Wait until the data is loaded from the DB and update the view with it.
	 */
	private LoadingButtonAction getRefreshButtonAction() {
		// On the UI thread, the handler ignores clicks while a refresh is active. Otherwise it
		// marks the object dialog and the sheet tab busy, and records the tab's busy epoch and the
		// selected connection, before the base action runs onCall in the background. Whether the
		// load succeeds, fails or is cancelled, the busy state is cleared later on the UI thread.
		return new LoadingButtonAction(threadPool) {

			// Epoch read right after setBusy and handed back to clearBusy when the refresh ends.
			private int busyEpoch;

			// Connection captured on the UI thread, so the background call doesn't read the combo
			// box.
			private ExtDatabase refreshExtDb;

			@Override
			public void handle(ActionEvent e) {
				if (refreshActionActive.getValue()) {
					return;
				}
				refreshActionActive.set(true);
				if (currentObjectDialog != null) {
					currentObjectDialog.setDialogBusy(true);
				}
				if (sheetToolbar != null && sheetToolbar.getSheetTab() != null) {
					sheetToolbar.getSheetTab().setBusy(true, "Refreshing objects...");
					busyEpoch = sheetToolbar.getSheetTab().getBusyEpoch();
				}
				refreshExtDb = extDatabaseComboBox.getSelectionModel().getSelectedItem();
				super.handle(e);
			}

			@Override
			public void onCall() throws Exception {
				refreshData();
			}

			private void refreshData() throws Exception {
				final ExtDatabase extDb = refreshExtDb;
				objDialogModel.refreshData(transDb, extDb);
				// onCall runs on the pool, so the suggestion reload, which touches controls, is
				// posted to the JavaFX thread.
				Platform.runLater(ObjectCTL.this::initValueObjectName);
			}

			// Releases the refresh guard and both busy indicators. Every completion path calls it,
			// so a failed load doesn't leave the button blocked.
			private void clearRefreshUi() {
				refreshActionActive.set(false);
				if (currentObjectDialog != null) {
					currentObjectDialog.setDialogBusy(false);
				}
				if (sheetToolbar != null && sheetToolbar.getSheetTab() != null) {
					sheetToolbar.getSheetTab().clearBusy(busyEpoch);
				}
			}

			@Override
			public void onSucceeded() {
				super.onSucceeded();
				Platform.runLater(this::clearRefreshUi);
			}

			@Override
			public void onFailed() {
				super.onFailed();
				Platform.runLater(this::clearRefreshUi);
			}

			@Override
			public void onCancelled() {
				super.onCancelled();
				Platform.runLater(this::clearRefreshUi);
			}
		};
	}

	/**
	 * The first node grows to fill the row, and the other nodes keep their own size. At least one
	 * node must be passed, since nodes[0] is read.
	 */
	private HBox rowBox(final Region... nodes) {
		nodes[0].setMaxWidth(Double.MAX_VALUE);
		final HBox box = new HBox(5);
		HBox.setHgrow(nodes[0], Priority.ALWAYS);
		box.setAlignment(Pos.BASELINE_LEFT);
		box.setPrefWidth(RIGHT_COLUMN_WIDTH);
		box.getChildren().addAll(nodes);
		return box;
	}

	/**
	 * Reloads the object, locks the sheet, then checks that the sheet still lists an object with
	 * the same ID. If not, the IllegalStateException path clears the tab's busy state and rolls
	 * the sheet back. For any other error, the rollback happens only once the lock was taken. The
	 * dialog itself is not opened here.
	 */
	public void loadObjectAndOpenInEditMode(
            final DsObject dsObject,
            SheetToolbar sheetToolbar
	) {
		// Set only after onLockAction returns, so the general error path rolls back only after a
		// successful lock.
		boolean locked = false;
		try {
			LOGGER.config("Callback: Load object dialog in edit mode.");
			transDbModel.reloadObject(dsObject);

			// Callback that checks whether the sheet still contains the object.
			Callback<Void, Void> callbackForEdit = a -> {
				final Sheet sheetOfObject = dsObject.getSheet();
				Optional<DsObject> reloadedObjectOpt = sheetOfObject.getObjects()
                    .stream()
                    .filter(obj -> obj.getMappedPK().getId() == dsObject.getMappedPK().getId())
                    .findFirst();
				if (reloadedObjectOpt.isEmpty()) {
					LOGGER.severe(String.format("DUMP of model in callback: %d, %s, %s\n",
							dsObject.getMappedPK().getId(),
							dsObject.getTabName(),
							dsObject));
					throw new IllegalStateException(String.format("sheet contains no object: %s, old object: %s", sheetOfObject, dsObject));
				}
                return null;
			};

			// Lock the sheet.
			LOGGER.config("Lock sheet for editing.");
			sheetToolbar.onLockAction();
			locked = true;

			// Verify that the object is still part of the sheet.
			callbackForEdit.call(null);
		}
		catch (IllegalStateException notFound) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open object for editing", dsObject.getTabName(), notFound);
			try {
				sheetToolbar.getSheetTab().setBusy(false);
				sheetToolbar.onRollbackAction();
			} catch (Exception e3) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Reload sheet", e3);
			}
		}
		catch (Exception e2) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open object for editing", dsObject.getTabName(), e2);
			if (locked) {
				try {
					sheetToolbar.getSheetTab().setBusy(false);
					sheetToolbar.onRollbackAction();
				} catch (Exception e3) {
					LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Reload sheet", e3);
				}
			}
		}

	}

	/**
	 * Closes any dialog this controller still shows, reloads the object, then builds the view and
	 * dialog. It registers the dialog with the sheet tab and highlights a non-empty search query
	 * before showing it. On failure, currentObjectDialog is reset to null, so refresh and the
	 * script dialog don't refer to a dialog that never opened.
	 */
	public void openObjectDialog(DsObject dsObject, SheetToolbar sheetToolbar, SearchQuery searchQuery) {
		if (currentObjectDialog != null && currentObjectDialog.isShowing()) {
			currentObjectDialog.close();
		}
		try {
			this.sheetToolbar = sheetToolbar;
			// Reload the object so the dialog shows the current data.
			transDbModel.reloadObject(dsObject);
			final ObjectView view = new ObjectView(dsObject, this);
			currentObjectDialog = new ObjectDialog(
                    dsObject,
                    view,
                    sheetToolbar,
                    editInfoLoader,
					hotKeyMngr,
                    authorization
			);
			sheetToolbar.getSheetTab().trackDialog(currentObjectDialog);
			if (searchQuery != null && !searchQuery.isEmpty()) {
				view.getPresenter().highlightInPane(currentObjectDialog.getDialogPane(), searchQuery);
			}
			currentObjectDialog.show();
		
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open object dialog", dsObject.getTabName(), e);
			currentObjectDialog = null;
		}
	}

	public void closeObjectDialog(final ObjectDialog objectDialog) {
		// The result is set to CANCEL before closing, so the close counts as a cancel.
		objectDialog.setResult(ButtonType.CANCEL);
		objectDialog.close();
	}

}
