/*
 * Controls the batch overview table. init binds the table to the overview's list, installs a
 * per-row context menu and a primary double-click handler, sets up the columns and applies a lazy
 * table filter. Row actions load the full Batch for the selected row through loadBatchAction. They
 * then open it in a tab, start a run, or set its enabled flag, save it and reload the overview
 * tab. onValidateActiveBatches loads every enabled batch on a thread-pool thread, collects
 * validation results, and shows cyclic dependencies back on the FX thread. It returns early until
 * init has set the tab reference.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.overview;

import de.datasqill.util.TimeUtil;
import de.galvevel.datasqill.entity.runelements.BatchValidationResult;
import de.galvevel.datasqill.entity.runelements.RunElement;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.gui.concurrent.ThreadPool;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.tablefilter.TableFilter;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchOverview;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree.Run;
import de.galvevel.workbench.gui.editor.runelement.RunElementService;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance each time this controller is requested, so
 * the fields below belong to one overview.
 */
@Component
@Scope("prototype")
public class BatchOverviewCTL extends BaseCTL
{
	/** Log object **/
	private static final Logger LOGGER = Logger.getLogger(BatchOverviewCTL.class.getName());
	@FXML
	private TableView<BatchOverview> batchOverviewTableView;
	@FXML
	private TableColumn<BatchOverview, Long> colId;
	@FXML
	private TableColumn<BatchOverview, String> colName;
	@FXML
	private TableColumn<BatchOverview, String> colFrequency;
	@FXML
	private TableColumn<BatchOverview, Boolean> colIsEnabled;
	@FXML
	private TableColumn<BatchOverview, LocalDateTime> colNextStartDate;
	@FXML
	private TableColumn<BatchOverview, String> colFolderName;
	@FXML
	private TableColumn<BatchOverview, LocalDateTime> colLastStartDate;
	@FXML
	private TableColumn<BatchOverview, LocalDateTime> colLastEndDate;
	@FXML
	private TableColumn<BatchOverview, String> colLastDuration;
	@FXML
	private TableColumn<BatchOverview, Long> colLastBatchInstanceId;

	@Inject
	private RunElementService runElementService;

	@Inject
	private TransDbModel transDbModel;
	@Inject
	private EditorTabs editorTabs;
	@Inject
	private Authorization authorization;

	/**
	 * Resource names are resolved relative to this class's package. A missing resource makes
	 * requireNonNull throw while a row is being created.
	 */
	private static final String SCHEDULED_ICON = "switch-on-icon.png";
	private static final String UNSCHEDULED_ICON = "switch-off-icon.png";

	/**
	 * List of all batch overviews shown in the table
	 */
	private ObservableList<BatchOverview> batchOverviews;

	/** Database connection of opened batches. **/
	private TransDbConnection transDbConnection;

	/**
	 * Tab into which this batch overview is loaded
	 */
	private BatchOverviewTab batchOverviewTab;

	@Inject
	private BatchDAO batchDAO;

	public BatchOverviewCTL()
	{
		LOGGER.config("Constructor called");
	}

	/**
	 * Stores the connection, overview list and tab that later actions and validation read, then
	 * wires the table. The tab stored here is what lets onValidateActiveBatches proceed.
	 */
	public void init(final BatchOverview batchView, final BatchOverviewTab batchViewTab)
	{
		this.transDbConnection = batchView.getDbConnection();
		this.batchOverviews = batchView.getBatchOverviews();
		this.batchOverviewTab = batchViewTab;

		// The table shows the overview's own observable list, so changes to that list appear in
		// the table.
		batchOverviewTableView.setItems(this.batchOverviews);
		initContext(batchView, batchViewTab);
		batchOverviewTableView.setOnMouseClicked(event ->
		{
			// Only a primary-button double click opens the batch. Consuming the event keeps it
			// from reaching further handlers.
			if (UserInputUtil.isPrimaryDoubleClick(event))
			{
				gotToBatchAction(batchView);
				event.consume();
			}
		});
		initColumns(batchView);
		// Apply table filter
		TableFilter.forTableView(batchOverviewTableView).lazy(true).apply();
	}

	private void initContext(final BatchOverview batchView, final BatchOverviewTab batchViewTab)
	{
		// Each new row gets its own menu, items and bindings, and the icon images are loaded again
		// for every row created.
		batchOverviewTableView.setRowFactory(tableView ->
		{

			final Image scheduleIconImage = new Image(Objects.requireNonNull(BatchOverviewCTL.class.getResourceAsStream(SCHEDULED_ICON)));
			final Image unscheduleIconImage = new Image(Objects.requireNonNull(BatchOverviewCTL.class.getResourceAsStream(UNSCHEDULED_ICON)));
			final TableRow<BatchOverview> row = new TableRow<>();
			final ContextMenu rowMenu = new ContextMenu();

			final MenuItem goToBatch = new MenuItem("Go to Batch", IconService.getIconAsImageView(IconSize.PIX16, Icon.BATCH));
			final MenuItem runBatch = new MenuItem("Run Batch", IconService.getIconAsImageView(IconSize.PIX16, Icon.RUN));
			final MenuItem goToLastRun = new MenuItem("Go to Last Run", IconService.getIconAsImageView(IconSize.PIX16, Icon.RUNS_FINISHED));
			final MenuItem scheduled = new MenuItem("Schedule", new ImageView(scheduleIconImage));
			final MenuItem unscheduled = new MenuItem("Unschedule", new ImageView(unscheduleIconImage));

			// Go to Last Run is disabled when the row's last instance id is negative; for example,
			// -1 disables it, while 0 or more enables it.
			goToLastRun.disableProperty().bind(Bindings.selectLong(row.itemProperty(), "lastBatchInstanceId").lessThan(0));
			// Schedule appears only for a row whose frequency is not On Demand and whose flag is
			// N. Unschedule mirrors this for Y, so at most one of the two is visible per row.
			scheduled.visibleProperty().bind(
					(Bindings.selectString(row.itemProperty(), "frequency").isNotEqualTo("On Demand"))
							.and(Bindings.selectString(row.itemProperty(), "isEnabled").isEqualTo("N")));
			unscheduled.visibleProperty().bind(
					(Bindings.selectString(row.itemProperty(), "frequency").isNotEqualTo("On Demand"))
							.and(Bindings.selectString(row.itemProperty(), "isEnabled").isEqualTo("Y")));

			goToBatch.setOnAction(actionEvent -> gotToBatchAction(batchView));
			runBatch.setOnAction(actionEvent ->
			{
				// loadBatchAction returns null when nothing is selected or the load failed and was
				// already reported, so no run is started then.
				final Batch batch = loadBatchAction(batchView);
				if (batch != null)
					runElementService.openDialogAndExecuteRunAndOpenTab(
							batch.getDbConnection(),
							Collections.singletonList(new RunElement("B", batch.getMappedPK().getId(), batch.getName())),
							batchViewTab);
			});
			goToLastRun.setOnAction(actionEvent ->
			{
				try
				{
					// Load the Run and open its tab
					final BatchOverview bo = batchOverviewTableView.getSelectionModel().getSelectedItem();
					// Uses the table's selected item. Any exception here, including one caused by
					// an empty selection, is logged and shown by the catch below.
					final long runId = bo.getLastBatchInstanceId();
					final Run run = new Run(batchView.getDbConnection(), runId);
					editorTabs.addRunTab(run);
				}
				catch (final Exception e)
				{
					LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load last run", e);
				}
			});
			// Both items share one path: load the batch, set the flag, save it, reload the tab.
			scheduled.setOnAction(actionEvent -> saveAndLoadBatchAction(batchView, batchViewTab, "Y"));
			unscheduled.setOnAction(actionEvent -> saveAndLoadBatchAction(batchView, batchViewTab, "N"));

			rowMenu.getItems().addAll(goToBatch, runBatch, goToLastRun, scheduled, unscheduled);

			// Items the user has no right for are removed from this row's menu, checked once when
			// the row is created.
			if (!authorization.isAuthorized(batchView.getDbConnection(), Right.EDITOR_BATCHES_BATCH_EXECUTE))
				rowMenu.getItems().remove(runBatch);
			if (!authorization.isAuthorized(batchView.getDbConnection(), Right.EDITOR_BATCHES_BATCH_UPDATE))
			{
				rowMenu.getItems().remove(scheduled);
				rowMenu.getItems().remove(unscheduled);
			}

			// Only display context menu for non-null items:
			row.contextMenuProperty().bind(
					Bindings.when(Bindings.isNotNull(row.itemProperty()).or(row.disableProperty()))
							.then(rowMenu)
							.otherwise((ContextMenu) null));

			return row;
		});
	}

	/**
	 * Loads the full batch for the table's current selection through the model. Returns null if
	 * nothing is selected or the load throws; in the latter case the error is logged and shown
	 * first.
	 */
	private Batch loadBatchAction(final BatchOverview batchView)
	{
		Batch batch = null;
		try
		{
			final BatchOverview batchOverview = batchOverviewTableView.getSelectionModel().getSelectedItem();
			if (batchOverview != null)
			{
				batch = transDbModel.loadBatchById(batchView.getDbConnection(), batchOverview.getId());
			}
		}
		catch (final Exception e)
		{
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load batch", "#" + batchView.getMappedPK().getId(), e);
		}
		return batch;
	}

	/**
	 * Sets the enabled flag to Y or N and saves it through the model call that also sets the next
	 * start date. The tab is reloaded whether or not the save succeeded, but not when loading
	 * returned null.
	 */
	private void saveAndLoadBatchAction(final BatchOverview batchView, final BatchOverviewTab batchViewTab, final String enabled)
	{
		final Batch batch = loadBatchAction(batchView);
		if (batch == null)
			return;
		batch.setIsEnabled(enabled);
		try
		{
			transDbModel.saveBatchWithContentCommitAndSetNextStartDate(batch);
		}
		catch (final Exception e)
		{
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save batch", "#" + batch.getMappedPK().getId(), e);
		}
		batchViewTab.load();
	}

	/**
	 * Opens the selected batch in its own editor tab, and does nothing when loading returned null.
	 */
	private void gotToBatchAction(final BatchOverview batchView)
	{
		final Batch batch = loadBatchAction(batchView);
		if (batch != null)
		{
			editorTabs.addBatchTab(batch);
		}
	}

	private void initColumns(final BatchOverview batchView)
	{
		// The id and last-instance-id columns get values but are hidden.
		colId.setCellValueFactory(new PropertyValueFactory<>("id"));
		colId.setVisible(false);
		colName.setCellValueFactory(new PropertyValueFactory<>("name"));
		colFrequency.setCellValueFactory(new PropertyValueFactory<>("frequency"));
		colIsEnabled.setCellFactory(CheckBoxTableCell.forTableColumn(colIsEnabled));
		// The checkbox value is derived from the Y/N string: Y gives checked, anything else
		// unchecked. Toggling it records the new Y or N for that batch id in the overview through
		// addBatchId; the row object itself is not changed here.
		colIsEnabled.setCellValueFactory(cellData ->
		{
			final String elementType = cellData.getValue().getIsEnabled();
			final BooleanProperty property = new SimpleBooleanProperty();
			property.set("Y".equals(elementType));
			property.addListener((observable, oldValue, newValue) -> batchView.addBatchId(cellData.getValue().getId(),
					newValue ? "Y" : "N"));
			return property;
		});
		colNextStartDate.setCellValueFactory(new PropertyValueFactory<>("nextStartDate"));
		colNextStartDate.setCellFactory(dateTimeCellFactory);
		colFolderName.setCellValueFactory(new PropertyValueFactory<>("folderName"));
		colLastStartDate.setCellValueFactory(new PropertyValueFactory<>("lastStartDate"));
		colLastStartDate.setCellFactory(dateTimeCellFactory);
		colLastEndDate.setCellValueFactory(new PropertyValueFactory<>("lastEndDate"));
		colLastEndDate.setCellFactory(dateTimeCellFactory);
		colLastDuration.setCellValueFactory(new PropertyValueFactory<>("lastDuration"));
		colLastBatchInstanceId.setCellValueFactory(new PropertyValueFactory<>("lastBatchInstanceId"));
		colLastBatchInstanceId.setVisible(false);
	}

	/**
	 * Shared by the three date columns. Because cells are reused, the text is cleared for empty or
	 * null items; all other values are formatted by TimeUtil.
	 */
	private final Callback<TableColumn<BatchOverview, LocalDateTime>, TableCell<BatchOverview, LocalDateTime>> dateTimeCellFactory = column -> new TableCell<>()
	{
		@Override
		protected void updateItem(final LocalDateTime item, final boolean empty)
		{
			super.updateItem(item, empty);
			if (item != null && !empty)
			{
				setText(TimeUtil.format(item));
			}
			else
			{
				setText(null);
			}
			setGraphic(null);
		}
	};

	/**
	 * Run static validation for the enabled batches of the overview in the background and
	 * raise a dialog to present the cyclic dependencies found.
	 */
	public void onValidateActiveBatches()
	{
		// Before init the tab and connection are unset, so nothing runs.
		if (batchOverviewTab == null)
			return;

		batchOverviewTab.setBusy(true, "Batch overview validation...");
		// Read right after setBusy and passed to clearBusy from both completion paths, so each
		// clear refers to this request.
		final int busyEpoch = batchOverviewTab.getBusyEpoch();

		final ThreadPool threadPool = BeanProvider.getBean(ThreadPool.class);
		threadPool.execute(() ->
		{
			try
			{
				// Only rows flagged Y are validated, and each one is loaded in full by its id
				// before validation.
				final List<BatchOverview> enabledBatchOverviews = batchOverviews.stream().filter(bo -> bo.getIsEnabled().equals("Y"))
						.toList();
				final List<Batch> batches = new ArrayList<>();
				for (final BatchOverview bo : enabledBatchOverviews)
				{
					final MappedLongProperty batchId = new MappedLongProperty(null, bo.getMappedPK().getId());
					final Batch batch = batchDAO.load(transDbConnection, batchId);
					batches.add(batch);
				}

				final List<BatchValidationResult> results = runElementService.collectBatchOverviewValidation(transDbConnection, batches);

				// Results are handed back to the FX thread. Busy is cleared before the closed-tab
				// check, so it is cleared even when the results are dropped.
				Platform.runLater(() ->
				{
					batchOverviewTab.clearBusy(busyEpoch);
					// If view got closed, disregard the results
					if (batchOverviewTab.getTabPane() == null)
						return;
					runElementService.showCyclicDependencies(transDbConnection, results, batchOverviewTab);
				});
			}
			catch (final Exception e)
			{
				Platform.runLater(() ->
				{
					batchOverviewTab.clearBusy(busyEpoch);
					// Reports the wrapped cause when there is one, so the dialog shows the
					// underlying error rather than its wrapper.
					LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Validate active batches", e.getCause() != null ? e.getCause() : e);
				});
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL#cleanUp()
	 */
	@Override
	public void cleanUp()
	{
		super.cleanUp();
	}
}
