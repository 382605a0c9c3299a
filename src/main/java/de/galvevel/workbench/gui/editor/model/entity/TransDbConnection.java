/*
 * Extends a database connection with the editor state of a transformation repository: which sheet
 * or batch is being edited, per-artifact and per-project edit flags, and whether connection
 * settings are being edited. Entering sheet or batch edit mode records the item's id, sets its
 * flag and starts the auto-rollback timer with the caller's action. Leaving that mode resets the
 * id to Long.MIN_VALUE and stops the timer. The flags are JavaFX properties that controls can bind
 * to, and editInTransDbConnectionProperty merges several of them into one binding.
 */
package de.galvevel.workbench.gui.editor.model.entity;

import de.datasqill.serverinterface.ServiceClient;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.datasource.ServiceClientBridge;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.controls.listview.SimpleListViewText;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.FolderEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.WritableBooleanValue;
import javafx.util.Callback;

public class TransDbConnection extends DbConnection implements SimpleListViewText {

    private static final Logger LOGGER = Logger.getLogger(TransDbConnection.class.getName());

    private Folder folder;
    private BatchFolder batchFolder;

    private final BooleanProperty editSheet = new SimpleBooleanProperty(false);
    /**
     * Long.MIN_VALUE marks that no sheet is being edited; the batch and batch view ids use the
     * same marker.
     */
    private final LongProperty editSheetId = new SimpleLongProperty(Long.MIN_VALUE);

    private final BooleanProperty editBatch = new SimpleBooleanProperty(false);
    private final LongProperty editBatchId = new SimpleLongProperty(Long.MIN_VALUE);

    private final BooleanProperty editBatchView = new SimpleBooleanProperty(false);
    private final LongProperty editBatchViewId = new SimpleLongProperty(Long.MIN_VALUE);

    private final BooleanProperty editSettingsConnections = new SimpleBooleanProperty(false);
    /**
     * Filled lazily by editArtifactProperty and editProjectProperty, with one property per id,
     * each created as false.
     */
    private final Map<Long, BooleanProperty> artifactEditModeMap = new HashMap<>();
    private final Map<Long, BooleanProperty> projectEditModeMap = new HashMap<>();
    private FolderEntity folderEntity;
    private String transformationEnvironmentUuid;
    private DomainInstance domainInstance;

    public TransDbConnection(String name, String url, String usr, String pwd) {
        super(name, url, usr, pwd);
        // With a null or empty URL, a built-in default JDBC URL is used instead.
        if (url == null || url.isEmpty()) {
            setUrl("jdbc:h2:tcp:localhost:9092/datasqill;AUTOCOMMIT=false;SCHEMA=DATASQILL_REPOSITORY");
        }
    }

    /**
     * Copies the id, connection, REST addresses, parent id, domain id, color, password and
     * environment uuid. Folders, folder entity, domain instance and all edit-mode properties are
     * not copied, so the copy starts with every flag false.
     */
    public TransDbConnection createCopy() {
        TransDbConnection db = new TransDbConnection(getName(), getUrl(), getUsr(), getPwd());
        db.getMappedPK().setId(getMappedPK().getId());
        db.setConnection(getConnection());
        db.setRestBaseUri(getRestBaseUri());
        db.setAltRestBaseUri(getAltRestBaseUri());
        db.setDatabaseParentId(getDatabaseParentId());
        db.setDomainId(getDomainId());
        db.setColor(getColor());
        db.setPwd(getPwd());
        db.setTransformationEnvironmentUuid(getTransformationEnvironmentUuid());
        return db;
    }

    public void setDomainInstance(DomainInstance domainInstance) {
        this.domainInstance = domainInstance;
    }

    @Override
    public DomainInstance getDomainInstance() {
        return domainInstance;
    }

    @Override
    protected ServiceClient createServiceClient(List<String> restUrls) {
        // The service client gets the given REST URLs, the "gui" tag and this connection.
        return new ServiceClientBridge(restUrls,"gui", this);
    }

    public void editSheetMode(Sheet sheetToBlock, Callback<Void, Void> rollBackAction) {
        // The id is set before the flag, so listeners reacting to the flag already see the new id.
        editSheetId.set(sheetToBlock.getMappedPK().getId());
        editSheet.set(true);
        LOGGER.config("start awayTimer on Sheet ");
        // The rollback action runs only if the user shows no activity for two hours: one hour
        // until the warning, then one more hour.
        getAutoRollbackTimerOnConnection().startAutoRollbackTimer(rollBackAction);
    }

    private AutoRollbackTimerOnConnection getAutoRollbackTimerOnConnection() {
        return BeanProvider.getBean(AutoRollbackTimerOnConnection.class);
    }

    public void viewSheetMode() {
        editSheetId.set(Long.MIN_VALUE);
        editSheet.set(false);
        LOGGER.config("stop awayTimer on Sheet ");
        getAutoRollbackTimerOnConnection().stop();
    }


    public void editBatchMode(Batch batchToBlock, Callback<Void, Void> rollBackAction) {
        // Same order as for sheets: the id first, then the flag, then the timer.
        editBatchId.set(batchToBlock.getMappedPK().getId());
        editBatch.set(true);
        LOGGER.config("start awayTimer on Batch ");
         getAutoRollbackTimerOnConnection().startAutoRollbackTimer(rollBackAction);
    }

    public void viewBatchMode() {
        editBatchId.set(Long.MIN_VALUE);
        editBatch.set(false);
        LOGGER.config("stop awayTimer on Batch ");
        getAutoRollbackTimerOnConnection().stop();
    }

    public void editSettingsConnectionsMode() {
        editSettingsConnections.set(true);
    }

    public void viewSettingsConnectionsMode() {
        editSettingsConnections.set(false);
    }

    /**
     * Drops the folder references and unbinds the sheet and batch properties so outside bindings
     * stop driving them, then stops the timer.
     */
    public void clearReferences() {
        folder = null;
        batchFolder = null;
        editSheet.unbind();
        editSheetId.unbind();
        editBatch.unbind();
        editBatchId.unbind();
        editBatchView.unbind();
        editBatchViewId.unbind();
        if(getAutoRollbackTimerOnConnection() != null) {
            getAutoRollbackTimerOnConnection().stop();
        }
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public BatchFolder getBatchFolder() {
        return batchFolder;
    }

    public void setBatchFolder(BatchFolder batchFolder) {
        this.batchFolder = batchFolder;
    }


    public String getTransformationEnvironmentUuid() {
        return transformationEnvironmentUuid;
    }

    public void setTransformationEnvironmentUuid(String transformationEnvironmentUuid) {
        this.transformationEnvironmentUuid = transformationEnvironmentUuid;
    }

    public boolean editSheet() {
        return editSheet.get();
    }

    public BooleanProperty editArtifactProperty(Long artifactId) {
        // The same id always returns the same property instance, so earlier bindings keep tracking
        // it.
        artifactEditModeMap.computeIfAbsent(artifactId, k -> new SimpleBooleanProperty(false));
        return artifactEditModeMap.get(artifactId);
    }

    public BooleanProperty editProjectProperty(Long projectId) {
        projectEditModeMap.computeIfAbsent(projectId, k -> new SimpleBooleanProperty(false));
        return projectEditModeMap.get(projectId);
    }

    public BooleanProperty editSheetProperty() {
        return editSheet;
    }

    public boolean editThisSheet(Sheet sheet) {
        // True only if sheet editing is on and the stored id equals this sheet's id.
        return editSheet() && editSheetId() == sheet.getMappedPK().getId();
    }

    public BooleanBinding editThisSheetProperty(Sheet sheet) {
        // The live form of editThisSheet; each call builds a new binding that follows both the
        // flag and the stored id.
        return editSheetProperty().and(editSheetIdProperty().isEqualTo(sheet.getMappedPK().getId()));
    }

    public BooleanBinding notEditThisSheetProperty(Sheet sheet) {
        return editThisSheetProperty(sheet).not();
    }

    public long editSheetId() {
        return editSheetId.get();
    }

    public LongProperty editSheetIdProperty() {
        return editSheetId;
    }

    public boolean editBatch() {
        return editBatch.get();
    }

    public BooleanProperty editBatchProperty() {
        return editBatch;
    }

    public boolean editThisBatch(Batch batch) {
        return editBatch() && editBatchId() == batch.getMappedPK().getId();
    }

    public BooleanBinding editThisBatchProperty(Batch batch) {
        return editBatchProperty().and(editBatchIdProperty().isEqualTo(batch.getMappedPK().getId()));
    }

    public long editBatchId() {
        return editBatchId.get();
    }

    public LongProperty editBatchIdProperty() {
        return editBatchId;
    }

    public BooleanProperty editBatchViewProperty() {
        return editBatchView;
    }

    public boolean editSettingsConnections() {
        return editSettingsConnections.get();
    }

    public BooleanProperty editSettingsConnectionsProperty() {
        return editSettingsConnections;
    }

    public BooleanBinding editInTransDbConnectionProperty() {
        // True while a batch, a sheet, any artifact or the connection settings are in edit mode.
        return
                (editBatch.or(editSheet).or(anyArtifactInEditMode())).or(editSettingsConnections);
    }

    /**
     * The binding depends on the artifact properties that are in the map when it is built; a
     * property added later is read only when one of those dependencies invalidates the binding.
     */
    private BooleanBinding anyArtifactInEditMode() {
        return Bindings.createBooleanBinding(
                () -> artifactEditModeMap.values().stream().anyMatch(WritableBooleanValue::get),
                artifactEditModeMap.values().toArray(new BooleanProperty[0])
        );
    }

    public boolean isTransDBInEditMode() {
        return editInTransDbConnectionProperty().get();
    }



    @Override
    public String getListViewText() {
        // An id of 0 gets the "C" suffix and any other id gets "T"; for example, a connection
        // named Prod with id 0 shows as "Prod [C]".
        String type = 0L == this.getMappedPK().getId() ? "C" : "T";
        return getName() + " [" + type + "]";
    }


    @Override
    public String getListViewToolTipText() {
        return null;
    }

    public FolderEntity getFolderEntity() {
        return folderEntity;
    }

    public void setFolderEntity(FolderEntity folderEntity) {
        this.folderEntity = folderEntity;
    }

    @Override
    public void visit(Consumer<EditorTreeItem> visitor) {
        // Looks up the tree item for this connection and hands it to the visitor.
        ConnectionItem connectionItem = TreeNavigation.getConnectionItem(this);
        visitor.accept(connectionItem);
    }
}
