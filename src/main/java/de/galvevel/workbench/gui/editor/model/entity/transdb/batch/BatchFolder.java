/*
 * Represents one row of VV_SQTS_BATCH_FOLDER as an editable tree element, with name, parent folder
 * id and sort order as observable mapped properties. Child folders and batches are plain fields
 * the mapping does not fill; callers set them, and the getters return null until then. visit asks
 * the tree service for the folder's ancestors, walks the editor tree from the connection's batches
 * root down to the parent folder, and passes this folder's item to a visitor.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch;

import de.datasqill.entity.artifact.TreeElementType;
import de.datasqill.entity.tree.FolderType;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.RootItems;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.rest.TreeServiceClient;

import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class BatchFolder extends TreeElementEntity {
    /**
     * Used only by visit to record navigation failures as warnings.
     */
    private static final Logger LOGGER = Logger.getLogger(BatchFolder.class.getName());

    // helper list (do not load automatically using mappings)
    private ObservableList<BatchFolder> batchFolders;
    /**
     * Unlike Batch's lists these are not created lazily, and the setters store the given list
     * itself rather than copying into it.
     */
    private ObservableList<Batch> batches;

    // properties
    private MappedStringProperty name;
    /**
     * Parent folder id, also returned by getParentId for the tree.
     */
    private MappedLongProperty parentId;
    /**
     * Backs getSorting and setSorting and maps the column orderBy sorts on.
     */
    private MappedStringProperty order;

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // Keys come from the SQ_SQTS_RUN generator, as for Batch; BatchFolderDAO sorts by
        // SQTS_BATCH_FOLDER_ORDER through getOrderBy.
        return mapTable("VV_SQTS_BATCH_FOLDER", new MappedLongPrimaryKey("SQTS_BATCH_FOLDER_ID", MappedPrimaryKey.Generator.SQ_SQTS_RUN))
                .orderBy("SQTS_BATCH_FOLDER_ORDER")
                .mapColumn(name = new MappedStringProperty("SQTS_BATCH_FOLDER_NAME"))
                .mapColumn(parentId = new MappedLongProperty("SQTS_PARENT_BATCH_FOLDER_ID"))
                .mapColumn(order = new MappedStringProperty("SQTS_BATCH_FOLDER_ORDER"));
    }

    @Override
    public Long getId() {
        // Reads the id straight from the mapped primary key.
        return getMappedPK().getId();
    }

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

    @Override
    public Long getParentId() {
        return parentId.getValue();
    }

    /**
     * Takes a primitive long, so the parent cannot be set to null through this setter.
     */
    public void setParentId(long parentId) {
        this.parentId.setValue(parentId);
    }

    public String getParentIdColumnName() {
        return parentId.getColumnName();
    }

    @Override
    public String getSorting() {
        return order.getValue();
    }

    @Override
    public void setSorting(String order) {
        this.order.setValue(order);
    }

    /**
     * Ignores the given id; getId keeps reading the primary key.
     */
    @Override
    public void setId(Long id) {
        // nothing to do
    }

    // helper methods

    @Override
    public TreeElementType getTreeElementType() {
        return TreeElementType.BATCH_FOLDER;
    }

    public ObservableList<BatchFolder> getBatchFolders() {
        return batchFolders;
    }

    public void setBatchFolders(ObservableList<BatchFolder> batchFolders) {
        this.batchFolders = batchFolders;
    }

    public ObservableList<Batch> getBatches() {
        return batches;
    }

    public void setBatches(ObservableList<Batch> batches) {
        this.batches = batches;
    }

    /**
     * Looks up ancestors of the folder's own id, drops the first entry (the batches root) and the
     * last (the folder itself), opens the rest below the connection's batches root, and searches
     * the innermost folder for this one. For example, [1, 5, 12, 20] for folder 20 becomes [5,
     * 12], so 20 is found inside 12. No connection item or an empty result skips navigation;
     * exceptions are logged and swallowed.
     */
    @Override
    public void visit(Consumer<EditorTreeItem> visitor) {

        // there is a list of parents to enter
        // find the connection
        DbConnection dbConnection = getDbConnection();
        ConnectionItem connectionItem = TreeNavigation.getConnectionItem(dbConnection);

        if (connectionItem != null) {
            // connection found - get client
            TreeServiceClient treeServiceClient = BeanProvider.getBean(TreeServiceClient.class);

            try {
                // get ancestors
                List<Long> folderHierarchy = treeServiceClient.loadTreeAncestors(getId(), FolderType.BATCHES_ID, getDbConnection());
                if (!folderHierarchy.isEmpty()) {
                    // remove the first and the last entry of the hierarchy
                    folderHierarchy.remove(0);
                    // Guards the second removal: a hierarchy of only the root leaves an empty
                    // list, and the folder is then searched directly under the batches root.
                    if (!folderHierarchy.isEmpty()) {
                        folderHierarchy.remove(folderHierarchy.size() - 1);
                    }
                    // get batches root for connection
                    EditorTreeItem batchesRootItem = RootItems.getBatchesRootItem(connectionItem);
                    // load children
                    EditorTreeItem parentItem = TreeNavigation.loadChildren(folderHierarchy, batchesRootItem);
                    // find batchfolder in parent item
                    EditorTreeItem editorTreeItem = TreeNavigation.findItemInFolder(getId(), parentItem);
                    // visit the batchfolder item
                    visitor.accept(editorTreeItem);
                }
            } catch (Exception e) {
                // ignore exceptions - cannot navigate to the batch folder
                LOGGER.warning(e.getMessage());
            }
        }

    }

}
