package de.galvevel.workbench.gui.editor.model.entity.transdb.batch;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLocalDateTimeProperty;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.RootItems;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.editor.tree.item.batch.BatchOverviewItem;
import de.galvevel.workbench.gui.editor.tree.item.batch.BatchesRootItem;
import de.galvevel.workbench.log.LogUtilities;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * <p>
 * Entity class for a batch overview.
 * </p>
 *
 */
public class BatchOverview extends TreeElementEntity {
    private static final Logger LOGGER = Logger.getLogger(BatchOverview.class.getName());

    /** Batch ID of this batch view. */
    private MappedLongProperty batchId;

    /** Batch name */
    private MappedStringProperty batchName;

    /** Next date starting this batch view. */
    private MappedLocalDateTimeProperty nextStartDt;

    /** Last date starting this batch view. */
    private MappedLocalDateTimeProperty lastStartDt;

    /** Last date finishing this batch view. */
    private MappedLocalDateTimeProperty lastEndDt;

    /** Frequency of this batch view. */
    private MappedStringProperty frequency;

    /** Is enabled */
    private MappedStringProperty isEnabled;

    /** Name of folder */
    private MappedStringProperty folderName;

    /** Last duration */
    private MappedStringProperty lastDuration;

    /**
     * The id of the last batch instance of this batch.
     */
    private MappedLongProperty lastBatchInstanceId;

    /** A list containing all batch views. */
    private ObservableList<BatchOverview> batchOverview;

    /** Map of all available batch ids */
    private final Map<Long, String> batchIdMap = new HashMap<>();

    /**
     * Default constructor.
     */
    public BatchOverview() {
        // setName writes to the batchName column property, which is only assigned inside mapTable.
        // That table mapping must therefore already have run when this body executes. The label is
        // stored as the BATCH_NAME value, not in a separate field.
        setName("Batch Overview");
    }

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // The mapped fields are assigned here, not in their declarations. They must keep no
        // initializers: a field initializer would run after this mapping and overwrite the
        // assigned property with null. BATCH_ID is both the primary key and the batchId column, so
        // getId and the key read the same value.
        return MappedEntity.mapTable(
                "VW_BATCH_OVERVIEW",
                new MappedLongPrimaryKey("BATCH_ID", MappedPrimaryKey.Generator.SQ_SQTS_OBJ))
                .mapColumn(batchId = new MappedLongProperty("BATCH_ID"))
                .mapColumn(batchName = new MappedStringProperty("BATCH_NAME"))
                .mapColumn(frequency = new MappedStringProperty("FREQUENCY"))
                .mapColumn(isEnabled = new MappedStringProperty("IS_ENABLED"))
                .mapColumn(nextStartDt = new MappedLocalDateTimeProperty("NEXT_START_DT"))
                .mapColumn(folderName = new MappedStringProperty("FOLDER_NAME"))
                .mapColumn(lastStartDt = new MappedLocalDateTimeProperty("LAST_START_DT"))
                .mapColumn(lastEndDt = new MappedLocalDateTimeProperty("LAST_END_DT"))
                .mapColumn(lastDuration = new MappedStringProperty("LAST_DURATION"))
                .mapColumn(lastBatchInstanceId = new MappedLongProperty("LAST_BATCH_INSTANCE_ID")
                );
    }

    @Override
    public Long getId() {
        // This is the BATCH_ID column, the same column used as the primary key of
        // VW_BATCH_OVERVIEW.
        return batchId.getValue();
    }

    @Override
    public void setId(Long id) {
        batchId.setValue(id);
    }

    public LongProperty idProperty() {
        return batchId.valueProperty();
    }

    public String getIdColumnName() {
        return batchId.getColumnName();
    }

    /**
     * @return The id of the last batch instance of this batch.
     */
    public Long getLastBatchInstanceId() {
        return lastBatchInstanceId.getValue();
    }

    /**
     * @param lastBatchInstanceId The id of the last batch instance of this batch.
     */
    public void setLastBatchInstanceId(Long lastBatchInstanceId) {
        this.lastBatchInstanceId.setValue(lastBatchInstanceId);
    }

    /**
     * @return The value property of last batch instance id.
     */
    public LongProperty lastBatchInstanceIdProperty() {
        return lastBatchInstanceId.valueProperty();
    }

    /**
     * @return The column name of the value property.
     */
    public String getLastBatchInstanceIdColumnName() {
        return lastBatchInstanceId.getColumnName();
    }


    @Override
    public String getName() {
        // The entity name is the BATCH_NAME column value, so a rename changes the mapped batch
        // name.
        return batchName.getValue();
    }

    @Override
    public void setName(String name) {
        batchName.setValue(name);
    }

    @Override
    public StringProperty nameProperty() {
        return batchName.valueProperty();
    }

    public String getNameColumnName() {
        return batchName.getColumnName();
    }

    /**
     * @return The next start date of this batch view.
     */
    public LocalDateTime getNextStartDate() {
        return nextStartDt.getValue();
    }

    /**
     * @param nextStartDate The next start date of the batch view.
     */
    public void setNextStartDate(LocalDateTime nextStartDate) {
        nextStartDt.setValue(nextStartDate);
    }

    /**
     * @return The value property of next start date.
     */
    public ObjectProperty<LocalDateTime> nextStartDateProperty() {
        return nextStartDt.valueProperty();
    }

    /**
     * @return The column name of the value property.
     */
    public String getNextStartDateColumnName() {
        return nextStartDt.getColumnName();
    }

    /**
     * @return The last start date of this batch view.
     */
    public LocalDateTime getLastStartDate() {
        return lastStartDt.getValue();
    }

    /**
     * @param lastStartDate The last start date of the batch view.
     */
    public void setLastStartDate(LocalDateTime lastStartDate) {
        lastStartDt.setValue(lastStartDate);
    }

    /**
     * @return The value property of last start date.
     */
    public ObjectProperty<LocalDateTime> lastStartDateProperty() {
        return lastStartDt.valueProperty();
    }

    /**
     * @return The column name of the value property.
     */
    public String getLastStartDateColumnName() {
        return lastStartDt.getColumnName();
    }

    /**
     * @return The last end date of this batch view.
     */
    public LocalDateTime getLastEndDate() {
        return lastEndDt.getValue();
    }

    /**
     * @param lastEndDate The last end date of the batch view.
     */
    public void setLastEndDate(LocalDateTime lastEndDate) {
        lastEndDt.setValue(lastEndDate);
    }

    /**
     * @return The value property of last end date.
     */
    public ObjectProperty<LocalDateTime> lastEndDateProperty() {
        return lastEndDt.valueProperty();
    }

    /**
     * @return The column name of the value property.
     */
    public String getLastEndDateColumnName() {
        return lastEndDt.getColumnName();
    }

    /**
     * @return The frequency of the batch view.
     */
    public String getFrequency() {
        return frequency.getValue();
    }

    /**
     * @param frequency The frequency of the batch view.
     */
    public void setFrequency(String frequency) {
        this.frequency.setValue(frequency);
    }

    public StringProperty frequencyProperty() {
        return frequency.valueProperty();
    }

    public String getFrequencyColumnName() {
        return frequency.getColumnName();
    }

    /**
     * @return The folder name of the batch view.
     */
    public String getFolderName() {
        return folderName.getValue();
    }

    /**
     * @param folderName The folder name of the batch view.
     */
    public void setFolderName(String folderName) {
        this.folderName.setValue(folderName);
    }

    /**
     * @return The value property of folder name.
     */
    public StringProperty folderNameProperty() {
        return folderName.valueProperty();
    }

    /**
     * @return The column name of the value property.
     */
    public String getfolderNameColumnName() {
        return folderName.getColumnName();
    }


    /**
     * @return The last duration of the batch view.
     */
    public String getLastDuration() {
        return lastDuration.getValue();
    }

    /**
     * @param lastDuration The last duration of the batch view.
     */
    public void setLastDuration(String lastDuration) {
        this.lastDuration.setValue(lastDuration);
    }


    /**
     * @return The value property of last duration.
     */
    public StringProperty lastDurationProperty() {
        return lastDuration.valueProperty();
    }

    /**
     * @return The column name of the value property.
     */
    public String getlastDurationColumnName() {
        return lastDuration.getColumnName();
    }

    /**
     * @return The "enabled" indicator of the batch view.
     */
    public String getIsEnabled() {
        return isEnabled.getValue();
    }

    /**
     * @param isEnabled The "enabled" indicator of the batch view.
     */
    public void setIsEnabled(String isEnabled) {
        this.isEnabled.setValue(isEnabled);
    }

    /**
     * @return The value property of isEnabled.
     */
    public StringProperty isEnabledProperty() {
        return isEnabled.valueProperty();
    }

    /**
     * @return The column name of the value property.
     */
    public String getIsEnabledColumnName() {
        return isEnabled.getColumnName();
    }

    /**
     * Retrieve all batchViews.
     *
     * @return Return all batchViews.
     */
    public ObservableList<BatchOverview> getBatchOverviews() {
        // This stays null until setBatchOverviews is called, and it is not filled by mapTable.
        return batchOverview;
    }

    /**
     * Set batchOverview as a list to handle this setting.
     *
     * @param batchViewList
     *            List of batchViews
     */
    public void setBatchOverviews(ObservableList<BatchOverview> batchViewList) {
        // This keeps the caller's list reference, so later changes to that list are visible here.
        batchOverview = batchViewList;
    }

    /**
     * Retrieve the enabled indicator stored for a batch id.
     *
     * @param batchId
     *            Search key will be batchId.
     * @return The enabled indicator stored for the batch id, or null if none is stored.
     */
    public String getEnabledBatchId(Long batchId) {
        // This returns null both for an id that was never added and for an id added with a null
        // indicator.
        return batchIdMap.get(batchId);
    }

    public void clearBatchIdList() {
        // This only empties the id-to-indicator map. The mapped columns and the overview list are
        // left unchanged.
        batchIdMap.clear();
    }

    /**
     * Add single batchId to batch id list.
     *
     * @param batchId
     *            Single batch id.
     * @param enabled
     *            Enabled or not
     */
    public void addBatchId(Long batchId, String enabled) {
        // Adding the same id again replaces its earlier indicator. A null id or a null indicator
        // is accepted by the HashMap.
        batchIdMap.put(batchId, enabled);
    }

    @Override
    public TransDbConnection getDbConnection() {
        // A connection of another type throws ClassCastException here. In visit, that exception is
        // caught and logged.
        return (TransDbConnection) super.getDbConnection();
    }

    /**
     * Visit this entity's associated batch overview tree item and pass this tree item to the given consumer function.
     * Visiting a tree item means, this tree item becomes the current tree item in the tree view.
     *
     * @param visitor The consumer to be called with the associated tree item.
     */
    @Override
    public void visit(Consumer<EditorTreeItem> visitor) {
        // Every failure, including one thrown by the visitor itself, is logged and shown in a
        // dialog instead of being propagated.
        try {
            TransDbConnection transDbConnection = getDbConnection();
            ConnectionItem connectionItem = TreeNavigation.getConnectionItem(transDbConnection);
            // Without a tree item for this connection, the visitor is never called.
            if (connectionItem != null) {
                BatchesRootItem batchesRootItem = RootItems.getBatchesRootItem(connectionItem);
                // Every BatchOverview instance on the same connection visits this one shared
                // overview item, not an item per batch.
                BatchOverviewItem batchesOverView = RootItems.getBatchesOverViewItem(batchesRootItem);
                visitor.accept(batchesOverView);
            }
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Navigate to batch overview", e);
        }
    }
}
