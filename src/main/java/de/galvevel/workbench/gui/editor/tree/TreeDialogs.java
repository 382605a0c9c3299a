/*
 * Static helpers that open the shared name and sort-key dialog for tree nodes (folders, sheets,
 * batch folders and batches) and either build a new entity from the result or write it back into
 * an existing one. Most helpers go through the private addEditDialog, which passes null for every
 * folder-attribute argument, so the attribute controls appear only in the FolderEntity overload of
 * openEditFolderDialog. The create helpers return null on cancel and do not persist anything,
 * while the edit helpers change the given object only when OK is pressed. The yes/no and
 * unsaved-changes helpers are thin wrappers around DialogDefault.
 */
package de.galvevel.workbench.gui.editor.tree;

import de.datasqill.entity.tree.FolderAttributeType;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.tree.item.TreeElementInterface;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.FolderEntity;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.rest.TreeMetadataServiceClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.image.ImageView;

public class TreeDialogs {

    /**
     * Size of the icon shown in each dialog's header area.
     */
    private static final IconSize ICON_SIZE_IN_DIALOG_HEADER = IconSize.PIX32;

    /**
     * Starts with an empty name and an empty sort key, so the dialog preselects "Sort by name" and
     * the sort key follows the uppercased name. The folder is only built in memory and bound to
     * the given connection, and the method returns null when the user cancels.
     */
    public static Folder openAddFolderDialog(final DbConnection dbConnection) {
        final Optional<TreeNodeAttributeDialog.FolderAttributes> treeElementOptional = addEditDialog("Create a New Folder.", "Folder Name", "", "", IconService.getIconAsImageView(ICON_SIZE_IN_DIALOG_HEADER, Icon.FOLDER));

        if (treeElementOptional.isPresent()) {
            final var folder = new Folder(treeElementOptional.get().getName());
            folder.setSorting(treeElementOptional.get().getOrder());
            folder.setDbConnection(dbConnection);
            return folder;
        }
        return null;
    }

    /**
     * Loads every folder attribute type for the entity's connection and keeps those whose folder
     * type id matches the entity's folder type. Exceptions from that load propagate to the caller.
     */
    public static Optional<TreeNodeAttributeDialog.FolderAttributes> openEditFolderDialog(FolderEntity folderEntity, ImageView iconAsImageView, String name, String title) throws Exception {
        final TreeMetadataServiceClient treeMetadataServiceClient = BeanProvider.getBean(TreeMetadataServiceClient.class);
        final Collection<FolderAttributeType> folderAttributeTypes = treeMetadataServiceClient.loadFolderAttributeTypes(folderEntity.getDbConnection()).values();
        // filter only attribute value for current folder
        final List<FolderAttributeType> filteredFolderAttributeTypes = new ArrayList<>();
        for (FolderAttributeType folderAttributeType:folderAttributeTypes){
            if (folderAttributeType.getFolderTypeId().equals(folderEntity.getFolderType().getId())){
                filteredFolderAttributeTypes.add(folderAttributeType);
            }
        }
        TreeNodeAttributeDialog treeNodeAttributeDialog = BeanProvider.getBean(TreeNodeAttributeDialog.class);

        // The entity's own sorting and attribute value properties are passed in. The dialog's
        // value controls write into the attribute value property while the user edits, whereas
        // name, sorting and attribute type are copied below only on OK. The connection is cast to
        // TransDbConnection, so any other connection type fails here with a ClassCastException.
        Optional<TreeNodeAttributeDialog.FolderAttributes> folderTreeElementOptional = treeNodeAttributeDialog.addEditDialog(title, name, folderEntity.getName(), folderEntity.sortingProperty(), iconAsImageView, filteredFolderAttributeTypes, (TransDbConnection)folderEntity.getDbConnection(), folderEntity.getFolderAttributeType(), folderEntity.folderAttributeValueProperty());
        if (folderTreeElementOptional.isPresent()) {
            folderEntity.setName(folderTreeElementOptional.get().getName());
            folderEntity.setSorting(folderTreeElementOptional.get().getOrder());
            folderEntity.setFolderAttributeType(folderTreeElementOptional.get().getAttributeType());
        }
        return folderTreeElementOptional;
    }

    /**
     * Generic edit for any tree element, with no attribute controls. The same name string serves
     * both for the header ("Create 'X'.") and for the name field label. The element is updated in
     * place only on OK.
     */
    public static Optional<TreeNodeAttributeDialog.FolderAttributes> openEditFolderDialog(final TreeElementInterface treeElement, ImageView iconAsImageView, final String name)  {

        Optional<TreeNodeAttributeDialog.FolderAttributes> folderTreeElementOptional = addEditDialog("Create '%s'.".formatted(name), name, treeElement.getName(), treeElement.getSorting(), iconAsImageView);

        if (folderTreeElementOptional.isPresent()) {
            treeElement.setName(folderTreeElementOptional.get().getName());
            treeElement.setSorting(folderTreeElementOptional.get().getOrder());
        }
        return folderTreeElementOptional;
    }

    /**
     * Shortcut for a new sheet using the standard header and the sheet icon, with the given name
     * prefilled.
     */
    public static Sheet openAddSheetDialog(final TransDbConnection transDb, final String name) {
        return openCreateSheetDialog("Create a New Sheet.",  name, transDb, Icon.SHEET);
    }

    /**
     * The sort key starts empty, so "Sort by name" is preselected. The returned Sheet carries the
     * entered name and order plus the given connection, or null on cancel.
     */
    public static Sheet openCreateSheetDialog(final String title, final String sheetName, final TransDbConnection transDb, Icon icon) {
        final Optional<TreeNodeAttributeDialog.FolderAttributes> folderTreeElementOptional = addEditDialog(title, "Sheet Name", sheetName, "", IconService.getIconAsImageView(ICON_SIZE_IN_DIALOG_HEADER, icon));

        if (folderTreeElementOptional.isPresent()) {
            final var sheet = new Sheet(folderTreeElementOptional.get().getName());
            sheet.setOrder(folderTreeElementOptional.get().getOrder());
            sheet.setDbConnection(transDb);
            return sheet;
        }
        return null;
    }

    /**
     * Returns true only when OK was pressed and the sheet's title and order were overwritten. If
     * the stored order equals the uppercased title, the dialog opens with "Sort by name" checked.
     */
    public static boolean openEditSheetDialog(Sheet sheet) {

        final Optional<TreeNodeAttributeDialog.FolderAttributes> folderTreeElementOptional = addEditDialog("Edit Sheet \"" + sheet.getTitle() + "\".", "Sheet Name", sheet.getTitle(), sheet.getOrder(), IconService.getIconAsImageView(ICON_SIZE_IN_DIALOG_HEADER, Icon.SHEET));
        if (folderTreeElementOptional.isPresent()) {
            sheet.setTitle(folderTreeElementOptional.get().getName());
            sheet.setOrder(folderTreeElementOptional.get().getOrder());
            return true;
        }
        return false;
    }

    /**
     * Same flow as openAddFolderDialog, but it builds a BatchFolder through setters and shows the
     * batch-folder icon.
     */
    public static BatchFolder openAddBatchFolderDialog(DbConnection dbConnection) {

        final Optional<TreeNodeAttributeDialog.FolderAttributes> folderTreeElementOptional = addEditDialog("Create a New Folder.", "Folder Name", "", "", IconService.getIconAsImageView(ICON_SIZE_IN_DIALOG_HEADER, Icon.BATCH_FOLDER));

        if (folderTreeElementOptional.isPresent()) {
            final var folder = new BatchFolder();
            folder.setName(folderTreeElementOptional.get().getName());
            folder.setSorting(folderTreeElementOptional.get().getOrder());
            folder.setDbConnection(dbConnection);
            return folder;
        }
        return null;
    }

    /**
     * The Optional result is discarded because openEditFolderDialog already updates the folder in
     * place on OK.
     */
    public static void openEditBatchFolderDialog(TreeElementInterface folder) {
        openEditFolderDialog(folder, IconService.getIconAsImageView(ICON_SIZE_IN_DIALOG_HEADER,
                Icon.BATCH_FOLDER), "Batch Folder Name");
    }

    /**
     * A new batch gets the fixed defaults frequency "ONCE" and enabled flag "N" on top of the
     * entered name and order.
     */
    public static Batch openAddBatchDialog(final TransDbConnection transDb) {

        final Optional<TreeNodeAttributeDialog.FolderAttributes> folderTreeElementOptional = addEditDialog("Create a New Batch.", "Batch Name", "", "", IconService.getIconAsImageView(ICON_SIZE_IN_DIALOG_HEADER, Icon.BATCH));

        if (folderTreeElementOptional.isPresent()) {
            final var batch = new Batch();
            batch.setName(folderTreeElementOptional.get().getName());
            batch.setOrder(folderTreeElementOptional.get().getOrder());
            batch.setDbConnection(transDb);
            batch.setFrequency("ONCE");
            batch.setIsEnabled("N");
            return batch;
        }
        return null;
    }

    /**
     * Prefills the name with a "-COPY" suffix (for example "LOAD" becomes "LOAD-COPY") and leaves
     * the sort key empty. Only the connection is taken from the source batch, and unlike
     * openAddBatchDialog the copy is created with enabled flag "Y".
     */
    public static Batch openAddCopyOfBatchDialog(Batch batchToCopy) {

        final Optional<TreeNodeAttributeDialog.FolderAttributes> folderTreeElementOptional = addEditDialog("Make a Copy of Batch \"" + batchToCopy.getName() + "\".", "Batch Name", batchToCopy.getName() + "-COPY", "", IconService.getIconAsImageView(ICON_SIZE_IN_DIALOG_HEADER, Icon.COPY));

        if (folderTreeElementOptional.isPresent()) {
            final var batch = new Batch();
            batch.setName(folderTreeElementOptional.get().getName());
            batch.setOrder(folderTreeElementOptional.get().getOrder());
            batch.setDbConnection(batchToCopy.getDbConnection());
            batch.setFrequency("ONCE");
            batch.setIsEnabled("Y");
            return batch;
        }
        return null;
    }

    /**
     * Wraps sortBy in a fresh property, so the dialog never writes back into the caller's data.
     * The null attribute list keeps the folder-attribute row hidden.
     */
    private static Optional<TreeNodeAttributeDialog.FolderAttributes> addEditDialog(final String headMessage, final String nameLabelTxt, final String name, final String sortBy, final ImageView icon) {

        final TreeNodeAttributeDialog treeNodeAttributeDialog = BeanProvider.getBean(TreeNodeAttributeDialog.class);

        // The four trailing nulls are the attribute type list, connection, current attribute type
        // and value property.
        return treeNodeAttributeDialog.addEditDialog(headMessage, nameLabelTxt, name, new SimpleStringProperty(sortBy), icon, null, null, null, null);

    }


    /**
     * Runs via Platform.runLater, so it can be called from any thread. It returns immediately,
     * before the user has seen or closed the dialog.
     */
    public static void openUnsavedChangesDialog(final String action) {
        Platform.runLater(() -> {
            DialogDefault.infoDialog("There are unsaved changes. Please commit or rollback all open transactions.", "Cannot " + action + ": unsaved changes");
        });
    }

    // Shows standard yes/no dialog and returns true, if Yes was clicked.
    public static boolean openYesNoDialog(final String action, final String onElement, final String inTransDB) {
        // Builds a two-line message. For example, action "Delete", element "A" and database "DB"
        // give Delete "A" followed by a new line and on "DB".
        return openYesNoDialog(action + " \"" + onElement + "\"\non \"" + inTransDB + "\"", "Would you like to continue?");
    }

    public static boolean openYesNoDialog(final String text, final String question) {
        // DialogDefault.yesNoDialog takes the question first and the body text second.
        final var yesNo = DialogDefault.yesNoDialog(question, text);
        // Closing the dialog without choosing, or choosing any button other than YES, yields
        // false.
        if (yesNo.isPresent() && yesNo.get().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

}
