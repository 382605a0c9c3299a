/*
 * Builds and drives the editor content of one batch tab. `init` receives the batch, its tab and an
 * editable expression, then loads the next run, elements, dependencies and notifications through
 * `TransDbModel`. It binds the header form controls to the batch's properties and wires three
 * tables, each with a row context menu, per-row delete buttons and an "Add..." placeholder link.
 * Enablement comes from `blockedAndThisSheet`: it is true only while the connection's edit lock is
 * held for this batch's id. `disableBinding` is its negation and is shared by every control
 * created after `initBinding`. The add actions open tab-scoped dialogs, either tree pickers or a
 * notification form.
 */
package de.galvevel.workbench.gui.editor.tabs.batch;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.gui.controls.NumberTextField;
import de.galvevel.workbench.gui.controls.combobox.FilterComboBox;
import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.controls.tablefilter.TableFilter;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.dependency.BatchDependency;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element.BatchElement;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element.BatchElementPK;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.nextrun.BatchNextRun;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.notification.BatchNotification;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.batch.notificationdialog.NotificationCTL;
import de.galvevel.workbench.gui.editor.tabs.batch.notificationdialog.NotificationView;
import de.galvevel.workbench.gui.editor.tabs.batch.toolbar.BatchToolbar;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.BatchDependenciesTreeHolder;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.BatchElementsTreeHolder;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.BatchTreeFXMLView;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.BatchTreeItem;
import de.galvevel.workbench.gui.editor.tabs.batch.tree.item.EntityToBatchElement;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller for Content of selected Batch Tab.
 */
@Component
@Scope("prototype")
public class BatchContentCTL extends BaseCTL
{
	private static final Logger LOGGER = Logger.getLogger(BatchContentCTL.class.getName());

	@FXML
	private VBox batchParent;
	@FXML
	private TextField batchId;
	@FXML
	private TextField batchName;
	@FXML
	private CheckBox schedulingEnabled;
	@FXML
	private Label labelOffset;
	@FXML
	private NumberTextField daysOffset;
	@FXML
	private TextField timeOffsetHHMM;
	@FXML
	private Label		lableFrequency;
	@FXML
	private FilterComboBox<String> frequency;
	@FXML
	private TableView<BatchElement> batchElementsTable;
	@FXML
	private TableColumn<BatchElement, String> colName;
	@FXML
	private TableColumn<BatchElement, Long> colPriority;
	@FXML
	private TableColumn<BatchElement, StringProperty> colStartMode;
	@FXML
	private TableColumn<BatchElement, Void> colAction;
	@FXML
	private TableColumn<BatchElement, String> colIcon;
	@FXML
	private TableView<BatchDependency> batchDependenciesTable;
	@FXML
	private TableColumn<BatchElement, String> colIconDependency;
	@FXML
	private TableColumn<BatchDependency, String> colBatchIdPrior;
	@FXML
	private TableColumn<BatchDependency, StringProperty> colIfScheduled;
	@FXML
	private TableColumn<BatchDependency, StringProperty> colIfRunning;
	@FXML
	private TableColumn<BatchDependency, StringProperty> colIfError;
	@FXML
	private TableColumn<BatchDependency, StringProperty> colIfMissing;
	@FXML
	private TableColumn<BatchDependency, Void> colActionDependency;
	@FXML
	private TableView<BatchNotification> batchNotificationsTable;
	@FXML
	private TableColumn<BatchNotification, String> colEvent;
	@FXML
	private TableColumn<BatchNotification, StringProperty> colMailingList;
	@FXML
	private TableColumn<BatchNotification, Void> colActionNotification;
	@FXML
	private StackPane batchDependenciesHeader;
	@FXML
	private StackPane batchNotificationsHeader;
	@FXML
	private StackPane batchElementsHeader;
	/**
	 * Batch being edited; `init` replaces its element, dependency and notification lists with
	 * freshly loaded observable lists that the tables then display.
	 */
	private Batch batch;
	private BatchTab batchTab;
	/**
	 * Supplied by the caller to `init`; it drives element-table editability, the tree pickers'
	 * editability and whether the add dialogs start in edit mode.
	 */
	private BooleanExpression editableBinding;
	private BatchToolbar toolbar;
	/**
	 * Created lazily by the first `addBatchElement` call and reused afterwards, so it is null
	 * until that dialog has been opened once; `deleteBatchElement` checks for that.
	 */
	private BatchElementsTreeHolder elementsTreeHolder;
	/**
	 * Same lazy rule as `elementsTreeHolder`, created by `addBatchDependency` and null-checked in
	 * `deleteBatchDependency`.
	 */
	private BatchDependenciesTreeHolder dependenciesTreeHolder;

	@Inject
	private TransDbModel transDbModel;

	@Inject
	private HotKeyManager hotKeyManager;

	@Inject
	private EditorTabs editorTabs;

	// false => enable controls
	private BooleanBinding disableBinding;
	/**
	 * True only when the connection reports a batch edit lock and the locked batch id equals this
	 * batch's id; assigned in `initBinding`.
	 */
	private BooleanBinding blockedAndThisSheet;
	/**
	 * Assigned at the end of `init`, so it is null during the earlier init steps;
	 * `restoreBatchElementsTableView` and `refreshBatchElementsView` guard against that.
	 */
	private TableFilter<BatchElement> tableFilter;

	/**
	 * Sets a placeholder `disableBinding` that always yields true, so anything bound before
	 * `initBinding` replaces the field stays disabled.
	 */
	public BatchContentCTL()
	{
		LOGGER.config("Constructor called");
		this.disableBinding = new BooleanBinding()
		{
			@Override
			protected boolean computeValue()
			{
				return Boolean.TRUE;
			}
		};
	}

	/**
	 * The call order matters: `initBinding` must run before the table and placeholder set-up,
	 * because those capture the current `disableBinding` object; bound any earlier, they would
	 * stay tied to the always-true placeholder. `initToolbar` must precede `registerHotKeys`,
	 * whose actions call the toolbar.
	 */
	public void init(final Batch batch, final BatchTab batchTab, BooleanExpression editableBinding)
	{
		this.batch = batch;
		this.batchTab = batchTab;
		this.editableBinding = editableBinding;
		LOGGER.config("batch to edit: " + batch);

		// init the content
		initFrequency();
		initNextRun();
		initBinding();
		initBatchElements();
		initDependencies();
		initNotifications();
		initToolbar(batchTab);
		registerHotKeys();

		// Makes cell editing in the elements table follow the caller's editable expression.
		batchElementsTable.editableProperty().bind(editableBinding);
		
		// The filter is lazy and skips the delete-button column. Its search strategy is a
		// case-insensitive substring test that never matches a null input or target: for example,
		// "LOAD" matches "Daily load [7]".
		tableFilter = TableFilter.forTableView(batchElementsTable).lazy(true).excludedColumns(colAction).apply();
		tableFilter.setSearchStrategy((input, target) -> target != null && input != null
				&& target.toLowerCase().contains(input.toLowerCase()));
	}

	/** Creates the toolbar for the given batch tab */
	private void initToolbar(final BatchTab batchTab)
	{
		this.toolbar = new BatchToolbar(this.batch, batchTab);
		// Inserted at index 0 so the toolbar sits above all the FXML-declared content of the
		// parent box.
		this.batchParent.getChildren().add(0, this.toolbar);
	}

	/**
	 * Binds the batch properties to the form controls and controls their enablement by the edit lock.
	 */
	private void initBinding()
	{
		// The id is read once. The id field gets plain text, not a binding, and the same number is
		// used in the lock comparison below.
		final long batchId = this.batch.getMappedPK().getId();
		this.batchId.textProperty().setValue(Long.toString(batchId));
		this.batchName.textProperty().bindBidirectional(this.batch.nameProperty());
		// Only the value "Y" selects the checkbox; any other stored value leaves it unselected.
		this.schedulingEnabled.selectedProperty().set(this.batch.getIsEnabled().equals("Y") ? true : false);
		// One-way binding, so the batch's flag follows the checkbox as "Y" or "N". JavaFX rejects
		// direct sets on a bound property, so the flag can only change through the checkbox from
		// here on.
		this.batch.isEnabledProperty()
				.bind(Bindings.when(this.schedulingEnabled.selectedProperty()).then("Y").otherwise("N"));
		
		this.daysOffset.textProperty().bindBidirectional(this.batch.dayOffsetProperty(), new NumberStringConverter());

		// Recomputed on every frequency change. Besides the label text, it toggles visibility as a
		// side effect. "INTERVAL_MINUTE" shows the field labelled "Minutes", "DAILY" hides both
		// the field and the label, and any other value, null included, shows them labelled "Day".
		this.labelOffset.textProperty().bind(Bindings.createStringBinding(() -> {
			if ("INTERVAL_MINUTE".equals(this.batch.frequencyProperty().getValue()))
			{
				this.daysOffset.setVisible(true);
				this.labelOffset.setVisible(true);
				return "Minutes";
			}
			else if ("DAILY".equals(this.batch.frequencyProperty().getValue()))
			{
				this.daysOffset.setVisible(false);
				this.labelOffset.setVisible(false);
				return "";
			}
			else
			{
				this.daysOffset.setVisible(true);
				this.labelOffset.setVisible(true);
				return "Day";
			}
		}, this.batch.frequencyProperty()));

		// The stored time offset is in minutes, shown as HH:MM. For example, 605 gives (605/60)%24
		// = 10 and 605%60 = 5, so "10:05"; 1500 wraps to "01:00".
		this.timeOffsetHHMM.textProperty().bindBidirectional(this.batch.timeOffsetProperty(),
				new StringConverter<Number>()
				{
					@Override
					public String toString(Number num)
					{
						final long hour = (num.longValue() / 60) % 24;
						final long minute = num.longValue() % 60;
						return String.format("%02d:%02d", hour, minute);
					}

					@Override
					public Number fromString(String s)
					{
						// Ignores the passed string and re-reads the field itself. For "7:30",
						// validation succeeds and 7*60+30 = 450 is stored; invalid text stores -1
						// and leaves the field marked red by `validate`.
						if (validate(BatchContentCTL.this.timeOffsetHHMM))
						{
							long[] formatTime = timeFormatting(BatchContentCTL.this.timeOffsetHHMM);
							return formatTime[0] * 60 + formatTime[1];
						}
						else
							return -1l;
					}
				});
		
		// On focus loss, valid text is rewritten in two-digit form, for example "7:5" becomes
		// "07:05". Invalid text is left as typed, still marked by `validate`.
		this.timeOffsetHHMM.focusedProperty().addListener((observable, oldValue,
				newValue) ->
				{
					if (!newValue)
					{
						if (validate(BatchContentCTL.this.timeOffsetHHMM))
						{
							long[] formatTime = timeFormatting(BatchContentCTL.this.timeOffsetHHMM);
							BatchContentCTL.this.timeOffsetHHMM.setText(String.format("%02d:%02d", formatTime[0], formatTime[1]));
						}
					}
				});
		
		
		// `disableBinding` is the inverse of the lock. `notBlockedOrNotSelected` additionally
		// disables the scheduling fields while the scheduling checkbox is cleared.
		TransDbConnection transDb = batch.getDbConnection();
		this.blockedAndThisSheet = transDb.editBatchProperty().and(transDb.editBatchIdProperty().isEqualTo(batchId));
		this.disableBinding = this.blockedAndThisSheet.not();
		final BooleanBinding notBlockedOrNotSelected = this.disableBinding.or(this.schedulingEnabled.selectedProperty().not());

		// disable the controls, if one of the following is true:
		// - this batch is not opened for editing
		// - scheduling is not enabled
		this.batchName.editableProperty().bind(blockedAndThisSheet);
		// The checkbox itself depends only on the lock, so scheduling can be re-enabled while the
		// other scheduling fields are disabled.
		this.schedulingEnabled.disableProperty().bind(this.disableBinding);
		frequency.disableProperty().bind(notBlockedOrNotSelected);
		timeOffsetHHMM.disableProperty().bind(notBlockedOrNotSelected);
		timeOffsetHHMM.editableProperty().bind(notBlockedOrNotSelected.not());
		daysOffset.disableProperty().bind(notBlockedOrNotSelected);
		daysOffset.editableProperty().bind(notBlockedOrNotSelected.not());
		batchDependenciesHeader.disableProperty().bind(this.disableBinding);
		batchNotificationsHeader.disableProperty().bind(this.disableBinding);
		batchElementsHeader.disableProperty().bind(this.disableBinding);
		// Matches the search query against the displayed frequency label rather than the stored
		// code, falling back to the code when the code has no label. `removeAll` drops every
		// occurrence of the style class, including duplicates added by repeated hits.
		getCurrentSearchQueryProperty().addListener((observable, oldValue, newValue) -> {
			final String freq = this.frequency.getValue();
			final String label = freq != null ? BatchConfig.getFrequencies().getOrDefault(freq, freq) : "";

			if (newValue != null && ((SearchQuery) newValue).isIn(label))
			{
				this.lableFrequency.getStyleClass().add("search-query-found");
			}
			else
			{
				this.lableFrequency.getStyleClass().removeAll("search-query-found");
			}
		});
	}

	/**
	 * The items are stored frequency codes in configured order. The converter and both cell types
	 * show each code through the `BatchConfig` label map, falling back to the raw code.
	 */
	private void initFrequency()
	{
		frequency.getItems().setAll(BatchConfig.getFrequencyOrder());
		frequency.setConverter(new StringConverter<>()
		{
			@Override
			public String toString(String dbValue)
			{
				if (dbValue == null)
					return null;
				return BatchConfig.getFrequencies().getOrDefault(dbValue, dbValue);
			}

			@Override
			public String fromString(String string)
			{
				return null;
			}
		});
		frequency.setCellFactory(listView -> new ListCell<>()
		{
			@Override
			protected void updateItem(String dbValue, boolean emptyItem)
			{
				super.updateItem(dbValue, emptyItem);
				setText((emptyItem || dbValue == null) ? null
						: BatchConfig.getFrequencies().getOrDefault(dbValue, dbValue));
			}
		});
		frequency.setButtonCell(new ListCell<>()
		{
			@Override
			protected void updateItem(String dbValue, boolean emptyItem)
			{
				super.updateItem(dbValue, emptyItem);
				setText((emptyItem || dbValue == null) ? null
						: BatchConfig.getFrequencies().getOrDefault(dbValue, dbValue));
			}
		});
		// Registered before the initial selection below, so that selection is written into the
		// batch. A null selection is ignored, so clearing the combo never erases the stored
		// frequency.
		frequency.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null)
			{
				batch.frequencyProperty().setValue(newValue);
			}
		});
		// Selects the stored frequency when it is a known key. Otherwise the first item is
		// selected, and through the listener above that item also overwrites the batch's stored
		// frequency.
		final String current = batch.frequencyProperty().getValue();
		if (current != null && BatchConfig.getFrequencies().containsKey(current))
		{
			frequency.getSelectionModel().select(current);
		}
		else if (!frequency.getItems().isEmpty())
		{
			frequency.getSelectionModel().select(frequency.getItems().get(0));
		}
	}


	/**
	 * The method to validate of String format of time with regular expression
	 * 
	 * @param tf
	 * @return boolean
	 */
	private boolean validate(TextField tf)
	{
		String textMsg = tf.getText();
		final ObservableList<String> styleClass = tf.getStyleClass();

		if (textMsg == null || !textMsg.matches("(2[0-3]|[01]?[0-9]):([0-5]?[0-9])"))
		{
			styleClass.add("error");
			tf.setStyle("-fx-border-color: red ; -fx-border-width: 2px ;");
			return false;
		}
		else
		{
			tf.setStyle("");
			styleClass.removeAll(Collections.singleton("error"));
			return true;
		}
	}

	/**
	 * Converts the time format 00:00 to array with [0] => hours [1] => minutes the array can be used for calculation
	 * in
	 * other methods
	 * 
	 * @param tf
	 * @return long[]
	 */
	private long[] timeFormatting(TextField tf)
	{
		String time = tf.getText();
		String[] strHrMin = time.split(":");
		long hour = -1l;
		long minute = 0;
		try
		{
			hour = Long.parseLong(strHrMin[0]) % 24;
			minute = Long.parseLong(strHrMin[1]) % 60;
		}
		catch (NumberFormatException e)
		{
			hour = -1;
		}
		long[] resultTime =  { hour, minute };
		return resultTime;
	}

	/**
	 * The four shortcuts are registered application-wide and forward to toolbar actions, so
	 * `toolbar` must already exist when this runs.
	 */
	void registerHotKeys()
	{
		hotKeyManager.registerOnApp(HotKey.EDIT, () -> toolbar.onLockAction());
		hotKeyManager.registerOnApp(HotKey.CANCEL_RELOAD, () -> toolbar.onRollbackAction());
		hotKeyManager.registerOnApp(HotKey.SAVE, () -> toolbar.onCommitAction());
		hotKeyManager.registerOnApp(HotKey.RUN, () -> toolbar.onBatchRunAction());
	}

	/**
	 * Removes exactly the four keys that `registerHotKeys` installs.
	 */
	public void unregisterHotKeys()
	{
		hotKeyManager.unregisterOnApp(HotKey.EDIT);
		hotKeyManager.unregisterOnApp(HotKey.CANCEL_RELOAD);
		hotKeyManager.unregisterOnApp(HotKey.SAVE);
		hotKeyManager.unregisterOnApp(HotKey.RUN);
	}

	/**
	 * If loading fails, the error is logged and shown, and the table is later given whatever list
	 * the batch already held.
	 */
	private void initBatchElements()
	{
		try
		{
			this.batch.setBatchElements(FXCollections.observableArrayList(transDbModel.loadBatchElements(this.batch)));
		}
		catch (Exception e)
		{
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load batch elements", e);
		}

		// Maps the element-type code to a word: A→Action, S→Sheet, F→Folder, B→Batch. Unknown
		// codes, a null type or a missing key yield "". That empty string is non-null, so the icon
		// cell below shows the error icon for it.
		colIcon.setCellValueFactory(batchElementCellData -> {
			final BatchElement element = batchElementCellData.getValue();
			if (element != null && element.getMappedPK() != null)
			{
				String elementType = element.getMappedPK().getElementType();
				if (elementType == null)
				{
					return new SimpleStringProperty("");
				}
				switch (elementType)
				{
					case "A":
						elementType = "Action";
						break;
					case "S":
						elementType = "Sheet";
						break;
					case "F":
						elementType = "Folder";
						break;
					case "B":
						elementType = "Batch";
						break;
					default:
						elementType = "";
				}
				return new SimpleStringProperty(elementType);
			}
			return new SimpleStringProperty("");
		});

		colIcon.setCellFactory(new Callback<TableColumn<BatchElement, String>, TableCell<BatchElement, String>>()
		{
			@Override
			public TableCell<BatchElement, String> call(TableColumn<BatchElement, String> param)
			{
				return new TableCell<>()
				{
					@Override
					protected void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						if (item != null && !empty)
						{
							ImageView cellValue;
							switch (item)
							{
								case "Action":
									cellValue = IconService.getIconAsImageView(IconSize.PIX16, Icon.EDITORACTION);
									break;
								case "Folder":
									cellValue = IconService.getIconAsImageView(IconSize.PIX16, Icon.FOLDER);
									break;
								case "Sheet":
									cellValue = IconService.getIconAsImageView(IconSize.PIX16, Icon.SHEET);
									break;
								case "Batch":
									cellValue = IconService.getIconAsImageView(IconSize.PIX16, Icon.BATCH);
									break;
								default:
									cellValue = IconService.getIconAsImageView(IconSize.PIX16, Icon.ERROR);
							}
							setGraphic(cellValue);
						}
						else
						{
							setGraphic(null);
						}
					}
				};
			}
		});

		initColumnName();

		initColumnPriority();

		initColumnStartMode();

		initColumnAction();

		initBatchElementsContextMenu();

		// The table shows the batch's own list, so removals from `batch.getBatchElements()` appear
		// directly in the table.
		batchElementsTable.setItems(this.batch.getBatchElements());
		// A fixed row height of 28 px; the placeholder link appears only while the list is empty.
		batchElementsTable.setFixedCellSize(28);
		batchElementsTable.setPlaceholder(generateColActionNewBatchElement());
	}

	private void initColumnAction()
	{
		colAction.setCellFactory(column -> new DelActionButtonTableCell());
	}

	/**
	 * The cell value wraps the element's own start-mode property, so the combo cell edits the
	 * element directly. The enablement binding passed here must be the real one, which is set in
	 * `initBinding`.
	 */
	private void initColumnStartMode()
	{
		colStartMode.setCellValueFactory(cellData -> new SimpleObjectProperty<StringProperty>(
				cellData.getValue().startModeProperty().valueProperty()));
		colStartMode.setCellFactory(
				BatchContentTableUtil.getColumnActionMapComboBoxCellFactory(BatchConfig.getStartModes(),
						disableBinding));
	}

	/**
	 * `Long.MIN_VALUE` marks "no priority" and is shown as an empty cell. For example, a stored
	 * MIN_VALUE reaches `PriorityCell` as null.
	 */
	private void initColumnPriority()
	{
		colPriority.setCellValueFactory(cellData -> {
			final BatchElement element = cellData.getValue();
			if (element == null)
			{
				return new SimpleObjectProperty<Long>(null);
			}
			final Long value = element.priorityProperty().getValue();
			final Long result = value == Long.MIN_VALUE ? null : value;
			return new SimpleObjectProperty<Long>(result);
		});
		colPriority.setCellFactory(column -> new PriorityCell());
		// The row index comes from the table's current items, and the new value is written to that
		// element. A refresh follows, and a dirty filter is re-run so the changed priority is
		// filtered again.
		colPriority.setOnEditCommit(event -> {
			Long newValue = event.getNewValue();
			BatchElement batchElement = event.getTableView().getItems().get(event.getTablePosition().getRow());
			batchElement.setPriority(newValue);
			batchElementsTable.refresh();
			if (tableFilter.isDirty())
			{
				tableFilter.executeFilter();
			}
		});
	}

	/**
	 * Shows "name [elementId]", for example "Load [42]". A missing key or element type shows the
	 * text "null"; an exception during lookup is logged, shown, and rendered as "error".
	 */
	private void initColumnName()
	{
		colName.setCellValueFactory(batchElementCellData -> {
			final BatchElement batchElement = batchElementCellData.getValue();
			if (batchElement == null)
			{
				return new SimpleStringProperty("");
			}
			final BatchElementPK batchElementMappedPK = batchElement.getMappedPK();
			try
			{
				if (batchElementMappedPK == null || batchElementMappedPK.getElementType() == null)
				{
					return new SimpleStringProperty("null");
				}
				else
				{
					final String name = batchElement.getName();
					return new SimpleStringProperty(name + " [" + batchElement.getMappedPK().getElementId() + "]");
				}
			}
			catch (Exception e)
			{
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load batch element name", e);
				return new SimpleStringProperty("error");
			}
		});
	}

	/**
	 * Context-menu callbacks: add opens the picker dialog, remove deletes the currently selected
	 * row, and go-to navigates to the element.
	 */
	private void initBatchElementsContextMenu()
	{
		batchElementsTable.setRowFactory(
				new BatchRowFactory<BatchElement>(this.disableBinding, getCurrentSearchQueryProperty())
				{
					@Override
					public void addCallBack()
					{
						addBatchElement();
					}

					@Override
					public void removeCallBack()
					{
						deleteBatchElement(batchElementsTable.getSelectionModel().getSelectedItem());
					}

					@Override
					public void goToElementCallBack(BatchElement selectedItem)
					{
						goToElement(selectedItem);
					}
				});
	}

	/**
	 * Actions ("A") are loaded from the model, while sheets ("S") and folders ("F") are built
	 * locally from the stored name. Any other type, such as "B", leaves the entity null, so
	 * nothing happens. The connection and id are set before navigation so the tree can locate the
	 * item.
	 */
	private void goToElement(BatchElement selectedItem)
	{
		try
		{
			TreeElementEntity treeElementEntity = null;
			if ("A".equals(selectedItem.getElementType()))
			{
				treeElementEntity = transDbModel.loadAction(selectedItem.getElementId(), this.batch.getDbConnection());
			}
			else if ("S".equals(selectedItem.getElementType()))
			{
				treeElementEntity = new Sheet(selectedItem.getName());
			}
			else if ("F".equals(selectedItem.getElementType()))
			{
				treeElementEntity = new Folder(selectedItem.getName());
			}

			if (treeElementEntity != null)
			{
				treeElementEntity.setDbConnection(this.batch.getDbConnection());
				treeElementEntity.setId(selectedItem.getElementId());
				TreeNavigation.navigateToItem(treeElementEntity);
			}
		}
		catch (Exception e)
		{
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Navigate to batch element", e);
		}
	}

	/**
	 * The link is disabled unless this batch holds the edit lock.
	 */
	private Hyperlink generateColActionNewBatchElement()
	{
		final Hyperlink addLink = new Hyperlink("Add Batch Elements...");
		addLink.disableProperty().bind(this.disableBinding);
		addLink.setOnAction(event -> addBatchElement());
		return addLink;
	}

	/**
	 * Deletes in the model first; only after that succeeds is the element removed from the list,
	 * unselected in the picker tree and the view refreshed. If the model call throws, the local
	 * list keeps the element. A null argument does nothing.
	 */
	private void deleteBatchElement(BatchElement batchElement)
	{
		if (batchElement == null)
		{
			return;
		}
		try
		{
			transDbModel.deleteBatchElement(batchElement);
			removeBatchElementFromModel(batchElement);
			if (this.elementsTreeHolder != null)
			{
				elementsTreeHolder.unselectDeletedElement(batchElement);
			}
			restoreBatchElementsTableView();
		}
		catch (Exception e)
		{
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete batch element", batchElement.toString(), e);
		}
	}

	/**
	 * Removes at most one entry. It tries object identity first, then falls back to the first
	 * entry with equal element id and type, which covers a different instance of the same element.
	 */
	private void removeBatchElementFromModel(BatchElement batchElement)
	{
		final ObservableList<BatchElement> model = this.batch.getBatchElements();
		for (int i = 0; i < model.size(); i++)
		{
			if (model.get(i) == batchElement)
			{
				model.remove(i);
				return;
			}
		}
		for (int i = 0; i < model.size(); i++)
		{
			final BatchElement e = model.get(i);
			if (e.getElementId() == batchElement.getElementId()
					&& Objects.equals(e.getElementType(), batchElement.getElementType()))
			{
				model.remove(i);
				return;
			}
		}
	}

	/**
	 * A dirty filter is re-run so the removed row leaves the filtered view; otherwise the filter
	 * just makes sure the table is still bound to the item list.
	 */
	private void restoreBatchElementsTableView()
	{
		if (tableFilter != null)
		{
			if (tableFilter.isDirty())
			{
				tableFilter.executeFilter();
			}
			else
			{
				tableFilter.ensureTableItemsBound();
			}
		}
		if (batchElementsTable != null)
		{
			batchElementsTable.refresh();
		}
	}

	/**
	 * The placeholder is set before loading, so it is present even if loading fails and the table
	 * stays empty.
	 */
	private void initDependencies()
	{
		batchDependenciesTable.setPlaceholder(generateColActionNewBatchDependency());

		try
		{
			this.batch.setBatchDependencies(
					FXCollections.observableArrayList(transDbModel.loadBatchDependencies(this.batch)));
		}
		catch (Exception e)
		{
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load batch dependencies", e);
		}
		initBatchDependenciesContextMenu();
		batchDependenciesTable.setItems(this.batch.getBatchDependencies());

		// col icon
		colIconDependency.setCellValueFactory(batchElementCellData -> new SimpleStringProperty(""));

		colIconDependency.setCellFactory(new Callback<TableColumn<BatchElement, String>, TableCell<BatchElement, String>>()
		{
			@Override
			public TableCell<BatchElement, String> call(TableColumn<BatchElement, String> param)
			{
				return new TableCell<>()
				{
					@Override
					protected void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						if (item != null && !empty)
						{
							final ImageView cellValue = IconService.getIconAsImageView(IconSize.PIX16, Icon.BATCH);
							setGraphic(cellValue);
						}
						else
						{
							setGraphic(null);
						}
					}
				};
			}
		});

		// `Long.MIN_VALUE` marks a missing prior batch and shows "null". A missing name is loaded
		// by the prior batch id and stored on the dependency with `setName`, so later renders
		// reuse it. Errors show "error" and report "#id" when the id is known.
		colBatchIdPrior.setCellValueFactory(batchDependencyCellData -> {
			final BatchDependency bd = batchDependencyCellData.getValue();
			long batchIdPrior = Long.MIN_VALUE;
			try
			{
				batchIdPrior = bd.getMappedPK().getBatchIdPrior();
				if (batchIdPrior == Long.MIN_VALUE)
				{
					return new SimpleStringProperty("null");
				}
				else
				{
					String name = bd.getName();
					if (name == null || name.isEmpty())
					{
						LOGGER.config("load name of Batch dependency " + bd);
						name = transDbModel.loadBatchById(bd.getDbConnection(), batchIdPrior).getName();
						LOGGER.config("got Name: " + name);
						bd.setName(name);
					}
					return new SimpleStringProperty(name);
				}
			}
			catch (Exception e)
			{
				final String target = batchIdPrior != Long.MIN_VALUE ? "#" + batchIdPrior : null;
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load batch name", target, e);
				return new SimpleStringProperty("error");
			}
		});
		// Each of the four action columns wraps the dependency's own property and edits it through
		// a combo filled from its `BatchConfig` map, disabled by the shared binding.
		colIfError.setCellValueFactory(cellData -> new SimpleObjectProperty<StringProperty>(
				cellData.getValue().actionIfErrorProperty()));
		colIfError.setCellFactory(BatchContentTableUtil.getColumnActionMapComboBoxCellFactory(
				BatchConfig.getIfErrorActions(), disableBinding));
		colIfMissing.setCellValueFactory(cellData -> new SimpleObjectProperty<StringProperty>(
				cellData.getValue().actionIfMissingProperty()));
		colIfMissing.setCellFactory(BatchContentTableUtil.getColumnActionMapComboBoxCellFactory(
				BatchConfig.getIfMissingActions(), disableBinding));
		colIfRunning.setCellValueFactory(cellData -> new SimpleObjectProperty<StringProperty>(
				cellData.getValue().actionIfRunningProperty()));
		colIfRunning.setCellFactory(BatchContentTableUtil.getColumnActionMapComboBoxCellFactory(
				BatchConfig.getIfRunningActions(), disableBinding));
		colIfScheduled.setCellValueFactory(cellData -> new SimpleObjectProperty<StringProperty>(
				cellData.getValue().actionIfScheduledProperty()));
		colIfScheduled.setCellFactory(BatchContentTableUtil.getColumnActionMapComboBoxCellFactory(
				BatchConfig.getIfScheduledActions(), disableBinding));

		colActionDependency.setCellFactory(getColDependencyActionCellFactory());
	}

	/**
	 * Go-to opens or selects the prior batch in the editor tabs, using this batch's connection.
	 */
	private void initBatchDependenciesContextMenu()
	{
		batchDependenciesTable.setRowFactory(
				new BatchRowFactory<BatchDependency>(this.disableBinding, getCurrentSearchQueryProperty())
				{
					@Override
					public void addCallBack()
					{
						addBatchDependency();
					}

					@Override
					public void removeCallBack()
					{
						deleteBatchDependency(batch,
								batchDependenciesTable.getSelectionModel().getSelectedItem());
					}

					@Override
					public void goToElementCallBack(BatchDependency selectedItem) throws Exception
					{
						final long batchIdPrior = selectedItem.getMappedPK().getBatchIdPrior();
						editorTabs.selectBatchElement(batch.getDbConnection(), batchIdPrior);
					}
				});
	}

	/**
	 * A new delete box is built on every non-empty update; empty rows get no graphic.
	 */
	private Callback<TableColumn<BatchDependency, Void>, TableCell<BatchDependency, Void>> getColDependencyActionCellFactory()
	{
		return column -> new TableCell<>()
		{
			@Override
			public void updateItem(Void value, boolean empty)
			{
				super.updateItem(value, empty);
				if (!empty)
				{
					setGraphic(generateHBoxForDependencyDataRows(this));
				}
				else
				{
					setGraphic(null);
				}
			}
		};
	}

	private HBox generateHBoxForDependencyDataRows(TableCell<BatchDependency, Void> tableCell)
	{
		final HBox hbox = new HBox();
		hbox.getChildren().addAll(generateColActionDeleteBatchDependency(tableCell));
		hbox.setAlignment(Pos.CENTER_LEFT);
		hbox.disableProperty().bind(this.disableBinding);
		return hbox;
	}

	private Hyperlink generateColActionNewBatchDependency()
	{
		final Hyperlink addLink = new Hyperlink("Add Batch Dependencies...");
		addLink.disableProperty().bind(this.disableBinding);
		addLink.setOnAction(event -> addBatchDependency());
		return addLink;
	}

	/**
	 * The row is resolved when the button is clicked, from the cell's current row index, because
	 * table cells are reused for different items.
	 */
	private Button generateColActionDeleteBatchDependency(TableCell<BatchDependency, Void> tableCell)
	{
		final Button deleteButton = new Button("");
		deleteButton.setGraphic(IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
		deleteButton.setOnAction(event -> {
			final TableRow<?> tableRow = tableCell.getTableRow();
			final BatchDependency batchDependency = (BatchDependency) tableRow.getTableView().getItems()
					.get(tableRow.getIndex());
			deleteBatchDependency(batch, batchDependency);
		});
		HBox.setMargin(deleteButton, new Insets(0, 2, 0, 3));
		return deleteButton;
	}

	/**
	 * Deletes in the model first; the tree unselect and list removal happen only after that
	 * succeeds.
	 */
	private void deleteBatchDependency(Batch batch, BatchDependency batchDependency)
	{
		try
		{
			transDbModel.deleteBatchDependency(batchDependency);
			if (this.dependenciesTreeHolder != null)
			{
				dependenciesTreeHolder.unselectDeletedElt(batchDependency);
			}
			batch.getBatchDependencies().remove(batchDependency);
		}
		catch (Exception e)
		{
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete batch dependency", batchDependency.toString(),
					e);
		}

	}

	/**
	 * The tree holder is created once and reused by later openings. The picker's dirty flag
	 * follows this controller's `isDirty()` and its editability follows `editableBinding`. The
	 * dialog's edit action is a no-op, and editing is disabled while `editableBinding` is false.
	 */
	@FXML
	private void addBatchElement()
	{
		if (elementsTreeHolder == null)
		{
			elementsTreeHolder = new BatchElementsTreeHolder(batch, this);
		}
		final BatchTreeFXMLView batchTreeFXMLView = new BatchTreeFXMLView(elementsTreeHolder, blockedAndThisSheet);

		batchTreeFXMLView.getPresenter().isDirty().bind(isDirty());
		batchTreeFXMLView.getPresenter().editableProperty().bind(this.editableBinding);
		elementsTreeHolder.getBaseCTL().editableProperty().bind(editableBinding);

		EventHandler<ActionEvent> onEdit = event -> {
			// do nothing
		};

		final EditSaveCancelToolbarDialog elementsDialog = new EditSaveCancelToolbarDialog("Add Batch Elements",
				batchTreeFXMLView, editableBinding.not(), isDirty(), onEdit);
		showTabScoped(elementsDialog);
	}

	/**
	 * Same flow as `addBatchElement`, using the dependencies tree holder.
	 */
	@FXML
	private void addBatchDependency()
	{
		if (this.dependenciesTreeHolder == null)
		{
			this.dependenciesTreeHolder = new BatchDependenciesTreeHolder(batch, this);
		}
		final BatchTreeFXMLView batchTreeFXMLView = new BatchTreeFXMLView(this.dependenciesTreeHolder,
				blockedAndThisSheet);


		batchTreeFXMLView.getPresenter().isDirty().bind(this.isDirty());
		batchTreeFXMLView.getPresenter().editableProperty().bind(editableBinding);
		this.dependenciesTreeHolder.getBaseCTL().editableProperty().bind(editableBinding);

		EventHandler<ActionEvent> onEdit = event -> {
			// do nothing
		};

		final EditSaveCancelToolbarDialog dependenciesDialog = new EditSaveCancelToolbarDialog("Add Batch Dependencies",
				batchTreeFXMLView, editableBinding.not(), isDirty(), onEdit);
		showTabScoped(dependenciesDialog);
	}

	private void initNotifications()
	{
		batchNotificationsTable.setPlaceholder(generateColActionNewBatchNotification());

		try
		{
			this.batch.setBatchNotifications(
					FXCollections.observableArrayList(transDbModel.loadBatchNotifications(this.batch)));
		}
		catch (Exception e)
		{
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load batch notifications", e);
		}

		initBatchNotificationsContextMenu();
		batchNotificationsTable.setItems(this.batch.getBatchNotifications());
		// Shows the event's label from the notification-event map, falling back to the raw code; a
		// null event shows "null".
		colEvent.setCellValueFactory(cellData -> {
			final BatchNotification batchNotification = cellData.getValue();
			final String event = batchNotification.getMappedPK().getEvent();
			if (event == null)
			{
				return new SimpleStringProperty("null");
			}
			else
			{
				return new SimpleStringProperty(BatchConfig.getNotificationEvents().getOrDefault(event, event));
			}
		});

		colMailingList.setCellValueFactory(
				cellData -> new SimpleObjectProperty<StringProperty>(cellData.getValue().mailingListProperty()));
		colMailingList.setCellFactory(getColNotificationMailinListCellFactory());

		colActionNotification.setCellFactory(getColNotificationActionCellFactory());
	}

	/**
	 * Only the first returned entry is used. A null or empty result leaves the batch's next run
	 * unchanged, and a failure is logged and shown.
	 */
	private void initNextRun()
	{
		try
		{
			List<BatchNextRun> batchNextRuns = transDbModel.loadBatchNextRun(this.batch);
			if (batchNextRuns != null && !batchNextRuns.isEmpty())
			{
				BatchNextRun nextRun = batchNextRuns.get(0);
				this.batch.setBatchNextRun(nextRun);
			}
		}
		catch (Exception e)
		{
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load next run", this.batch.getName(), e);
		}
	}

	private Hyperlink generateColActionNewBatchNotification()
	{
		final Hyperlink addLink = new Hyperlink("Add Batch Notifications...");
		addLink.disableProperty().bind(this.disableBinding);
		addLink.setOnAction(event -> addBatchNotification());
		return addLink;
	}

	/**
	 * Go-to has no target for notifications, so its callback does nothing.
	 */
	private void initBatchNotificationsContextMenu()
	{
		batchNotificationsTable.setRowFactory(new BatchRowFactory<BatchNotification>(this.disableBinding, false,
				getCurrentSearchQueryProperty())
		{
			@Override
			public void addCallBack()
			{
				addBatchNotification();
			}

			@Override
			public void removeCallBack()
			{
				deleteBatchNotification(batch,
						batchNotificationsTable.getSelectionModel().getSelectedItem());
			}

			@Override
			public void goToElementCallBack(BatchNotification selectedItem)
			{
				// intentionally empty
			}
		});
	}

	/**
	 * A fresh text field is created per update and bound bidirectionally to that row's
	 * mailing-list property. Typing writes straight into the notification, and the field is
	 * editable only while the lock is held.
	 */
	private Callback<TableColumn<BatchNotification, StringProperty>, TableCell<BatchNotification, StringProperty>> getColNotificationMailinListCellFactory()
	{
		return column -> new TableCell<>()
		{
			@Override
			public void updateItem(StringProperty entityProperty, boolean empty)
			{
				super.updateItem(entityProperty, empty);
				if (!empty)
				{
					final TextField text = new TextField();
					text.editableProperty().bind(BatchContentCTL.this.blockedAndThisSheet);
					text.textProperty().bindBidirectional(entityProperty);
					setGraphic(text);
				}
				else
				{
					setGraphic(null);
				}
			}
		};
	}

	private Callback<TableColumn<BatchNotification, Void>, TableCell<BatchNotification, Void>> getColNotificationActionCellFactory()
	{
		return column -> new TableCell<>()
		{
			@Override
			public void updateItem(Void value, boolean empty)
			{
				super.updateItem(value, empty);
				if (!empty)
				{
					setGraphic(generateHBoxForNotificationDataRows(this));
				}
				else
				{
					setGraphic(null);
				}
			}
		};
	}

	private HBox generateHBoxForNotificationDataRows(TableCell<BatchNotification, Void> tableCell)
	{
		final HBox hbox = new HBox();
		hbox.disableProperty().bind(this.disableBinding);
		hbox.getChildren().addAll(generateColActionDeleteBatchNotification(tableCell));
		hbox.setAlignment(Pos.CENTER_LEFT);
		return hbox;
	}

	/**
	 * The row is resolved at click time from the cell's row index, as for dependencies.
	 */
	private Button generateColActionDeleteBatchNotification(TableCell<BatchNotification, Void> tableCell)
	{
		final Button deleteButton = new Button("");
		deleteButton.setGraphic(IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
		deleteButton.setOnAction(event -> {
			final TableRow<?> tableRow = tableCell.getTableRow();
			final BatchNotification batchNotification = (BatchNotification) tableRow.getTableView().getItems()
					.get(tableRow.getIndex());
			deleteBatchNotification(this.batch, batchNotification);
		});
		HBox.setMargin(deleteButton, new Insets(0, 2, 0, 3));
		return deleteButton;
	}

	/**
	 * Removes the entry from the batch's list and deletes it through the model; a model failure is
	 * logged and shown in a dialog.
	 */
	private void deleteBatchNotification(Batch batch, BatchNotification batchNotification)
	{
		batch.getBatchNotifications().remove(batchNotification);
		try
		{
			transDbModel.deleteBatchNotification(batchNotification);
			batch.getBatchNotifications().remove(batchNotification);
		}
		catch (Exception e)
		{
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete batch notification",
					batchNotification.toString(), e);
		}
	}

	/**
	 * The two properties are shared between the form and the save callback. The callback reads
	 * whatever the form last wrote into them when save or OK is pressed.
	 */
	@FXML
	private void addBatchNotification()
	{
		final StringProperty event = new SimpleStringProperty("");
		final StringProperty mailingList = new SimpleStringProperty("");
		final NotificationView contentView = new NotificationView(blockedAndThisSheet, batch, event, mailingList);
		final NotificationCTL notificationCTL = contentView.getPresenter();

		EventHandler<ActionEvent> onEdit = e -> {
			// Do nothing
		};

		notificationCTL.setOnSaveOrOK(() -> saveNotification(event, mailingList));
		EditSaveCancelToolbarDialog dialog = new EditSaveCancelToolbarDialog("Add a new Notification Event",
				contentView, editableBinding.not(), editableBinding, onEdit);
		showTabScoped(dialog);
	}

	/**
	 * With a tab, the dialog is made tab-scoped and tracked by the tab; without one it opens with
	 * its default modality.
	 */
	private void showTabScoped(EditSaveCancelToolbarDialog dialog)
	{
		if (batchTab != null)
		{
			dialog.configureDialogModality(DialogModality.TAB_SCOPED, batchTab);
			batchTab.trackDialog(dialog);
		}
		dialog.show();
	}

	/**
	 * The notification is built from this batch's id and the chosen event. It is added to the
	 * table, which shows the batch's notification list, only after the insert succeeds.
	 */
	private void saveNotification(StringProperty event, StringProperty mailingList)
	{
		LOGGER.config("batch notification: chose " + event.get() + ", " + mailingList.get());
		final BatchNotification bn = new BatchNotification(this.batch.getMappedPK().getId(), event.get());
		bn.setMailingList(mailingList.get());
		try
		{
			transDbModel.insertBatchNotification(this.batch.getDbConnection(), bn);
			this.batchNotificationsTable.getItems().add(bn);
		}
		catch (Exception e)
		{
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save batch notification", bn.toString(), e);
		}
	}

	public BatchToolbar getToolbar()
	{
		return toolbar;
	}

	/**
	 * Deletes the first batch element that corresponds to the tree item's entity, through
	 * `deleteBatchElement` (model, then list). A null item or entity does nothing.
	 */
	public void removeItem(final BatchTreeItem treeItem)
	{
		if (treeItem == null || treeItem.getEntity() == null)
		{
			return;
		}
		batch.getBatchElements().stream().filter(
				batchElement -> EntityToBatchElement.areCorresponding(treeItem.getEntity(), batchElement)).findFirst()
				.ifPresent(this::deleteBatchElement);
	}

	/**
	 * Unlike `restoreBatchElementsTableView`, this never re-runs the filter; it only re-binds the
	 * table items and refreshes the rows.
	 */
	public void refreshBatchElementsView()
	{
		if (tableFilter != null)
		{
			tableFilter.ensureTableItemsBound();
		}
		if (batchElementsTable != null)
		{
			batchElementsTable.refresh();
		}
	}

	/**
	 * Setting the query also fires the frequency-label listener from `initBinding`.
	 * `batchElementId` only decides whether the deferred refresh runs. The refresh is posted with
	 * `runLater` so rows re-render after the current event and pick up the highlight.
	 */
	public void selectBatchElement(Long batchElementId, SearchQuery searchQuery)
	{
		setCurrentSearchQuery(searchQuery);
		if (searchQuery != null && !searchQuery.isEmpty())
		{
			highlightInPane(batchParent, searchQuery);
		}
		if (batchElementId == null)
		{
			return;
		}
		if (searchQuery != null && !searchQuery.isEmpty())
		{
			highlightInPane(batchParent, searchQuery);
		}
		Platform.runLater(() -> {
			// update the table content to show the highlight
			if (batchElementsTable != null && batchElementsTable.getItems() != null)
			{
				batchElementsTable.refresh();
			}
		});
	}

	/**
	 * Edits a priority through a numeric text field. `Long.MIN_VALUE` and null both display as
	 * empty text.
	 */
	static class PriorityCell extends TextFieldTableCell<BatchElement, Long>
	{
		private NumberTextField numberTextField;

		public PriorityCell()
		{
			super();
		}

		@Override
		public void startEdit()
		{
			// Editing is refused on empty rows, and a new field is created for every edit.
			if (!isEmpty())
			{
				super.startEdit();
				createTextField();
				setText(null);
				setGraphic(this.numberTextField);
				this.numberTextField.selectAll();
			}
		}

		@Override
		public void cancelEdit()
		{
			// Restores the display text after cancelling, with the same empty-text rule for
			// MIN_VALUE.
			super.cancelEdit();
			final Long value = getItem();
			final String text = value != null && value != Long.MIN_VALUE ? value.toString() : "";
			setText(text);
			setGraphic(null);
		}

		@Override
		public void updateItem(Long item, boolean empty)
		{
			super.updateItem(item, empty);
			if (empty)
			{
				setText(null);
				setGraphic(null);
			}
			else
			{
				// While editing, an item update is copied into the field rather than replacing it
				// with plain text.
				if (isEditing())
				{
					if (this.numberTextField != null)
					{
						this.numberTextField.setText(getString());
					}
					setText(null);
					setGraphic(this.numberTextField);
				}
				else
				{
					setText(getString());
					setGraphic(null);
				}
			}
		}

		private void createTextField()
		{
			this.numberTextField = new NumberTextField();
			this.numberTextField.setText(getString());
			// The field's editability follows the cell's. Losing focus commits the field's value,
			// which reaches the column's `onEditCommit` handler.
			this.numberTextField.editableProperty().bind(editableProperty());
			this.numberTextField.focusedProperty().addListener((observableValue, oldFocus, newFocus) -> {
				if (!newFocus)
				{
					commitEdit(this.numberTextField.getLongValue());
				}
			});
		}

		private String getString()
		{
			return getItem() != null && getItem() != Long.MIN_VALUE ? getItem().toString() : "";
		}
	}

	/**
	 * An inner class so that it can share `disableBinding` and `deleteBatchElement`. The button is
	 * built once per cell and shown on every non-empty row.
	 */
	public class DelActionButtonTableCell extends TableCell<BatchElement, Void>
	{

		private final Button deleteButton;

		public DelActionButtonTableCell()
		{
			super();
			this.deleteButton = new Button("");
			this.deleteButton.disableProperty().bind(disableBinding);
			this.deleteButton.setGraphic(IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
			this.deleteButton.setOnAction(event -> {
				// The element is taken from the row at click time, because the cell may have been
				// reused for another item since it was created.
				final BatchElement batchElement = getTableRow().getItem();
				deleteBatchElement(batchElement);
			});
			HBox.setMargin(this.deleteButton, new Insets(0, 2, 0, 3));
		}

		@Override
		protected void updateItem(Void item, boolean empty)
		{
			super.updateItem(item, empty);
			if (empty)
			{
				setGraphic(null);
			}
			else
			{
				setGraphic(this.deleteButton);
			}
		}

	}

}
