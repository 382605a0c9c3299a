package de.galvevel.workbench.rest;

import com.fasterxml.jackson.core.type.TypeReference;

import de.datasqill.entity.tree.Folder;
import de.datasqill.entity.tree.FolderAttributeType;
import de.datasqill.entity.tree.FolderType;
import de.datasqill.entity.tree.TreeElement;
import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.artifact.SaveTreeElementRequestPayload;
import de.galvevel.datasqill.entity.tree.DeleteFolderRequestPayload;
import de.galvevel.datasqill.entity.tree.ReadTreeAncestorsRequestPayload;
import de.galvevel.datasqill.entity.tree.ReadTreeRequestPayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementConverter;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.TreeElementInterface;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.FolderEntity;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

/**
 * The REST client to load tree data.
 *
 */
@Component
public class TreeServiceClient {

    private static final Logger LOGGER = Logger.getLogger(TreeServiceClient.class.getName());

    @Inject
    private TreeElementConverter treeElementConverter;

    /**
     * Loads the tree from the server.
     * @param dbConnection      {@link DbConnection} to address the server.
     * @return TreeElementEntity with the tree.
     * @throws DatasqillException   when something goes wrong.
     */
    public TreeElementEntity loadTree(DbConnection dbConnection) throws DatasqillException {
        // Throws DatasqillException when the server sends no payload or reading fails with an
        // IOException. Deleted elements are left out.
        Set<TreeElement> treeElementSet = loadTreeElements(dbConnection);
        return treeElementConverter.convert(dbConnection, treeElementSet);
    }

    /**
     * Loads the subtree for the specified folder id.
     * @param transDbConnection           {@link TransDbConnection} to address the server.
     * @param folderId          Long with the folder id.
     * @return TreeElementEntity with the subfolder.
     * @throws Exception    when something goes wrong.
     */
    public TreeElementEntity loadSubFolder(TransDbConnection transDbConnection, Long folderId) throws Exception {
        // The whole tree is loaded and searched on the client side. The result is null when the
        // folder is not in the loaded tree.
        TreeElementEntity treeElement = loadTree(transDbConnection);
        return findById(treeElement, folderId);
    }

    /**
     * Loads the full element tree, including elements with {@code deleted = true}.
     *
     * @param dbConnection      {@link DbConnection} to address the server.
     * @return TreeElementEntity with the tree, including deleted elements.
     * @throws Exception    when something goes wrong.
     */
    public TreeElementEntity loadDeployableElementsTree(DbConnection dbConnection) throws Exception {
        // Passes true to the read request so soft-deleted elements come back as well.
        Set<TreeElement> treeElements = loadTreeElementsInclusiveDeleted(dbConnection);
        return treeElementConverter.convert(dbConnection, treeElements);
    }

    /**
     * Deletes a folder.
     *
     * @param folderId      Long with folder id
     * @param dbConnection  DbConnection to send request over
     */
    public void deleteFolder(Long folderId, DbConnection dbConnection) {
        // Failures are shown to the user and not rethrown, so callers cannot tell whether the
        // folder was deleted. Only DatasqillException is caught here.
        ServerRequest serverRequest = new ServerRequest(ServerCommand.DELETE_FOLDER, new DeleteFolderRequestPayload(folderId));
        try {
            dbConnection.callServer(serverRequest);
        } catch (DatasqillException e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "REST request", e);
        }
    }

    /**
     * Loads the tree from the REST API, including soft-deleted elements ({@code deleted = true}).
     *
     * @param dbConnection  {@link DbConnection} to send the request to
     * @return Set&lt;TreeElement&gt; with all tree elements from the server (no client-side filtering)
     * @throws Exception when something goes wrong
     */
    private Set<TreeElement> loadTreeElementsInclusiveDeleted(DbConnection dbConnection) throws Exception {
        ServerRequest serverRequest = new ServerRequest(ServerCommand.READ_TREE, new ReadTreeRequestPayload(true));
        ServerResponse serverResponse = dbConnection.callServer(serverRequest);
        return serverResponse.getSetPayload(new TypeReference<>() {});
    }

    /**
     * Loads the tree from the REST API without deleted elements.
     */
    private Set<TreeElement> loadTreeElements(DbConnection dbConnection) throws DatasqillException {
        try {
            ServerRequest serverRequest = new ServerRequest(ServerCommand.READ_TREE, new ReadTreeRequestPayload(false));
            ServerResponse serverResponse = dbConnection.callServer(serverRequest);
            Set<TreeElement> setPayload = serverResponse.getSetPayload(new TypeReference<>() {});
            // A null payload becomes an error here, so loadTree never converts null.
            if(setPayload == null) {
                DatasqillError  datasqillError = new DatasqillError(DatasqillErrorID.ERR_REST_UNKNOWN_ERROR, "gui", "load elements", this.getClass().getName(), "Server Response is null");
                throw new DatasqillException(datasqillError);
            }
            return setPayload;
        } catch (IOException e) {
            // Callers see only the generic I/O error id; the IOException itself is not passed on.
            DatasqillError  datasqillError = new DatasqillError(DatasqillErrorID.ERR_UNEXPECTED_IO_ERROR);
            throw new DatasqillException(datasqillError);
        }
    }

    /**
     * Saves a {@link Folder} on the REST server.
     *
     * @param treeElementEntity TreeElementInterface with the folder entity
     * @param dbConnection      to save to
     */
    public void saveFolderTreeElement(TreeElementInterface treeElementEntity, DbConnection dbConnection){
        Folder folder = new Folder();

        if (treeElementEntity instanceof FolderEntity folderEntity) {
            folder.setId(folderEntity.getId());
            folder.setName(folderEntity.getName());
            folder.setParentId(folderEntity.getParentId());
            FolderAttributeType folderAttributeType = folderEntity.getFolderAttributeType();
            // The attribute type id is sent only when the entity has an attribute type.
            if (folderAttributeType != null) {
                folder.setFolderAttributeTypeId(folderAttributeType.getId());
                folder.setFolderAttributeValue(folderEntity.getFolderAttributeValue());
            }
            folder.setFolderAttributeValue(folderEntity.getFolderAttributeValue());
            // The folder type sent is always ARTIFACTS_ID, whatever the entity holds.
            folder.setFolderTypeId(FolderType.ARTIFACTS_ID);
            folder.setIconId(folderEntity.getIconId());
            folder.setDeletable(folderEntity.isDeletable());
            folder.setSorting(folderEntity.getSorting());
        }

        SaveTreeElementRequestPayload payload = new SaveTreeElementRequestPayload(folder);
        ServerRequest serverRequest = new ServerRequest(ServerCommand.SAVE_TREE_ELEMENT, payload);
        try {
            dbConnection.callServer(serverRequest);
        } catch (DatasqillException e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "REST request", e);
        }
    }


    /**
     * Finds the {@link TreeElementEntity} with the specified id in the part of the tree from the specified {@link TreeElementEntity} down.
     * @param current           TreeElementEntity to start the search with.
     * @param searchId          Long with id.
     * @return  TreeElementEntity with the specified entity or null, if not found.
     */
    private TreeElementEntity findById(TreeElementEntity current, Long searchId) {
        // Depth-first pre-order search, so the first match wins. searchId must not be null, since
        // equals is called on it. A null children list counts as a leaf.
        if(current == null) {
            return null;
        } else if(searchId.equals(current.getId())) {
            return current;
        } else {
            if(current.getChildren() != null) {
                for (TreeElementEntity child : current.getChildren()) {
                    TreeElementEntity result = findById(child, searchId);
                    if (result != null) {
                        return result;
                    }
                }
            }
            return null;
        }

    }

    /**
     * Loads ancestors of specified folder (and itself) and returns ids of those folders.
     * @param folderId  Long with folder id.
     * @param folderTypeId  Long with folder type id.
     * @param dbConnection  DbConnection to load folder properties over.
     * @return List with ids of the hierarchy - including specified folderId.
     * @throws Exception if a fatal error occurred.
     */
    public List<Long> loadTreeAncestors(Long folderId, Long folderTypeId, DbConnection dbConnection) throws Exception {

        // Errors from the support probe or from the call propagate. The order of the returned ids
        // is the server's.
        if(dbConnection.supportsService(ServerCommand.READ_TREE_ANCESTORS)) {
            ServerRequest serverRequest = new ServerRequest(ServerCommand.READ_TREE_ANCESTORS, new ReadTreeAncestorsRequestPayload(folderId, folderTypeId));
            ServerResponse serverResponse = dbConnection.callServer(serverRequest);
            return serverResponse.getPayload(new TypeReference<>() {});
        }

        // Server without READ_TREE_ANCESTORS: gather ancestors folder by folder.
        return loadFolderIdsInHierarchy(folderId, folderTypeId, dbConnection);
    }

    /**
     * Loads folders for the specified folder id and its parents until root.
     *
     * @param startFolderId        long with the folder id of the starting folder.
     * @param dbConnection         {@link DbConnection} to load folder properties over.
     * @param folderTypeId         Long with the folder type id of the initiating treeItem.
     * @return List with ids from the top ancestor down to the specified folderId.
     * @throws Exception   on general errors.
     */
    public List<Long> loadFolderIdsInHierarchy(long startFolderId, Long folderTypeId,
                                               DbConnection dbConnection) throws Exception {
        // Ids are collected from the start folder up to the root, then reversed. For example,
        // start 12 with parents 7, then 3, then 0 collects [12, 7, 3] and returns [3, 7, 12].
        List<Long> folderIdHierarchy = new ArrayList<>();
        folderIdHierarchy.add(startFolderId);

        TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);

        // Only transformation and batch folders are walked. For a null or any other type, the
        // result is just [startFolderId].
        if (folderTypeId != null && folderTypeId.equals(FolderType.TRANSFORMATIONS_ID)) {
            var folder = transDbModel.loadFolder(startFolderId, dbConnection);
            long parentId = folder.getParentId();
            // A parent id below 1 marks the root, and that id is not added.
            while (parentId >= 1) {
                folderIdHierarchy.add(parentId);
                folder = transDbModel.loadFolder(parentId, dbConnection);
                parentId = folder.getParentId();
            }
        }
        if (folderTypeId != null && folderTypeId.equals(FolderType.BATCHES_ID)) {
            // Batch folders are read through their own loader but walked by the same rule.
            var folder = transDbModel.loadBatchFolderById(startFolderId, dbConnection);
            long parentId = folder.getParentId();
            while (parentId >= 1) {
                folderIdHierarchy.add(parentId);
                folder = transDbModel.loadBatchFolderById(parentId, dbConnection);
                parentId = folder.getParentId();
            }
        }

        // The reversal puts the top ancestor first and the start folder last.
        Collections.reverse(folderIdHierarchy);
        return folderIdHierarchy;
    }


}
