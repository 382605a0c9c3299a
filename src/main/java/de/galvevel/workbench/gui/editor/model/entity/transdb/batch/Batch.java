/*
 * Represents one row of VV_SQTS_BATCH as an editable tree element, each mapped column held as an
 * observable JavaFX property. Elements, dependencies and notifications sit in observable lists the
 * mapping does not fill; callers hand them in through setters that replace contents in place.
 * copyAttributesFrom builds a copy of another batch, re-keying every child to this batch's id and
 * preparing it for insert. visit resolves the folder ancestry through the tree service and passes
 * the batch's editor tree item to a visitor.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch;

import de.datasqill.entity.tree.FolderType;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLocalDateProperty;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.dependency.BatchDependency;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element.BatchElement;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.nextrun.BatchNextRun;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.notification.BatchNotification;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.RootItems;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.rest.TreeServiceClient;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Batch extends TreeElementEntity {
    /**
     * Used only by visit to record navigation failures as warnings.
     */
    private static final Logger LOGGER = Logger.getLogger(Batch.class.getName());

    /**
     * Held outside the mapping; copyAttributesFrom assigns the other batch's instance, so both
     * batches then share one EditInfo.
     */
    private EditInfo batchEditInfo;

    // helper lists, batch elements, dependencies and notifications. Do not map automatically.
    private ObservableList<BatchElement> batchElements;
    /**
     * Like batchElements, null until first requested through its getter or rebuilt by
     * copyAttributesFrom.
     */
    private ObservableList<BatchDependency> batchDependencies;
    private ObservableList<BatchNotification> batchNotifications;

    // observable object for next run info
    private final ObjectProperty<BatchNextRun> batchNextRunObjectProperty = new SimpleObjectProperty<>();

    // properties
    private MappedStringProperty name;
    /**
     * These fields, like name, are created only inside mapTable, so the accessors below depend on
     * the mapping having run.
     */
    private MappedLocalDateProperty startFromDate;
    private MappedStringProperty frequency;
    private MappedLongProperty dayOffset;
    private MappedLongProperty timeOffset;
    private MappedStringProperty preconditionQuery;
    private MappedLongProperty preconditionPollingInterval;
    /**
     * The enabled flag is kept as a string and passed on unconverted.
     */
    private MappedStringProperty isEnabled;
    /**
     * Also returned by getParentId, linking the batch to its folder in the tree.
     */
    private MappedLongProperty batchFolderId;
    /**
     * Maps the same BATCH_ORDER column that orderBy sorts on.
     */
    private MappedStringProperty order;

    public Batch() {
        batchEditInfo = new EditInfo();
    }

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // Key values come from the SQ_SQTS_RUN generator; BatchDAO sorts loaded batches by the
        // BATCH_ORDER set here, read back through getOrderBy.
        return mapTable("VV_SQTS_BATCH", new MappedLongPrimaryKey("SQTS_BATCH_ID", MappedPrimaryKey.Generator.SQ_SQTS_RUN))
                .orderBy("BATCH_ORDER")
                .mapColumn(name = new MappedStringProperty("BATCH_NAME"))
                .mapColumn(startFromDate = new MappedLocalDateProperty("START_FROM_DT"))
                .mapColumn(frequency = new MappedStringProperty("FREQUENCY"))
                .mapColumn(dayOffset = new MappedLongProperty("DAY_OFFSET"))
                .mapColumn(timeOffset = new MappedLongProperty("TIME_OFFSET"))
                .mapColumn(preconditionQuery = new MappedStringProperty("PRECONDITION_QUERY", null, true))
                .mapColumn(preconditionPollingInterval = new MappedLongProperty("PRECONDITION_POLLING_INTERVAL"))
                .mapColumn(isEnabled = new MappedStringProperty("IS_ENABLED"))
                .mapColumn(batchFolderId = new MappedLongProperty("SQTS_BATCH_FOLDER_ID"))
                .mapColumn(order = new MappedStringProperty("BATCH_ORDER"));
    }

    /**
     * Turns this batch into a copy of otherBatch. Each child list is rebuilt rather than shared:
     * every element, dependency and notification is recreated with this batch's id in its key, the
     * other key parts kept, then copied and passed through resetValuesForInsert, so this batch's
     * id should be set first. Name and order are not copied and next-run info is cleared.
     */
    public void copyAttributesFrom(Batch otherBatch) {
        batchEditInfo = otherBatch.getBatchEditInfo();
        batchElements = FXCollections.observableArrayList();
        for (BatchElement be : otherBatch.getBatchElements()) {
            // For example, an element of type T and id 42 from batch 7 becomes an element of this
            // batch with type T and id 42; the fourth argument is null.
            batchElements.add(new BatchElement(getMappedPK().getId(), be.getMappedPK().getElementType(), be.getMappedPK().getElementId(), null).copyAttributesFrom(be)
                    .resetValuesForInsert());
        }
        batchDependencies = FXCollections.observableArrayList();
        for (BatchDependency bd : otherBatch.getBatchDependencies()) {
            // Only the prior batch id is kept from the old key; the other side becomes this batch.
            batchDependencies.add(new BatchDependency(getMappedPK().getId(), bd.getMappedPK().getBatchIdPrior()).copyAttributesFrom(bd).resetValuesForInsert());
        }
        batchNotifications = FXCollections.observableArrayList();
        for (BatchNotification bn : otherBatch.getBatchNotifications()) {
            // One copy per event of the other batch, keyed by this batch and that event.
            batchNotifications.add(new BatchNotification(getMappedPK().getId(), bn.getMappedPK().getEvent()).copyAttributesFrom(bn).resetValuesForInsert());
        }
        this.startFromDate.setValue(otherBatch.getStartFromDate());
        this.frequency.setValue(otherBatch.getFrequency());
        this.dayOffset.setValue(otherBatch.getDayOffset());
        this.timeOffset.setValue(otherBatch.getTimeOffset());
        this.preconditionQuery.setValue(otherBatch.getPreconditionQuery());
        this.preconditionPollingInterval.setValue(otherBatch.getPreconditionPollingInterval());
        // Cleared rather than copied from otherBatch.
        setBatchNextRun(null);

        this.isEnabled.setValue(otherBatch.getIsEnabled());
        this.batchFolderId.setValue(otherBatch.getBatchFolderId());

    }

    // getters and setters

    @Override
    public String getName() {
        return name.getValue();
    }

    @Override
    public void setName(String name) {
        this.name.setValue(name);
    }

    @Override
    public StringProperty nameProperty() {
        return name.valueProperty();
    }

    public String getNameColumnName() {
        return name.getColumnName();
    }

    public LocalDate getStartFromDate() {
        return startFromDate.getValue();
    }

    public String getFrequency() {
        return frequency.getValue();
    }

    public void setFrequency(String frequency) {
        this.frequency.setValue(frequency);
    }

    public StringProperty frequencyProperty() {
        return frequency.valueProperty();
    }

    public long getDayOffset() {
        return dayOffset.getValue();
    }

    public LongProperty dayOffsetProperty() {
        return dayOffset.valueProperty();
    }

    public long getTimeOffset() {
        return timeOffset.getValue();
    }

    public LongProperty timeOffsetProperty() {
        return timeOffset.valueProperty();
    }

    public String getPreconditionQuery() {
        return preconditionQuery.getValue();
    }

    public long getPreconditionPollingInterval() {
        return preconditionPollingInterval.getValue();
    }

    public String getIsEnabled() {
        return isEnabled.getValue();
    }

    public void setIsEnabled(String isEnabled) {
        this.isEnabled.setValue(isEnabled);
    }

    public StringProperty isEnabledProperty() {
        return isEnabled.valueProperty();
    }

    public long getBatchFolderId() {
        return batchFolderId.getValue();
    }

    public void setBatchFolderId(long batchFolderId) {
        this.batchFolderId.setValue(batchFolderId);
    }

    public String getBatchFolderIdColumnName() {
        return batchFolderId.getColumnName();
    }

    public String getOrder() {
        return order.getValue();
    }

    public void setOrder(String order) {
        this.order.setValue(order);
    }

    /**
     * Creates an empty list on first access, so callers never get null. setBatchElements keeps
     * this instance, while copyAttributesFrom replaces it.
     */
    public ObservableList<BatchElement> getBatchElements() {
        // if there are no elements yet, create a new list
        if (batchElements == null) {
            batchElements = FXCollections.observableArrayList(new ArrayList<>());
        }
        return batchElements;
    }

    /**
     * Copies the contents into the existing list instead of storing the argument, so listeners on
     * the old list keep working.
     */
    public void setBatchElements(ObservableList<BatchElement> batchElements) {
        getBatchElements().clear();
        getBatchElements().addAll(batchElements);
    }

    /**
     * Same lazy creation as getBatchElements.
     */
    public ObservableList<BatchDependency> getBatchDependencies() {
        // if there are no elements yet, create a new list
        if (batchDependencies == null) {
            batchDependencies = FXCollections.observableArrayList(new ArrayList<>());
        }
        return batchDependencies;
    }

    /**
     * Same in-place replacement as setBatchElements.
     */
    public void setBatchDependencies(ObservableList<BatchDependency> batchDependencies) {
        getBatchDependencies().clear();
        getBatchDependencies().addAll(batchDependencies);
    }

    /**
     * Same lazy creation as getBatchElements.
     */
    public ObservableList<BatchNotification> getBatchNotifications() {
        // if there are no elements yet, create a new list
        if (batchNotifications == null) {
            batchNotifications = FXCollections.observableArrayList(new ArrayList<>());
        }
        return batchNotifications;
    }

    /**
     * Same in-place replacement as setBatchElements.
     */
    public void setBatchNotifications(ObservableList<BatchNotification> batchNotifications) {
        getBatchNotifications().clear();
        getBatchNotifications().addAll(batchNotifications);
    }

    /**
     * Next-run info lives in an object property that mapTable does not map to any column.
     */
    public BatchNextRun getBatchNextRun() {
        return batchNextRunObjectProperty.getValue();
    }

    public void setBatchNextRun(BatchNextRun batchNextRun) {
        this.batchNextRunObjectProperty.setValue(batchNextRun);
    }

    public EditInfo getBatchEditInfo() {
        return batchEditInfo;
    }

    public void setBatchEditInfo(EditInfo batchEditInfo) {
        this.batchEditInfo = batchEditInfo;
    }

    @Override
    public TransDbConnection getDbConnection() {
        // Narrows the inherited connection; one of another DbConnection type throws
        // ClassCastException here.
        return (TransDbConnection) super.getDbConnection();
    }

    @Override
    public Long getParentId() {
        // The tree parent is the batch folder, so this reads the folder id column.
        return batchFolderId.getValue();
    }

    /**
     * Asks the tree service for the ancestors of the batch's folder, drops the first id (the
     * batches root), opens each remaining level below the connection's batches root, then finds
     * this batch in the last folder. For example, ancestors [1, 5, 12] with 1 as root become [5,
     * 12], so folder 12 is searched. Exceptions are logged and swallowed.
     */
    @Override
    public void visit(Consumer<EditorTreeItem> visitor) {

        // there is a list of parents to enter
        // find the connection
        DbConnection dbConnection = getDbConnection();
        // Without a connection item there is nothing to navigate, and the visitor is never called.
        ConnectionItem connectionItem = TreeNavigation.getConnectionItem(dbConnection);

        if (connectionItem != null) {
            // connection found - get client
            TreeServiceClient treeServiceClient = BeanProvider.getBean(TreeServiceClient.class);

            try {
                // get ancestors
                List<Long> folderHierarchy = treeServiceClient.loadTreeAncestors(getParentId(), FolderType.BATCHES_ID, getDbConnection());
                // An empty hierarchy skips navigation; otherwise index 0 is removed in place, so
                // the service's list must be mutable.
                if (!folderHierarchy.isEmpty()) {
                    // remove first element (batches root)
                    folderHierarchy.remove(0);
                    // get batches root for connection
                    EditorTreeItem batchesRootItem = RootItems.getBatchesRootItem(connectionItem);
                    // load children
                    EditorTreeItem parentItem = TreeNavigation.loadChildren(folderHierarchy, batchesRootItem);
                    // find batch in parent item
                    EditorTreeItem editorTreeItem = TreeNavigation.findItemInFolder(getId(), parentItem);
                    // visit the batch item
                    visitor.accept(editorTreeItem);
                }
            } catch (Exception e) {
                // ignore exceptions - cannot navigate to the batch
                LOGGER.warning(e.getMessage());
            }
        }
    }
}
