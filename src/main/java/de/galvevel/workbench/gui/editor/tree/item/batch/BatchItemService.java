package de.galvevel.workbench.gui.editor.tree.item.batch;

import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolder;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.logging.Logger;

import javafx.collections.FXCollections;

import org.springframework.stereotype.Component;

/**
 * Spring bean whose model and tabs fields are injected. The methods are package-private and are
 * called from the batch tree items.
 */
@Component
public class BatchItemService {

    private static final Logger LOGGER = Logger.getLogger(BatchItemService.class.getName());

    @Inject
    TransDbModel transDbModel;
    @Inject
    EditorTabs editorTabs;


    /**
     * Open a dialog to add a new batch, e.g. from context menu of the {@link BatchFolderItem}.
     *
     */
    void addBatch(EditorTreeItem parentItemOfNewBatch, TransDbConnection transDbConnection, BatchFolder batchFolder) {
        try {
            // Showing a dialog for the new batch
            final Batch batch = TreeDialogs.openAddBatchDialog(transDbConnection);

            if (batch != null) {
                // Placing the new batch in the current folder
                transDbModel.setParentFolder(batch, batchFolder, transDbConnection);

                // Opening the batch tab in edit mode
                this.editorTabs.addBatchTab(batch, true, callback -> {
                    // no additional steps needed after open tab in editor
                });

                // Trigger "add Batch" effects in the tree
                parentItemOfNewBatch.refresh();
                parentItemOfNewBatch.selectInTree();
            }
        } catch (Exception e) {
            // Errors are reported with the target folder's id.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Add batch", "#" + batchFolder.getMappedPK().getId(), e);
        }
    }

    /**
     * Open a dialog to copy a Batch into a new Batch and save it disabled.
     *
     */
    void addCopyOfBatch(EditorTreeItem parentItemOfNewBatch, Batch batchToCopy, BatchFolder batchFolder) {
        try {
            // Showing a dialog for the copy of the batch
            Batch newBatch = TreeDialogs.openAddCopyOfBatchDialog(batchToCopy);

            if (newBatch != null) {
                transDbModel.setParentFolder(newBatch, batchFolder, batchToCopy.getDbConnection());

                // Reload the batch to copy with its elements, notifications and dependencies
                batchToCopy = transDbModel.reloadBatch(batchToCopy);
                batchToCopy.setBatchElements(FXCollections.observableArrayList(transDbModel.loadBatchElements(batchToCopy)));
                batchToCopy.setBatchNotifications(FXCollections.observableArrayList(transDbModel.loadBatchNotifications(batchToCopy)));
                batchToCopy.setBatchDependencies(FXCollections.observableArrayList(transDbModel.loadBatchDependencies(batchToCopy)));

                // Copy all attributes from the batch to copy to the new batch
                newBatch.copyAttributesFrom(batchToCopy);

                // Set the new batch to disabled
                newBatch.setIsEnabled("N");

                // Save the new batch with its content and commit
                this.transDbModel.saveBatchWithContentCommitAndSetNextStartDate(newBatch);

                // Trigger "add Batch" effects in the tree
                parentItemOfNewBatch.refresh();
                parentItemOfNewBatch.selectInTree();
            }

        } catch (Exception e) {
            // After the reload, the id here comes from the reloaded batch.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Copy batch", "#" + batchToCopy.getMappedPK().getId(), e);
        }
    }

    /**
     * Open a dialog to add a new batch folder, e.g. from context menu of the {@link BatchItem}.
     *
     */
    void addBatchFolder(EditorTreeItem parentItemOfNewFolder, TransDbConnection transDbConnection, BatchFolder batchFolder) {
        try {
            // Showing a dialog for the batch folder
            final BatchFolder newFolder = TreeDialogs.openAddBatchFolderDialog(transDbConnection);

            if (newFolder != null) {
                // Adding a new folder beneath the current folder
                transDbModel.setParentFolder(newFolder, batchFolder, transDbConnection);

                // Trigger "add Batch folder" effects in the tree
                parentItemOfNewFolder.refresh();
                parentItemOfNewFolder.selectInTree();
            }
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Add batch subfolder", "#" + batchFolder.getMappedPK().getId(), e);
        }
    }
}
