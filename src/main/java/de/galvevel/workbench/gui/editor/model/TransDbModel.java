/*
 * Keeps the list of TransDB connections shown by the editor and routes loading, saving and
 * deleting of folders, sheets, actions, objects, layouts, batches and runs to the injected DAOs.
 * The list is filled once in the constructor and again whenever a caller asks for a forced reload.
 * A connection becomes usable through loadConnection or ensureProjectDbOpen. Sheets are then
 * opened in the numbered loadSheet steps. Most edits write through a DAO, update the matching
 * in-memory list and mark the sheet dirty. Transactions are begun, committed and rolled back on
 * the entity's own connection, and every one of them goes through sheetDAO.
 */
package de.galvevel.workbench.gui.editor.model;

import de.datasqill.entity.tree.FolderType;
import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.entity.setbatchnextstartdate.SetBatchNextStartDateRequestPayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.workbench.db.jdbc.Connections;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolderDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchLockDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchOverview;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchOverviewDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.dependency.BatchDependency;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.dependency.BatchDependencyDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element.BatchElement;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element.BatchElementDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element.BatchElementQuery;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element.BatchElementQueryDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.nextrun.BatchNextRun;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.nextrun.BatchNextRunDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.notification.BatchNotification;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.notification.BatchNotificationDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunAction;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunActionCtxAct;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunActionCtxActDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunActionDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunBatch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunBatchCtxAct;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunBatchCtxActDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunBatchDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree.Run;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree.RunDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.FolderDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.SheetDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.SheetLockDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionJoinLayout;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionJoinLayoutDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionSmall;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionSmallDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionSource;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionSourceDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionTarget;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionTargetDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObjectDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObjectJoinLayout;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObjectJoinLayoutDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Layout;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.LayoutDAO;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.model.exceptions.FolderIsNotEmptyException;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.model.TransDbTableModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.ActionDialogModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.trigger.action.ActionTrigger;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.trigger.action.ActionTriggerDAO;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectUsagesDialog.ObjectUsage;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.FolderEntity;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.rest.TreeServiceClient;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.springframework.stereotype.Component;

/**
 * Model of a TransDB
 */
@Component
public class TransDbModel {

    private static final Logger LOGGER = Logger.getLogger(TransDbModel.class.getName());

    @Inject
    FolderDAO folderDAO;
    @Inject
    BatchFolderDAO batchFolderDAO;
    @Inject
    SheetDAO sheetDAO;
    @Inject
    SheetLockDAO sheetLockDAO;
    @Inject
    ActionDAO actionDAO;
    @Inject
    ActionSmallDAO actionSmallDAO;
    @Inject
    DsObjectDAO dsObjectDAO;
    @Inject
    LayoutDAO layoutDAO;
    @Inject
    ActionSourceDAO actionSourceDAO;
    @Inject
    ActionTargetDAO actionTargetDAO;
    @Inject
    ActionJoinLayoutDAO actionJoinLayoutDAO;
    @Inject
    DsObjectJoinLayoutDAO dsObjectJoinLayoutDAO;
    @Inject
    BatchDAO batchDAO;
    @Inject
    BatchNextRunDAO batchNextRunDAO;
    @Inject
    BatchLockDAO batchLockDAO;
    @Inject
    BatchOverviewDAO batchOverviewDAO;
    @Inject
    BatchElementDAO batchElementDAO;
    @Inject
    BatchElementQueryDAO batchElementQueryDAO;
    @Inject
    BatchDependencyDAO batchDependencyDAO;
    @Inject
    BatchNotificationDAO batchNotificationDAO;
    @Inject
    ActionDialogModel actionDialogModel;
    @Inject
    RunDAO runDAO;
    @Inject
    RunBatchDAO runBatchDAO;
    @Inject
    RunBatchCtxActDAO runBatchCtxActDAO;
    @Inject
    RunActionDAO runActionDAO;
    @Inject
    RunActionCtxActDAO runActionCtxActDAO;
    @Inject
    Connections connections;
    @Inject
    EditInfoLoader editInfoLoader;
    @Inject
    private ActionTriggerDAO actionTriggerDAO;
    /**
     * Shared state read by getTransDbConnections, getRootDbConnection, isAnyTransDBInEditMode and
     * createConnectionItems. Each reload replaces the whole reference, so a caller that kept the
     * old ObservableList keeps seeing the old entries.
     */
    protected ObservableList<TransDbConnection> transDBs;

    @Inject
    private TreeServiceClient treeServiceClient;

    /**
     * Final and non-null; it is the only collaborator init uses, which lets init run inside the
     * constructor before any field injection has happened.
     */
    private final TransDbTableModel transDbTableModel;

    public TransDbModel(TransDbTableModel transDbTableModel) throws DatasqillException {
        this.transDbTableModel = Objects.requireNonNull(transDbTableModel, "transDbTableModel");
        LOGGER.config("Constructor called");
        init();
    }

    private void init() throws DatasqillException {
        LOGGER.config("init called");
        // Assigns a fresh list rather than refreshing the existing one in place.
        transDBs = transDbTableModel.loadTransDbConnections();
    }

    /**
     * With forceLoad true the list is reloaded first. If that reload fails, the error is logged
     * and shown in a dialog, and the previously held list is returned unchanged instead of an
     * exception.
     */
    public ObservableList<TransDbConnection> getTransDbConnections(boolean forceLoad) {
        if (forceLoad) {
            try {
                init();
            } catch (DatasqillException e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load transformation environments", e);
            }
        }
        return transDBs;
    }

    public ObservableList<TransDbConnection> getTransDbConnections() {
        return getTransDbConnections(false);
    }

    /**
     * Returns the root TransDB in a domain. Tolerates an unloaded model:
     * if {@link #transDBs} is null or empty the result is {@code null}
     * without logging a severe exception.
     */
    public TransDbConnection getRootDbConnection(Long domainId) {
        // Never forces a reload; it works only on whatever list is currently held.
        ObservableList<TransDbConnection> all = getTransDbConnections();
        if (all == null || all.isEmpty()) {
            LOGGER.info("No TransDB connections loaded \u2014 cannot resolve root for domain " + domainId);
            return null;
        }
        // Objects.equals lets a null domainId match connections that have no domain instead of
        // throwing.
        List<TransDbConnection> inDomain = all.stream()
            .filter(tr -> Objects.equals(tr.getDomainId(), domainId))
            .toList();
        // Among the connections of the domain, a root is any connection that isRootTransDb
        // accepts, meaning one with no parent.
        List<TransDbConnection> list = inDomain.stream()
            .filter(TransDbModel::isRootTransDb)
            .toList();
        // With no root the method returns null quietly; the log line reports how many TransDBs the
        // domain has, so a domain with 3 TransDBs but no parent-less one logs 3.
        if (list.isEmpty()) {
            LOGGER.info("No root connection for domain " + domainId
                + " (TransDBs in Domain=" + inDomain.size()
                + "; define a TransDB without parent in Settings)");
            return null;
        }
        // Several roots are reported as a severe error with a dialog, but the first one in list
        // order is still returned so callers can go on. For example, two roots in domain 5 give a
        // dialog and the earlier one.
        if (list.size() > 1) {
            Exception e = new Exception("Too many Root connections. Found " + list.size()
                + " connections for domain " + domainId);
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load root database connection", e);
            return list.get(0);
        }
        return list.get(0);
    }

    /**
     * Null-safe: a null connection is never a root.
     */
    public static boolean isRootTransDb(TransDbConnection tr) {
        if (tr == null) {
            return false;
        }
        Long parentId = tr.getDatabaseParentId();
        // Long.MIN_VALUE counts as "no parent" just like null. The comparison is numeric because
        // the literal forces the Long to unbox, and null is checked first so the unboxing cannot
        // fail.
        return parentId == null || parentId == Long.MIN_VALUE;
    }

    /**
     * Opens a JDBC connection only when none exists or the current one is closed; an open
     * connection is reused as is.
     */
    public void buildJDBCConnection(TransDbConnection connectionTreeNode) throws Exception {
        if (connectionTreeNode.getConnection() == null || connectionTreeNode.getConnection().isClosed()) {
            connections.createConnection(connectionTreeNode, false);
        }
    }

    /**
     * Opens the JDBC session for a Project DB. REST is probed first; if it
     * is unreachable the connection is closed and the error rethrown.
     *
     * @param projectDb the Project DB connection
     * @throws Exception when REST is unreachable or the Project DB cannot be opened
     */
    public void ensureProjectDbOpen(TransDbConnection projectDb) throws Exception {
        // Order matters here: the REST URL check comes first, then the REST probe, and only then
        // is JDBC opened. A Project DB without REST URLs fails before anything is opened or
        // closed, and the error names the connection, or "ProjectDB" when it has no name.
        Objects.requireNonNull(projectDb, "projectDb");
        if (projectDb.getRestUrls() == null || projectDb.getRestUrls().isEmpty()) {
            throw new DatasqillException(
                    DatasqillErrorID.ERR_REST_CONNECTION_ERROR,
                    "gui",
                    "Project DB has no REST URLs configured",
                    projectDb.getName() != null ? projectDb.getName() : "ProjectDB"
            );
        }
        try {
            ensureRestReachable(projectDb);
        } catch (DatasqillException e) {
            // After a failed probe any JDBC connection is closed. A failure while closing is only
            // logged as a warning, so the caller still receives the original REST error.
            try {
                closeConnection(projectDb);
            } catch (Exception closeError) {
                LOGGER.log(Level.WARNING,
                        closeError,
                        () -> "Could not close JDBC after failed REST probe for " + projectDb.getName());
            }
            throw e;
        }
        // Reached only when the REST probe succeeded.
        buildJDBCConnection(projectDb);
    }

    /**
     * Ensures REST services can be used for this TransDB.
     *
     * @param transDbConnection the TransDB connection owned by the GUI
     * @throws DatasqillException when unreachable
     */
    public void ensureRestReachable(TransDbConnection transDbConnection)
            throws DatasqillException {
        // The service client is attached first, then availability is checked; a DatasqillException
        // from the check passes straight to the caller.
        transDbConnection.attachServiceClient();
        transDbConnection.checkRestAvailable();
    }

    /**
     * Prepares a connection for the tree: attaches the REST client, opens JDBC if needed, then
     * loads the transformation root folder and the batch root folder, both with id 1.
     */
    public void loadConnection(TransDbConnection transDbConnection) throws Exception {
        transDbConnection.attachServiceClient();
        buildJDBCConnection(transDbConnection);
        // If the batch folder load below fails, this root folder is already set on the connection,
        // because the steps are not undone.
        Folder rootFolder = folderDAO.load(transDbConnection, new MappedLongProperty(null, 1L));
        transDbConnection.setFolder(rootFolder);
        BatchFolder rootBatchFolder = batchFolderDAO.load(transDbConnection, new MappedLongProperty(null, 1L));
        transDbConnection.setBatchFolder(rootBatchFolder);
    }

    /**
     * Loads the Deployable Elements Tree only when the connected Server
     * supports project features; otherwise loading is skipped.
     */
    public void loadConnectionArtifactsIfSupported(TransDbConnection transDbConnection) {
        // Never throws. Both a negative answer and a failed probe skip loading and leave the
        // connection's folder entity as it was.
        try {
            if (!transDbConnection.supportsService(ServerCommand.READ_PROJECTS)) {
                LOGGER.log(Level.INFO, "Project Features are disabled. Skipping loading of Deployable Elements Tree.");
                return;
            }
        } catch (DatasqillException probeError) {
            LOGGER.log(Level.SEVERE, "Project features probe failed; skipping Deployable Elements Tree", probeError);
            return;
        }
        // Load errors are logged as severe and swallowed; the folder entity is only set when the
        // whole tree loaded.
        try {
            FolderEntity artifactsRootFolder = loadDeployableElementsTree(transDbConnection);
            transDbConnection.setFolderEntity(artifactsRootFolder);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error on Loading Deployable Elements Tree", e);
        }
    }

    /**
     * Always returns a new artifacts-type folder. When the REST call returns null, that folder
     * stays empty and unnamed.
     */
    public FolderEntity loadDeployableElementsTree(TransDbConnection connectionTreeNode) throws Exception {

        TreeElementEntity treeElementEntity = treeServiceClient.loadDeployableElementsTree(connectionTreeNode);

        FolderEntity artifactsRootFolder = new FolderEntity(FolderType.ARTIFACTS_FOLDER_TYPE);
        // The returned element serves only as a name and icon source; it is not added itself, and
        // its children are copied into the new folder.
        if (treeElementEntity != null) {
            List<TreeElementEntity> children = treeElementEntity.getChildren();
            artifactsRootFolder.setName(treeElementEntity.getName());
            artifactsRootFolder.setIconId(treeElementEntity.getIconId());

            for (TreeElementEntity child : children) {
                // Only children whose parent id is null get the returned root as parent object;
                // children that already carry a parent id are left alone.
                if (child.getParentId() == null) {
                    child.setParent(treeElementEntity);
                }
                artifactsRootFolder.getChildren().add(child);
            }
        }
        return artifactsRootFolder;
    }


    /**
     * Both loadSheet1Sheet overloads load without a row lock; the WithLock overloads below lock
     * the sheet first. Passing prefetched edit info skips the extra edit-info query.
     */
    public Sheet loadSheet1Sheet(Sheet sheet) throws Exception {
        return reloadSheet(sheet, false, null);
    }

    public Sheet loadSheet1Sheet(Sheet sheet, EditInfo prefetchedEditInfo) throws Exception {
        return reloadSheet(sheet, false, prefetchedEditInfo);
    }

    public Sheet loadSheet1SheetWithLock(Sheet sheet) throws Exception {
        return reloadSheet(sheet, true, null);
    }

    public Sheet loadSheet1SheetWithLock(Sheet sheet, EditInfo prefetchedEditInfo) throws Exception {
        return reloadSheet(sheet, true, prefetchedEditInfo);
    }

    /**
     * Reloads the sheet header row by the id of {@code sheet}.
     *
     * @param sheet the sheet requested for opening, identified by its PK
     * @param withLock whether the sheet is locked during the reload
     * @param prefetchedEditInfo already fetched edit info, or {@code null}
     *        to load it
     * @return the freshly reloaded {@code Sheet}
     */
    private Sheet reloadSheet(Sheet sheet, boolean withLock, EditInfo prefetchedEditInfo) throws Exception {
        // Always begins a transaction on the sheet's connection and does not end it on success, so
        // the caller must finish it later with transactionCommit or transactionRollback, as
        // saveSheetContentCommit does.
        TransDbConnection db = sheet.getDbConnection();
        try {
            transactionBegin(db);
            if (withLock) {
                // The lock is taken before the header is read, so the data returned below is read
                // under that lock.
                sheetLockDAO.loadWithLockVersioned(db, new MappedLongProperty(null, sheet.getMappedPK().getId()));
            }
            Sheet sheetReloaded = sheetDAO.load(db, new MappedLongProperty(null, sheet.getMappedPK().getId()));
            EditInfo sheetEditInfo
                    = prefetchedEditInfo != null ? prefetchedEditInfo : editInfoLoader.loadEditInfo(db, sheet);
            // The edit info is set on both the passed sheet and the reloaded copy, so either
            // object can be shown afterwards with the same info.
            sheet.setSheetEditInfo(sheetEditInfo);
            sheetReloaded.setSheetEditInfo(sheetEditInfo);
            return sheetReloaded;

        } catch (Exception e) {
            // rollback the open transaction in case of an error
            if (withLock) {
                // Only the locking path rolls back before rethrowing; without a lock the exception
                // is rethrown with no rollback.
                transactionRollback(db);
            }
            throw e;
        }
    }

    /**
     * Reloads all fields of the {@code Action} passed in the method
     * parameter from db.
     * @param action the action, which should get repopulated
     * @throws Exception something went wrong
     */
    public void reloadAction(Action action) throws Exception {
        // A null action is a no-op.
        if (action != null) {
            LOGGER.config("START edit Action: " + action.getMappedPK().getId() + ", " + action.getName() + ", " + action);
            TransDbConnection db = (TransDbConnection) action.getDbConnection();
            Action actionReloaded = actionDAO.load(db, action.getMappedPK().getIdMappedProperty());
            // Fields are copied into the existing object rather than returning the new one, so
            // every reference already held to this action sees the reloaded values.
            action.copyFrom(actionReloaded);
            try {
                // Edit info is optional here: its failure is shown in a dialog but does not fail
                // the reload, while a failed action load above is thrown.
                action.setActionEditInfo(editInfoLoader.loadEditInfo(db, action));
            } catch (Exception e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load edit info", e);
            }
        }
    }

    /**
     * Same in-place copy as reloadAction, without edit info. The object's connection must be a
     * TransDbConnection, or the cast throws ClassCastException.
     */
    public void reloadObject(DsObject dsObject) throws Exception {
        TransDbConnection db = (TransDbConnection) dsObject.getDbConnection();
        DsObject dsObjectReloaded = dsObjectDAO.load(db, dsObject.getMappedPK().getIdMappedProperty());
        dsObject.copyFrom(dsObjectReloaded);
    }

    public List<ObjectUsage> findObjectUsage(DsObject dsObject) throws Exception{
        TransDbConnection db = (TransDbConnection) dsObject.getDbConnection();
        return dsObjectDAO.loadUsages(db, dsObject);
    }

    /**
     * Every transaction call goes through sheetDAO whatever the entity type, so batch saves in
     * this class also commit and roll back through it, always on the connection passed in.
     */
    public void transactionBegin(DbConnection db) throws Exception {
        sheetDAO.transactionBegin(db);

    }

    public void transactionCommit(DbConnection db) throws Exception {
        sheetDAO.transactionCommit(db);

    }

    public void transactionRollback(DbConnection db) throws Exception {
        sheetDAO.transactionRollback(db);
    }

    /**
     * Both methods pass straight to the shared Connections bean.
     */
    public boolean testConnection(TransDbConnection transDb) throws Exception {
        return connections.testConnection(transDb);
    }

    public void closeConnection(TransDbConnection transDb) throws Exception {
        connections.closeConnection(transDb);
    }

    public void loadAndSetFolderContent(Folder folder) throws Exception {
        DbConnection db = folder.getDbConnection();

        //set parent folder
        long grandParentId = folder.getParentId();
        if (grandParentId > 0) {
            Folder grandParent
                = folderDAO.load(db, new MappedLongProperty("SQTS_DIAGRAM_FOLDER_ID", grandParentId));
            folder.setParent(grandParent);
        }

        // The folder's own id becomes the parent id for its subfolders and the folder id for its
        // sheets.
        long parentId = folder.getMappedPK().getId();
        List<Folder> subFolders = folderDAO.loadByParentId(db, parentId);
        List<Sheet> sheets = sheetDAO.loadByFolderId(db, parentId);
        LOGGER.config("Loaded subFolders: " + subFolders + " " + folder);
        LOGGER.config("Loaded sheets    : " + sheets + " " + folder);

        // set sub folders and sheets again
        folder.setFolders(FXCollections.observableArrayList(subFolders));
        // Both lists are replaced with new ObservableLists rather than refilled, so listeners
        // attached to the old lists get no updates.
        folder.setSheets(FXCollections.observableArrayList(sheets));
    }

    public void loadAndSetActions(Sheet sheet) throws Exception {
        // Uses the light ActionSmall rows and keeps only their Action. The sheet's action list is
        // replaced, and the layouts are not loaded here.
        List<Action> actions = actionSmallDAO.loadBySheetId(sheet.getDbConnection(), sheet.getMappedPK().getId())
            .stream()
            .map(ActionSmall::getAction)
            .collect(Collectors.toList());
        sheet.setActions(FXCollections.observableArrayList(actions));
    }

    /**
     * Depth first: each folder's children are loaded, then each child recurses into the list just
     * set, so the whole batch tree under this folder is read with one pair of queries per folder.
     */
    public void loadAllBatchFoldersRec(BatchFolder folder) throws Exception {
        DbConnection transDbConnection = folder.getDbConnection();
        loadBatchFolder(folder, transDbConnection);
        ObservableList<BatchFolder> subFolders = folder.getBatchFolders();
        if (subFolders != null) {
            for (BatchFolder subFolder : subFolders) {
                loadAllBatchFoldersRec(subFolder);
            }
        }
    }

    /**
     * Loads by id through batchFolderDAO.loadById on the given connection.
     */
    public BatchFolder loadBatchFolderById(Long batchFolderId, DbConnection db)
        throws Exception {
        return batchFolderDAO.loadById(db, batchFolderId);
    }

    /**
     * Uses the connection passed in rather than the folder's own, and replaces both child lists
     * with new ObservableLists.
     */
    public void loadBatchFolder(BatchFolder batchFolder, DbConnection db) throws Exception {

        List<BatchFolder> subFolders = batchFolderDAO.loadByParentId(db, batchFolder.getMappedPK().getId());
        List<Batch> batches = batchDAO.loadByFolderId(db, batchFolder.getMappedPK().getId());

        // set sub folders and batches again
        batchFolder.setBatchFolders(FXCollections.observableArrayList(subFolders));
        batchFolder.setBatches(FXCollections.observableArrayList(batches));
    }

    /**
     * Returns the Batch overview list.
     *
     * @param db The DbConnection
     * @return the BatchOverview
     */
    public BatchOverview loadBatchOverview(DbConnection db) throws Exception {
        // Wraps every overview row in a new container that carries the connection, so the
        // container can be used without knowing where it came from.
        List<BatchOverview> batchOverviews = batchOverviewDAO.loadAll(db);
        BatchOverview batchOverview = new BatchOverview();
        batchOverview.setDbConnection(db);
        batchOverview.setBatchOverviews(FXCollections.observableArrayList(batchOverviews));
        return batchOverview;
    }

    public void loadSheet2Actions(Sheet sheet) throws Exception {
        LOGGER.config("load Actions");
        TransDbConnection db = sheet.getDbConnection();
        // The id is read from the in-memory sheet, so the sheet's PK must already be set.
        final long sheetId = sheet.getMappedPK().getId();
        // Solidify the 1:1-relation Action-Layout here
        List<ActionJoinLayout> actionJoinLayouts = actionJoinLayoutDAO.loadBySheetId(db, sheetId);

        // A new list replaces the sheet's actions, dropping any actions that were on the sheet
        // before.
        ObservableList<Action> actions = FXCollections.observableArrayList(new LinkedList<>());
        for (ActionJoinLayout actionJoinLayout : actionJoinLayouts) {
            Action action = actionJoinLayout.getAction();
            Layout layout = actionJoinLayout.getLayout();
            // Each action gets its layout from the join row and a back-reference to the sheet,
            // which the save and remove methods below read through getSheet.
            action.setLayout(layout);
            action.setSheet(sheet);
            actions.add(action);

        }
        sheet.setActions(actions);
    }

    public void loadSheet3Objects(Sheet sheet) throws Exception {
        LOGGER.config("load Objects");
        TransDbConnection db = sheet.getDbConnection();
        final long sheetId = sheet.getMappedPK().getId();
        // Solidify the 1:1-relation Object-Layout here
        List<DsObjectJoinLayout> dsObjectJoinLayouts = dsObjectJoinLayoutDAO.loadBySheetId(db, sheetId);

        // Builds a plain List, unlike the observable list used for actions.
        List<DsObject> dsObjects = new LinkedList<>();
        for (DsObjectJoinLayout dsObjectJoinLayout : dsObjectJoinLayouts) {
            DsObject dsObject = dsObjectJoinLayout.getObject();
            Layout layout = dsObjectJoinLayout.getLayout();
            dsObject.setLayout(layout);
            // The sheet back-reference is needed by saveObject and removeExistingObject, which
            // mark this sheet dirty.
            dsObject.setSheet(sheet);
            dsObjects.add(dsObject);
        }
        sheet.setObjects(dsObjects);
    }

    public void loadSheet4ActionTargetsSources(Sheet sheet) throws Exception {
        LOGGER.config("load ActionTargetsSources");
        TransDbConnection db = sheet.getDbConnection();
        final long sheetId = sheet.getMappedPK().getId();
        // Sources and targets are loaded separately and replace the sheet's lists; the line
        // methods below search and edit these lists.
        List<ActionSource> actionSources = actionSourceDAO.loadBySheetId(db, sheetId);
        List<ActionTarget> actionTargets = actionTargetDAO.loadBySheetId(db, sheetId);
        sheet.setActionSources(actionSources);
        sheet.setActionTargets(actionTargets);
    }

    public void loadSheet5CopyToModel(Sheet sheet, Sheet sheetReloaded) {
        LOGGER.config("CopyToModel");
        // Copies the reloaded header into the sheet the editor already holds, then clears dirty so
        // that loading content does not count as an edit.
        sheet.copyFrom(sheetReloaded);
        sheet.clearDirtyAfterContentLoad();
    }

    /**
     * Saves without committing and flags the sheet as dirty; the commit comes later through
     * saveSheetContentCommit or transactionCommit.
     */
    public void saveObject(DbConnection db, DsObject o) throws Exception {
        dsObjectDAO.save(db, o);
        o.getSheet().setDirty(true);
    }

    /**
     * Same as saveObject: no commit, and the owning sheet is marked dirty.
     */
    public void saveAction(DbConnection db, Action a) throws Exception {
        actionDAO.save(db, a);
        a.getSheet().setDirty();
    }

    public void saveLayout(DbConnection db, Layout l) throws Exception {
        layoutDAO.save(db, l);
        // The layout reaches its sheet through the action or object it belongs to, so that owner
        // must be set.
        l.getActionOrObject().getSheet().setDirty();
    }

    public void setParentFolder(Folder folder, Folder parentFolder,
        TransDbConnection transDb) throws Exception {
        // A null folder is a no-op. Otherwise parentFolder must be non-null, and the move is
        // committed at once.
        if (folder != null) {
            folder.setParentId(parentFolder.getMappedPK().getId());
            folderDAO.saveCommit(transDb, folder);

            // set the child folder into the parent folder
            if (!parentFolder.getFolders().contains(folder)) {
                parentFolder.getFolders().add(folder);
            }
        }
    }

    public void deleteEmptyFolder(Folder folder, Folder parentFolder) throws Exception {
        // Emptiness is judged from the in-memory lists, so content not loaded into them is not
        // counted. A non-empty folder raises FolderIsNotEmptyException with nothing deleted.
        if (folder.getSheets().size() > 0 || folder.getFolders().size() > 0) {
            throw new FolderIsNotEmptyException();
        } else {
            // Deleted and committed in the database first; the folder leaves the parent's list
            // only if that succeeds.
            folderDAO.deleteCommit(folder.getDbConnection(), folder);
            parentFolder.getFolders().remove(folder);
        }
    }

    /**
     * Sets the Folder passed as argument as parent for the passed
     * Sheet.
     *
     * @param sheet the sheet, which should inherit the parent folder
     * @param parentFolder the folder that gets the sheet inherited
     * @param transDb the transDB
     * @throws Exception when saving the sheet fails
     */
    public void setParentFolder(Sheet sheet, Folder parentFolder, TransDbConnection transDb)
        throws Exception {
        if (sheet != null) {
            sheet.setFolderId(parentFolder.getMappedPK().getId());
            sheetDAO.saveCommit(transDb, sheet);

            // The contains check keeps the sheet from being listed twice when it already sits in
            // this folder.
            if (!parentFolder.getSheets().contains(sheet)) {
                parentFolder.getSheets().add(sheet);
            }
        }
    }

    /**
     * Saves without committing.
     */
    public void saveSheet(Sheet sheet, DbConnection transDb) throws Exception {
        sheetDAO.save(transDb, sheet);
    }

    public void saveSheetContentCommit(Sheet sheet) throws Exception {
        final DbConnection transDb = sheet.getDbConnection();
        saveSheet(sheet, transDb);
        // Commits the transaction open on the sheet's connection. Dirty is cleared only if the
        // commit succeeds, so a failed save leaves the sheet marked dirty.
        transactionCommit(transDb);
        sheet.setDirty(false);
    }

    public Action createNewAction(DbConnection transDb, Sheet sheet) throws Exception {
        LOGGER.config("Creating new Action...");
        Action action = new Action(sheet);
        action.setSheetId(sheet.getMappedPK().getId());
        action.setDbConnection(transDb);
        // The action is saved before the layout is built, and the layout takes the action's id
        // read after that save.
        actionDAO.save(transDb, action);
        Layout layout = new Layout(action.getMappedPK().getId(), action);
        layout.setActionOrObject(action);
        // Layout type 0 is used for actions; createNewObject uses 1 for objects.
        layout.setLayoutType(0L);
        layout.setSheetId(sheet.getMappedPK().getId());
        layout.setDbConnection(transDb);
        action.setLayout(layout);
        layoutDAO.save(transDb, layout);
        // The sheet's action list must already exist, because the new action is appended to it and
        // no new list is made.
        sheet.getActions().add(action);
        sheet.setDirty();
        return action;
    }

    public DsObject createNewObject(DbConnection transDb, Sheet sheet) throws Exception {
        LOGGER.config("Creating new Object...");
        DsObject dsObject = new DsObject(sheet);
        dsObject.setSheetId(sheet.getMappedPK().getId());
        dsObject.setDbConnection(transDb);
        // Goes through saveObject, which already marks the sheet dirty; the sheet is marked again
        // after the layout is saved.
        saveObject(transDb, dsObject);
        Layout layout = new Layout(dsObject.getMappedPK().getId(), dsObject);
        layout.setActionOrObject(dsObject);
        layout.setLayoutType(1L);
        layout.setSheetId(sheet.getMappedPK().getId());
        layout.setDbConnection(transDb);
        dsObject.setLayout(layout);
        layoutDAO.save(transDb, layout);
        sheet.getObjects().add(dsObject);
        sheet.setDirty();
        return dsObject;
    }

    public void removeExistingObject(DsObject dsObject) throws Exception {
        // The layout row is deleted before the object row, and the in-memory list changes only
        // after both deletes succeed.
        layoutDAO.delete(dsObject.getDbConnection(), dsObject.getLayout());
        dsObjectDAO.delete(dsObject.getDbConnection(), dsObject);
        dsObject.getSheet().getObjects().remove(dsObject);
        dsObject.getSheet().setDirty();
    }

    public void removeExistingAction(Action action) throws Exception {
        DbConnection db = action.getDbConnection();
        // Deletes the layout, then the action, then the action's triggers and dialog attributes by
        // action id; the id is still read from the in-memory action after its row is gone.
        layoutDAO.delete(db, action.getLayout());
        actionDAO.delete(db, action);
        actionTriggerDAO.deleteActionTriggersByActionId(db, action.getMappedPK().getId());
        actionDialogModel.deleteAttributesByActionId(db, action.getMappedPK().getId());
        action.getSheet().getActions().remove(action);
        action.getSheet().setDirty();
    }

    public void removeLineFromActionToObject(Action senderAction, DsObject receiverDsObject) throws Exception {
        long actionId = senderAction.getMappedPK().getId();
        long objectId = receiverDsObject.getMappedPK().getId();
        Sheet sheet = senderAction.getSheet();
        LOGGER.config("looking in model for ActionTarget with actionId/objectId:" + actionId + "/" + objectId);
        List<ActionTarget> actionTargets = sheet.getActionTargets();
        // Matches on action and object id, and only the first match is removed. With no match
        // nothing is deleted and the sheet is not marked dirty.
        Optional<ActionTarget> actTrgtOptional
            = actionTargets.stream()
            .filter( at -> ((at.getActionId() == actionId) && (at.getObjectId() == objectId)))
            .findFirst();
        if (actTrgtOptional.isPresent()) {
            ActionTarget actTrgt = actTrgtOptional.get();
            actionTargetDAO.delete(sheet.getDbConnection(), actTrgt);
            // The target is removed from the in-memory list only after the database delete
            // succeeds.
            actionTargets.remove(actTrgt);
            sheet.setDirty();
        }
    }

    public void removeLineFromObjectToAction(DsObject senderDsObject, Action receiverAction) throws Exception {
        long actionId = receiverAction.getMappedPK().getId();
        long objectId = senderDsObject.getMappedPK().getId();
        LOGGER.config("looking in model for ActionSource with actionId/objectId:" + actionId + "/" + objectId);
        Sheet sheet = senderDsObject.getSheet();
        List<ActionSource> actionSources = sheet.getActionSources();
        // Mirror of removeLineFromActionToObject for the other direction: the match is found in
        // the sheet's action sources by action and object id.
        Optional<ActionSource> actSrcOptional
            = actionSources.stream()
            .filter( as -> ((as.getActionId() == actionId) && (as.getObjectId() == objectId)))
            .findFirst();
        if (actSrcOptional.isPresent()) {
            ActionSource actSrc = actSrcOptional.get();
            actionSourceDAO.delete(sheet.getDbConnection(), actSrc);
            actionSources.remove(actSrc);
            sheet.setDirty();
        }
    }

    public void createLineFromActionToObject(Action senderAction, DsObject receiverDsObject) throws Exception {
        final long actionId = senderAction.getMappedPK().getId();
        final long objectId = receiverDsObject.getMappedPK().getId();
        final Sheet sheet = senderAction.getSheet();
        final long sheetId = sheet.getMappedPK().getId();
        List<ActionTarget> actionTargets = sheet.getActionTargets();
        // The duplicate check also compares the sheet id. For example, action 7 to object 12 on
        // sheet 3 stores a row (3, 7, 12), and a second call for the same pair only logs.
        boolean connectionAlreadyExists = actionTargets.stream()
            .anyMatch((at) -> ((at.getSheetId() == sheetId) && (at.getActionId() == actionId) && (at.getObjectId()
                == objectId)));

        if (!connectionAlreadyExists) {
            LOGGER.config("adding to db/model ActionTarget with actionId/objectId:" + actionId + "/" + objectId);
            ActionTarget actTrgt = new ActionTarget();
            actTrgt.setData(sheetId, actionId, objectId);
            // Stored in the database before it is added to the model, so a failed save leaves the
            // model unchanged.
            actionTargetDAO.save(sheet.getDbConnection(), actTrgt);
            actionTargets.add(actTrgt);
            sheet.setDirty();
        } else {
            LOGGER.config("ActionTarget already exists with actionId/objectId:" + actionId + "/" + objectId);
        }
    }

    public void createLineFromObjectToAction(
            DsObject senderDsObject, Action receiverAction, String connectionToString)
            throws Exception {
        final long actionId = receiverAction.getMappedPK().getId();
        final long objectId = senderDsObject.getMappedPK().getId();
        // connectionToString is used only in the log lines.
        String idsToString = "actionId/objectId:" + actionId + "/" + objectId;
        final Sheet sheet = senderDsObject.getSheet();
        final long sheetId = sheet.getMappedPK().getId();
        List<ActionSource> actionSources = sheet.getActionSources();
        // Same duplicate rule as createLineFromActionToObject: sheet, action and object id must
        // all match for a source to count as existing.
        boolean connectionAlreadyExists = actionSources.stream()
            .anyMatch((as) -> ((as.getSheetId() == sheetId) && (as.getActionId() == actionId) && (as.getObjectId()
                == objectId)));

        if (!connectionAlreadyExists) {
            LOGGER.config("adding to db/model ActionSource with " + idsToString + ", " + connectionToString);
            ActionSource actSrc = new ActionSource();
            actSrc.setData(sheetId, actionId, objectId);
            actionSourceDAO.save(sheet.getDbConnection(), actSrc);
            actionSources.add(actSrc);
            sheet.setDirty();
        } else {
            LOGGER.config("ActionSource already exists with " + idsToString + ", " + connectionToString);
        }

    }

    public boolean isAnyTransDBInEditMode() {
        // Returns false when no list is loaded, and returns true at the first connection in edit
        // mode.
        if (transDBs == null) {
            return false;
        }
        for (TransDbConnection transDb : transDBs) {
            if (transDb.isTransDBInEditMode()) {
                return true;
            }
        }
        return false;
    }

    public void setParentFolder(BatchFolder folder, BatchFolder parentFolder, TransDbConnection transDb) throws Exception {
        // Same as the Folder overload: a null folder is a no-op, the move is committed at once,
        // and the contains check prevents listing the folder twice.
        if (folder != null) {
            folder.setParentId(parentFolder.getMappedPK().getId());
            batchFolderDAO.saveCommit(transDb, folder);

            // set the child folder into the parent folder
            if (!parentFolder.getBatchFolders().contains(folder)) {
                parentFolder.getBatchFolders().add(folder);
            }
        }
    }

    public void setParentFolder(Batch batch, BatchFolder batchFolder, TransDbConnection transDb) throws Exception {
        // A null batch is a no-op; the new folder id is committed before the batch is added to the
        // folder's list.
        if (batch != null) {
            batch.setBatchFolderId(batchFolder.getMappedPK().getId());
            batchDAO.saveCommit(transDb, batch);

            // set the batch into the parent BatchFolder
            if (!batchFolder.getBatches().contains(batch)) {
                batchFolder.getBatches().add(batch);
            }
        }
    }

    public void deleteEmptyBatchFolder(BatchFolder folderToDelete, BatchFolder parentFolder) throws Exception {
        // Emptiness is checked on the in-memory batches and subfolders only; a non-empty folder
        // throws FolderIsNotEmptyException before any delete.
        if (folderToDelete.getBatches().size() > 0 || folderToDelete.getBatchFolders().size() > 0) {
            throw new FolderIsNotEmptyException();
        } else {
            batchFolderDAO.deleteCommit(folderToDelete.getDbConnection(), folderToDelete);
            parentFolder.getBatchFolders().remove(folderToDelete);
        }
    }

    public void deleteBatch(Batch batchToDelete, BatchFolder parentFolder) throws Exception {
        // The batch's elements, notifications, dependencies and next runs are deleted by batch id
        // before the batch itself; only the final batch delete is the committing call.
        batchElementDAO.deleteByBatchId(batchToDelete.getDbConnection(), batchToDelete.getMappedPK().getId());
        batchNotificationDAO.deleteByBatchId(batchToDelete.getDbConnection(), batchToDelete.getMappedPK().getId());
        batchDependencyDAO.deleteByBatchId(batchToDelete.getDbConnection(), batchToDelete.getMappedPK().getId());
        // Next runs are loaded first and deleted only if at least one exists.
        List<BatchNextRun> batchNextRuns = batchNextRunDAO.loadByBatchId(batchToDelete.getDbConnection(), batchToDelete.getMappedPK().getId());
        if (batchNextRuns != null && !batchNextRuns.isEmpty()) {
            batchNextRunDAO.deleteByBatchId(batchToDelete.getDbConnection(), batchToDelete.getMappedPK().getId());
        }
        batchDAO.deleteCommit(batchToDelete.getDbConnection(), batchToDelete);
        // The batch leaves the parent's list only after every delete succeeded; if any step
        // throws, it stays listed.
        parentFolder.getBatches().remove(batchToDelete);
    }

    /**
     * Reloads a Batch by the id of the passed batch object.
     *
     * @param batch the batch requested for opening, identified by its PK
     * @return reloaded Batch.
     */
    public Batch reloadBatch(Batch batch) throws Exception {
        return reloadBatch(batch, false);
    }

    /**
     * Reloads a Batch by the id of the passed batch object.
     *
     * First locks this batch.
     *
     * @param batch the batch requested for opening, identified by its PK
     * @return reloaded Batch.
     */
    public Batch reloadBatchWithLock(Batch batch) throws Exception {
        return reloadBatch(batch, true);
    }

    /**
     * Reloads a Batch by the id of the passed batch object.
     *
     * @param batch the batch requested for opening, identified by its PK
     * @return reloaded Batch.
     */
    private Batch reloadBatch(Batch batch, boolean withLock) throws Exception {
        TransDbConnection db = batch.getDbConnection();
        MappedLongProperty batchId = new MappedLongProperty(null, batch.getMappedPK().getId());
        // Begins a transaction that is not ended here; with a lock, the lock is requested before
        // the batch is read.
        transactionBegin(db);
        if (withLock) {
            batchLockDAO.loadWithLockVersioned(db, batchId);
        }
        Batch batchReloaded = batchDAO.load(db, batchId);

        try {
            List<EditInfo> editInfoList = editInfoLoader.loadEditInfoList(db, batchReloaded);

            // Only the first edit info entry is used, and an empty list leaves the batch without
            // edit info. Edit-info errors are shown but not thrown.
            if (!editInfoList.isEmpty()) {
                batchReloaded.setBatchEditInfo(editInfoList.get(0));
            }
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load edit info", e);
        }
        return batchReloaded;
    }

    /**
     * Creates a new BatchElement.
     *
     * @param batchElement the element that shall be created in the db
     * @throws Exception when a database error occurred
     */
    public void insertBatchElement(BatchElement batchElement) throws Exception {
        LOGGER.config("Inserting batch element... " + batchElement);
        // Values are reset for insert before the save, so the element is written as a new row.
        batchElement.resetValuesForInsert();
        batchElementDAO.save(batchElement.getDbConnection(), batchElement);
    }

    public void deleteBatchElement(BatchElement batchElement) throws Exception {
        LOGGER.config("Delete batch element... " + batchElement);
        batchElementDAO.delete(batchElement.getDbConnection(), batchElement);
    }

    public void insertBatchDependency(BatchDependency batchDependency) throws Exception {
        LOGGER.config("Inserting batch dependency... " + batchDependency);
        // Same reset-then-save pattern as insertBatchElement.
        batchDependency.resetValuesForInsert();
        batchDependencyDAO.save(batchDependency.getDbConnection(), batchDependency);
    }

    public void deleteBatchDependency(BatchDependency batchDependency) throws Exception {
        LOGGER.config("Delete batch dependency... " + batchDependency);
        batchDependencyDAO.delete(batchDependency.getDbConnection(), batchDependency);
    }

    public void insertBatchNotification(DbConnection db, BatchNotification batchNotification)
        throws Exception {
        batchNotification.resetValuesForInsert();
        // The connection is set on the notification as well as used for the save, so later saves
        // through its own connection reach the same database.
        batchNotification.setDbConnection(db);
        batchNotificationDAO.save(db, batchNotification);
    }

    /**
     * Saves and commits a Batch with its content, then asks the server to
     * set the next start date of the batch.
     *
     * @param batch contains the data that was changed
     */
    public void saveBatchWithContentCommitAndSetNextStartDate(Batch batch) throws Exception {
        TransDbConnection db = batch.getDbConnection();
        // The server is asked to set the next start date only after the batch content has been
        // committed. If that request fails, the committed changes remain.
        saveBatchContentCommit(batch);
        db.callServer(new ServerRequest(ServerCommand.SET_BATCH_NEXT_START_DATE,
            new SetBatchNextStartDateRequestPayload(batch.getMappedPK().getId())));
    }

    /**
     * Saves a Batch with its elements, dependencies and notifications and
     * commits; rolls back on error.
     *
     * @param batch contains the data that was changed
     */
    private void saveBatchContentCommit(Batch batch) throws Exception {
        final DbConnection transDb = batch.getDbConnection();
        try {
            LOGGER.config("Saving batch... " + batch);

            // The batch row is saved first, then its elements, dependencies and notifications,
            // each through its own connection field. Only the batch's connection is committed or
            // rolled back.
            batchDAO.save(transDb, batch);

            List<BatchElement> batchElements = batch.getBatchElements();
            for (BatchElement batchElement : batchElements) {
                batchElementDAO.save(batchElement.getDbConnection(), batchElement);
            }
            List<BatchDependency> batchDependencies = batch.getBatchDependencies();
            for (BatchDependency batchDependency : batchDependencies) {
                batchDependencyDAO.save(batchDependency.getDbConnection(), batchDependency);
            }
            List<BatchNotification> batchNotifications = batch.getBatchNotifications();
            for (BatchNotification batchNotification : batchNotifications) {
                batchNotificationDAO.save(batchNotification.getDbConnection(),
                    batchNotification);
            }

            transactionCommit(transDb);
        } catch (Exception e) {
            // Any failure rolls back the batch's connection and rethrows, so
            // saveBatchWithContentCommitAndSetNextStartDate does not contact the server.
            transactionRollback(transDb);
            throw e;
        }
    }

    public Sheet reloadSheet(long sheetId, DbConnection dbConnection) throws Exception {
        // The connection must be a TransDbConnection, or the cast throws ClassCastException. The
        // body is the same as loadSheet below.
        TransDbConnection db = (TransDbConnection) dbConnection;
        MappedLongProperty mappedLongProperty = new MappedLongProperty(null);
        mappedLongProperty.setValue(sheetId);
        return sheetDAO.load(db, mappedLongProperty);
    }

    public Folder loadFolder(long folderId, DbConnection dbConnection) throws Exception {
        MappedLongProperty mappedLongProperty = new MappedLongProperty(null);
        mappedLongProperty.setValue(folderId);
        // Loads a folder by raw id on any DbConnection, with no cast.
        return folderDAO.load(dbConnection, mappedLongProperty);
    }

    public Sheet loadSheet(long sheetId, DbConnection dbConnection) throws Exception {
        TransDbConnection db = (TransDbConnection) dbConnection;
        MappedLongProperty mappedLongProperty = new MappedLongProperty(null);
        mappedLongProperty.setValue(sheetId);
        return sheetDAO.load(db, mappedLongProperty);
    }

    public Action loadAction(long actionId, DbConnection dbConnection) throws Exception {
        TransDbConnection db = (TransDbConnection) dbConnection;

        MappedLongProperty mappedLongProperty = new MappedLongProperty(null);
        mappedLongProperty.setValue(actionId);

        // Loads through the light ActionSmall row and returns its Action, so fields that only
        // actionDAO fills are not loaded.
        return actionSmallDAO.load(db, mappedLongProperty).getAction();
    }

    /**
     * Load the details for _all_ Actions currently loaded to the sheet, then
     * reloads the Actions with their Layouts.
     *
     * @param sheet The Sheet whose Actions must be reloaded with content.
     */
    public void loadSheet2ActionsWithContent(Sheet sheet) throws Exception {

        // the Db
        DbConnection transDbConnection = sheet.getDbConnection();

        // the actions currently set on the sheet
        ObservableList<Action> actions = sheet.getActions();

        // temp list of loaded actions with full detail to set to sheet
        List<Action> reloadedActions = new ArrayList<>();
        // One full actionDAO load per action currently on the sheet, in the same order.
        for (Action action : actions) {
            Action reloadAction
                = loadEagerlyAction(action.getMappedPK().getId(), transDbConnection);
            reloadedActions.add(reloadAction);
        }
        // The list set here is replaced again right after by loadSheet2Actions, which rebuilds the
        // actions from the action-layout join and attaches layouts and the sheet back-reference.
        sheet.setActions(FXCollections.observableList(reloadedActions));
        // overwrite the old Actions with loaded Layouts now also
        loadSheet2Actions(sheet);
    }

    /**
     * Load full details for ONE action.
     *
     * @param actionId the id/ pk of the action detail to load
     * @return the loaded Action
     */
    private Action loadEagerlyAction(long actionId, DbConnection dbConnection) throws Exception {

        // the mapped PK
        MappedLongProperty mappedLongProperty = new MappedLongProperty(null);
        // the id to load the action
        mappedLongProperty.setValue(actionId);

        // Uses the full actionDAO rather than the ActionSmall load used by loadAction.
        return actionDAO.load(dbConnection, mappedLongProperty);
    }

    public List<BatchElement> loadBatchElements(Batch batch) throws Exception {
        // Reads query rows for the batch and keeps only each row's BatchElement.
        return batchElementQueryDAO.loadByBatchId(batch.getDbConnection(), batch.getMappedPK().getId())
            .stream()
            .map(BatchElementQuery::getBatchElement)
            .collect(Collectors.toList());
    }

    public List<BatchDependency> loadBatchDependencies(Batch batch) throws Exception {
        return batchDependencyDAO.loadByBatchId(batch.getDbConnection(), batch.getMappedPK().getId());
    }

    public List<BatchNotification> loadBatchNotifications(Batch batch) throws Exception {
        return batchNotificationDAO.loadByBatchId(batch.getDbConnection(), batch.getMappedPK().getId());
    }

    /**
     * May return several next-run rows for one batch; deleteBatch reads this same DAO to decide
     * whether to delete them.
     */
    public List<BatchNextRun> loadBatchNextRun(Batch batch) throws Exception {
        return batchNextRunDAO.loadByBatchId(batch.getDbConnection(), batch.getMappedPK().getId());
    }

    public void deleteBatchNotification(BatchNotification batchNotification) throws Exception {
        LOGGER.config("Delete batch notification... " + batchNotification);
        batchNotificationDAO.delete(batchNotification.getDbConnection(), batchNotification);
    }

    public Batch loadBatchById(DbConnection db, long batchId) throws Exception {
        // Loads by raw id without beginning a transaction or taking a lock, unlike reloadBatch.
        return batchDAO.load(db, new MappedLongProperty(null, batchId));
    }

    /**
     * Loads all Run containers that are currently listed as recent.
     *
     * @return the List of the recent Run containers
     */
    public List<Run> loadRecentRuns(DbConnection db) throws Exception {
        // Runs are selected by the category string RECENT, and loadFinishedRuns below uses
        // FINISHED.
        return runDAO.loadByCategory(db, "RECENT");
    }

    /**
     * Loads all Run containers that are currently listed as finished.
     *
     * @return the List of the finished Run containers
     */
    public List<Run> loadFinishedRuns(DbConnection db) throws Exception {
        return runDAO.loadByCategory(db, "FINISHED");
    }

    /**
     * Loads a Run container referenced by the raw runId into the passed run.
     *
     * @param runId The id of the run to be loaded
     * @param run The Run MUST be NOT NULL
     */
    public void loadRunById(DbConnection db, long runId, Run run) throws Exception {

        LOGGER.config("Load Run by ID " + runId);
        // The run is filled in place, so a null run is rejected with an object-not-found
        // DatasqillException before any query.
        if (run == null) {
            throw new DatasqillException(
                new DatasqillError(DatasqillErrorID.ERR_OBJECT_NOT_FOUND,
                    "gui",
                    "Load run by id",
                    "TransDbModel.loadRunById",
                    "Run must not be null")
            );
        }
        runDAO.loadInto(db, run, new MappedLongProperty(null, runId));
    }

    /**
     *  Load the BatchInstance Statistics for the passed run. On error the
     *  error is shown and the activity name is returned.
     *
     * @param db the TransDB connection
     * @param run The Run to load its BatchInstance statistics.
     * @return the statistics from BatchInstance
     */
    public String loadRunBatchStatisticsByRun(DbConnection db, Run run) {
        // Never throws: on failure the error is shown, and the caller receives the text "Load
        // statistics" in place of statistics.
        try {
            return loadRunBatchStatisticsByRunOrThrow(db, run);
        } catch (Exception e) {
            String activity = "Load statistics";
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, activity, e);
            return activity;
        }
    }

    /**
     *  Load the statistics for the passed run and set them on it.
     * @param db the TransDB connection
     * @param run The Run to load its BatchInstance statistics.
     * @return the statistics or empty !null String, if no statistics found
     */
    public String loadRunBatchStatisticsByRunOrThrow(DbConnection db, Run run) throws Exception {
        // The run's own PK is used as the batch instance id to find its RunBatch.
        RunBatch runBatch = loadRunBatchByRun(db, run);
        String statistics = runBatch.getStatistics();
        // Missing statistics become an empty string, which is stored on the run and returned, so
        // callers get an empty string instead of null.
        if (statistics == null) {
            statistics = "";
        }
        run.setStatistics(statistics);
        return statistics;
    }

    /**
     * Loads the {@code RunBatch} corresponding to the given {@code run}.
     * @param db the TransDB connection
     * @param run {@code Run} for which the {@code RunBatch} is to be loaded.
     * @return the loaded RunBatch
     * @throws Exception when an error occurred
     */
    private RunBatch loadRunBatchByRun(DbConnection db, Run run) throws Exception {
        long batchInstanceId = run.getMappedPK().getId();
        return loadRunBatch(db, batchInstanceId);
    }

    /**
     * Loads the RunBatch by the batchInstanceId.
     *
     * @param db            the TransDB connection
     * @param batchInstanceId the id of the BatchInstance.
     * @return the loaded RunBatch
     */
    private RunBatch loadRunBatch(DbConnection db, long batchInstanceId) throws Exception {
        return runBatchDAO.loadByBatchInstanceId(db, batchInstanceId);
    }

    /**
     *  Load all RunBatch Context values for the passed Run.
     *
     * @param run the {@code Run} to which BatchInstance Context values belong
     * @return the loaded BatchInstance context values
     */
    public List<RunBatchCtxAct> loadRunBatchContextActionByRun(Run run) throws Exception {
        // The run's PK is used as the batch instance id, as in loadRunBatchByRun.
        return runBatchCtxActDAO.loadByBatchInstanceId(run.getDbConnection(), run.getMappedPK().getId());
    }

    /**
     * Load all RunAction Context values for the queue id of the passed RunAction.
     *
     * @param runAction the runAction whose Context must be determined.
     * @return the loaded RunAction Context
     */
    public List<RunActionCtxAct> loadRunActionContextActionByRun(RunAction runAction) throws
        Exception {
        // Context values are found by the run action's queue id, not by its PK.
        return runActionCtxActDAO.loadByQueueId(runAction.getDbConnection(), runAction.getQueueId());
    }

    /**
     * Load all RunActions belonging to the batch instance of the passed Run.
     *
     * @param run The Run whose id is the batch instance id
     */
    public List<RunAction> loadRunActionsByRun(Run run)
        throws Exception {
        // Every action of the run's batch instance, using the run PK as the instance id.
        return runActionDAO.loadByBatchInstanceId(run.getDbConnection(), run.getMappedPK().getId());
    }

    public List<ActionTrigger> loadActionTriggers(DbConnection db, long actionId)
        throws Exception {
        return actionTriggerDAO.loadActionTriggersByActionId(db, actionId);
    }

    public void saveActionTriggers(TransDbConnection dbConnection, ActionTrigger actionTrigger)
        throws Exception {
        // Saves the trigger without committing.
        actionTriggerDAO.save(dbConnection, actionTrigger);
    }

    public List<ConnectionItem> createConnectionItems(
            long domainId,
            EditorTreeItem parent,
            boolean forceLoad
    ) {
        // Optionally reloads the connections first, then makes one ConnectionItem under the given
        // parent for each connection whose domain id equals domainId.
        return getTransDbConnections(forceLoad).stream()
                .filter(tr -> tr.getDomainId().equals(domainId))
                .map(tr -> new ConnectionItem(tr, parent))
                .toList();
    }
}
