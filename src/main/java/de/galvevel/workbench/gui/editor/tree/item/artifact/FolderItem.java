/*
 * Represents one artifact folder as a node in the JavaFX editor tree and carries out the folder's
 * context-menu actions through REST service clients, then brings the tree up to date. Those
 * actions create, paste, import, export, edit and delete artifacts and folders. Children are
 * loaded lazily: load() fetches the folder's subtree in one call, and loadTree builds the child
 * items recursively, with folders first, then artifacts, then sheets. Each artifact created here
 * gets id -1 and this folder's id as parent before it is saved. Adding, editing and deleting
 * folders is blocked with an unsaved-changes dialog while the connection is in edit mode.
 */
package de.galvevel.workbench.gui.editor.tree.item.artifact;

import de.datasqill.entity.DsEntityType;
import de.datasqill.entity.artifact.TreeElementType;
import de.datasqill.entity.deployment.ConditionStatement;
import de.datasqill.entity.deployment.DeploymentEntity;
import de.datasqill.entity.deployment.DeploymentObjectSpec;
import de.datasqill.entity.deployment.DeploymentVersionEntry;
import de.datasqill.entity.deployment.DsdbConverter;
import de.datasqill.entity.tree.FolderType;
import de.datasqill.entity.tree.artifact.ArtifactContent;
import de.datasqill.entity.tree.artifact.ArtifactType;
import de.datasqill.entity.tree.artifact.BinaryArtifactContent;
import de.datasqill.entity.tree.artifact.DsdbArtifactContent;
import de.datasqill.entity.tree.artifact.SimpleArtifactContent;
import de.datasqill.util.HJsonUtil;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.export.artifact.ArtifactFolderExportService;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.artifact.ArtifactContentCTL;
import de.galvevel.workbench.gui.editor.tabs.artifact.deploymentobject.ArtifactFile;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.ObjectDialogModel;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.gui.editor.tree.TreeNodeAttributeDialog;
import de.galvevel.workbench.gui.editor.tree.TreeUtil;
import de.galvevel.workbench.gui.editor.tree.item.EditorDragDropTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.TreeElementInterface;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.editor.tree.item.artifact.controls.ArtifactAttributeDialog;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.FolderEntity;
import de.galvevel.workbench.gui.editor.tree.item.transformation.SheetItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.rest.ArtifactServiceClient;
import de.galvevel.workbench.rest.TreeMetadataServiceClient;
import de.galvevel.workbench.rest.TreeServiceClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;

/**
 * Tree item for one artifact folder; the TreeElementInterface accessors at the end delegate to
 * folderEntity, while transDbConnection, authorization and parentItem come from the base class.
 */
public class FolderItem extends EditorDragDropTreeItem implements TreeElementInterface {

    private static final Logger LOGGER = Logger.getLogger(FolderItem.class.getName());

    /**
     * Looked up during field initialization, before the constructor body runs; every artifact save
     * in this class goes through it.
     */
    private final ArtifactServiceClient artifactServiceClient = BeanProvider.getBean(ArtifactServiceClient.class);

    private final TreeServiceClient treeServiceClient;

    /**
     * Backing entity for this node; editFolderAttributes hands it to the edit dialog and saves it
     * afterwards.
     */
    private final FolderEntity folderEntity;
    private final ObjectDialogModel objectDialogModel;
    private final TreeMetadataServiceClient treeMetadataServiceClient;

    private final ArtifactFolderExportService artifactFolderExportService;

    public FolderItem(FolderEntity folderEntity, EditorTreeItem parentItem) {
        // The 16 px icon comes from the entity's own icon id, and hasChildren() is passed to the
        // base item along with the FolderItem and ArtifactItem classes.
        super(folderEntity, parentItem, IconService.getIconAsImageView(folderEntity.getIconId(), folderEntity.getDbConnection(), 16),
                Icon.FOLDER, folderEntity.hasChildren(), List.of(FolderItem.class, ArtifactItem.class));
        this.folderEntity = folderEntity;
        // The beans are fetched here because the final fields can only be assigned after super();
        // the menu actions read them only when clicked.
        this.objectDialogModel = BeanProvider.getBean(ObjectDialogModel.class);
        this.treeMetadataServiceClient = BeanProvider.getBean(TreeMetadataServiceClient.class);
        this.treeServiceClient = BeanProvider.getBean(TreeServiceClient.class);
        this.artifactFolderExportService = BeanProvider.getBean(ArtifactFolderExportService.class);

        // initContextMenu already uses the inherited transDbConnection and authorization for its
        // rights checks, so the base constructor must have set them before this line.
        ContextMenu contextMenu = initContextMenu();
        setContextMenu(contextMenu);
        // The drop handler gets this folder's entity, this item and its connection.
        setDragDroppedHandler(new DroppedArtifactFolderHandler(folderEntity, this, transDbConnection));
        // Added after initContextMenu returns, so the search entry comes after the copy-path item,
        // scoped to ARTIFACT_FOLDER and this folder's id.
        addSearchMenuItem(contextMenu, DsEntityType.ARTIFACT_FOLDER,getId());
    }

    /**
     * Builds the menu items, wires each one to its action method, and disables the items for which
     * the user lacks the matching right.
     */
    private ContextMenu initContextMenu() {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem addNewArtifact = new MenuItem("New Artifact", IconService.getIconAsImageView(Icon.ARTIFACT_ID, folderEntity.getDbConnection(), 16));
        MenuItem addNewFolder = new MenuItem("New Folder", IconService.getIconAsImageView(Icon.ARTIFACT_FOLDER_ID, folderEntity.getDbConnection(), 16));
        MenuItem editFolderAttributes = new MenuItem("Edit Attributes", IconService.getIconAsImageView(IconSize.PIX16, Icon.EDIT));
        MenuItem deleteEmptyFolder = new MenuItem("Delete", IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
        MenuItem refreshFolder = new MenuItem("Refresh", IconService.getIconAsImageView(IconSize.PIX16, Icon.NET_RECONNECT));
        MenuItem addArtifactFromTable = new MenuItem("New Artifact from Table", IconService.getIconAsImageView(Icon.ARTIFACT_ID, folderEntity.getDbConnection(), 16));
        MenuItem addArtifactFromFile = new MenuItem("New Artifact from File", IconService.getIconAsImageView(Icon.ARTIFACT_ID, folderEntity.getDbConnection(), 16));
        MenuItem pasteArtifact = new MenuItem("Paste", IconService.getIconAsImageView(IconSize.PIX16, Icon.PASTE));
        MenuItem exportFolders = new MenuItem("Export only Folders", IconService.getIconAsImageView(IconSize.PIX16, Icon.EXPORT_FOLDERS));
        MenuItem fullExportFolders = new MenuItem("Export Folders & Artifacts", IconService.getIconAsImageView(IconSize.PIX16, Icon.EXPORT_CONTENT));

        addNewArtifact.setOnAction(e -> addArtifact());
        addNewFolder.setOnAction(e -> addFolder());
        deleteEmptyFolder.setOnAction(e -> deleteEmptyArtifactFolder());
        refreshFolder.setOnAction(e -> refresh());
        editFolderAttributes.setOnAction(e -> editFolderAttributes());
        // addArtifactFromTable declares Exception, so this handler catches it, logs the message
        // and shows the error dialog itself.
        addArtifactFromTable.setOnAction(e -> {
            try {
                addArtifactFromTable();
            } catch (Exception ex) {
                LOGGER.severe("Error while creating new artifact from table: " + ex.getMessage());
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Create artifact from table", ex);
            }
        });
        addArtifactFromFile.setOnAction(e -> addArtifactFromFile());
        pasteArtifact.setOnAction(a -> onPasteClipboard());
        exportFolders.setOnAction(d -> onExportFolders(false, "Export repository"));
        fullExportFolders.setOnAction(d -> onExportFolders(true, "Export repository with content"));

        // Paste availability is checked again each time the menu opens, because the clipboard can
        // change after the menu is built; onPasteClipboard also checks clipboard and authorization
        // again when clicked.
        contextMenu.showingProperty().addListener((ChangeListener<? super Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                pasteArtifact.setDisable(!ArtifactClipboard.hasArtifact());
            }
        });

        // Authorization
        authorization.setDisable(pasteArtifact, transDbConnection, Right.EDITOR_ARTIFACTS_ARTIFACT_CREATE);
        authorization.setDisable(addNewArtifact, transDbConnection, Right.EDITOR_ARTIFACTS_ARTIFACT_CREATE);
        authorization.setDisable(addArtifactFromFile, transDbConnection, Right.EDITOR_ARTIFACTS_ARTIFACT_CREATE);
        authorization.setDisable(addArtifactFromTable, transDbConnection, Right.EDITOR_ARTIFACTS_ARTIFACT_CREATE);
        authorization.setDisable(addNewFolder, transDbConnection, Right.EDITOR_ARTIFACTS_FOLDER_CREATE);
        authorization.setDisable(deleteEmptyFolder, transDbConnection, Right.EDITOR_ARTIFACTS_FOLDER_DELETE);
        authorization.setDisable(exportFolders, transDbConnection, Right.EDITOR_ARTIFACTS_FOLDER_READ);
        authorization.setDisable(fullExportFolders, transDbConnection, Right.EDITOR_ARTIFACTS_FOLDER_READ);
        // Delete only on empty folders
        if (!deleteEmptyFolder.isDisable()) {
            deleteEmptyFolder.setDisable(folderEntity.hasChildren());
        }

        // The separators group the items as refresh, attributes, create actions, paste, exports
        // and delete.
        contextMenu.getItems().addAll(refreshFolder, new SeparatorMenuItem(), editFolderAttributes, new SeparatorMenuItem(), addNewFolder, addNewArtifact, addArtifactFromTable, addArtifactFromFile, new SeparatorMenuItem(),pasteArtifact, new SeparatorMenuItem(), exportFolders, fullExportFolders, new SeparatorMenuItem(), deleteEmptyFolder);
        // The copy-path item is appended after delete.
        addCopyPathMenuItem(contextMenu);
        return contextMenu;
    }

    /**
     * withContent false exports only the folder structure, and true includes the artifacts;
     * activity becomes the title of the error dialog if the export fails.
     */
    private void onExportFolders(boolean withContent, String activity) {
        try {
            // The display name is read from the tree item's value, which must be a
            // TreeElementEntity for this cast to succeed.
            String name = ((TreeElementEntity)getTreeItem().getValue()).getName();
            artifactFolderExportService.exportArtifactsAndFolders(transDbConnection, getId(), name, withContent);
        } catch (Exception ex) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, activity, ex);
        }
    }

    /**
     * Opens the upload flow and receives each chosen file as an ArtifactFile, then builds a
     * content object according to the file's artifact content type, saves the artifact under this
     * folder and updates the tree.
     */
    private void addArtifactFromFile() {
        ArtifactContentCTL artifactContentCTL = BeanProvider.getBean(ArtifactContentCTL.class);
        artifactContentCTL.onUpload(null, (ArtifactFile artifactFile) -> {
            try {
                byte[] artifactContentAsByte = artifactFile.content();
                ArtifactType type = artifactFile.type();
                ArtifactContent artifactContentObject;
                String artifactName;
                // For dsdb files the UTF-8 text is parsed once only to read the object name; that
                // name, or the file name without its extension when absent, is then passed to
                // DsdbConverter, which converts the same text again.
                if ("dsdb".equals(type.getArtifactContentType())) {
                    String content = new String(artifactContentAsByte, StandardCharsets.UTF_8);
                    DeploymentEntity deploymentEntity = HJsonUtil.read(content, DeploymentEntity.class);
                    artifactName = deploymentEntity.getObject().getName();
                    if (artifactName == null) {
                        artifactName = artifactContentCTL.getNameWithoutExtension(artifactFile.name());
                    }
                    deploymentEntity = DsdbConverter.convertDsdb(content, artifactName);

                    DsdbArtifactContent dsdbArtifactContent = new DsdbArtifactContent();
                    dsdbArtifactContent.setArtifactContent(deploymentEntity);
                    artifactContentObject = dsdbArtifactContent;
                } else {
                    artifactName = artifactContentCTL.getNameWithoutExtension(artifactFile.name());
                    // sh and ftl files are stored as UTF-8 text; every other type keeps the raw
                    // bytes in a BinaryArtifactContent.
                    if ("sh".equals(type.getArtifactContentType()) || "ftl".equals(type.getArtifactContentType())) {
                        String content = new String(artifactContentAsByte, StandardCharsets.UTF_8);
                        SimpleArtifactContent simpleArtifactContent = new SimpleArtifactContent();
                        simpleArtifactContent.setArtifactContent(content);
                        artifactContentObject = simpleArtifactContent;
                    } else {
                        BinaryArtifactContent binaryArtifactContent = new BinaryArtifactContent();
                        binaryArtifactContent.setArtifactContent(artifactContentAsByte);
                        artifactContentObject = binaryArtifactContent;
                    }
                }

                ArtifactEntity artifactEntity = createNewArtifactEntity(artifactName, transDbConnection);

                artifactEntity.setArtifactContent(artifactContentObject);

                // The artifact type is fetched again from the metadata service by the uploaded
                // file's type id, and the fetched object is the one stored on the entity.
                ArtifactType artifactType = treeMetadataServiceClient.getArtifactType(transDbConnection, type.getArtifactTypeId());
                artifactEntity.setArtifactType(artifactType);
                artifactEntity.setSorting(artifactName.toUpperCase());
                // The reference is replaced with the entity the service returns, so the tree item
                // and the tab work with the saved version.
                artifactEntity = artifactServiceClient.saveArtifactTreeElement(artifactEntity, transDbConnection);

                // A single file is inserted directly, selected and opened in a tab; for a
                // multi-file upload the whole folder is reloaded instead and no tab is opened.
                if (!artifactFile.multipleFiles()) {
                    ArtifactItem artifactItem = addArtifactItemIntoTree(artifactEntity);
                    TreeNavigation.selectAndScrollToNode(artifactItem);
                    openArtifactTab(artifactEntity);
                } else {
                    refresh();
                }

            } catch (Exception e) {
                // A failure anywhere in this callback, including parsing, conversion or the save,
                // ends here and is shown as an error dialog.
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Create artifact from file", e);
            }
        }, true);
    }

    private void openArtifactTab(ArtifactEntity artifactEntity) {
        EditorTabs editorTabs = BeanProvider.getBean(EditorTabs.class);
        editorTabs.addArtifactTab(artifactEntity);
    }

    /**
     * Checks edit mode first, then the live children, then asks for confirmation; only a YES
     * answer deletes the folder on the server.
     */
    protected void deleteEmptyArtifactFolder() {
        String artifactFolderName = folderEntity.getArtifactFolderName();
        try {
            if (transDbConnection.isTransDBInEditMode()) {
                TreeDialogs.openUnsavedChangesDialog("Delete Folder \"" + artifactFolderName + "\"");
            } else {
                // getChildren() holds the items currently loaded under this node, which can differ
                // from the hasChildren() snapshot the menu used.
                if (!getChildren().isEmpty()) {
                    DialogDefault.infoDialog("Folder is not Empty!");
                } else {
                    // NO is passed as the default button.
                    Optional<ButtonType> buttonType = DialogDefault.yesNoDialog("Delete Artifact Folder '%s'?".formatted(artifactFolderName),
                            "Are you sure you want to delete the folder?", ButtonType.NO);
                    // Closing the dialog without a button gives an empty Optional, which counts as
                    // No.
                    if (buttonType.isPresent() && buttonType.get() == ButtonType.YES) {
                        // After the server delete, the parent is refreshed to rebuild its children
                        // without this folder, and the parent is then selected.
                        treeServiceClient.deleteFolder(folderEntity.getId(), transDbConnection);
                        EditorTreeItem parentEditorItem = getParentEditorItem();
                        parentEditorItem.refresh();
                        TreeNavigation.selectAndScrollToNode(parentEditorItem);
                    }
                }
            }
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete folder", artifactFolderName, e);
        }
    }

    /**
     * Creates a child folder under this folder from the values entered in the folder dialog, saves
     * it and reloads this folder.
     */
    protected void addFolder() {
        try {
            if (transDbConnection.isTransDBInEditMode()) {
                TreeDialogs.openUnsavedChangesDialog("Add Folder");
            } else {
                // This local folderEntity shadows the field, so everything in this branch refers
                // to the new child folder, not to this node's entity.
                FolderEntity folderEntity = new FolderEntity(FolderType.ARTIFACTS_FOLDER_TYPE);
                folderEntity.setIconId(Icon.ARTIFACT_FOLDER_ID);
                folderEntity.setDbConnection(transDbConnection);
                // The new folder's parent is this item's id.
                folderEntity.setParentId(getId());

                // The dialog shows a 32 px icon, while the tree uses 16 px.
                ImageView icon = IconService.getIconAsImageView(folderEntity.getIconId(), transDbConnection, 32);
                Optional<TreeNodeAttributeDialog.FolderAttributes> folderTreeElementOptional = TreeDialogs.openEditFolderDialog(folderEntity, icon, "Folder Name", "Add Folder");
                if (folderTreeElementOptional.isPresent()) {
                    folderEntity.setFolderAttributeType(folderTreeElementOptional.get().getAttributeType());
                    folderEntity.setFolderAttributeValue(folderTreeElementOptional.get().getAttributeValue());
                    folderEntity.setName(folderTreeElementOptional.get().getName());
                    // The order entered in the dialog is stored as the folder's sorting key.
                    folderEntity.setSorting(folderTreeElementOptional.get().getOrder());

                    // The entity returned by the save is not used; refresh() reloads this folder's
                    // children from the server so the new folder shows up in sorted position.
                    treeServiceClient.saveFolderTreeElement(folderEntity, transDbConnection);
                    refresh();
                }
            }
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Add folder", e);
        }
    }

    /**
     * Pastes the clipboard artifact into this folder as a new artifact: it checks the clipboard
     * and authorization, resets the identity, renames the artifact and saves it.
     */
    private void onPasteClipboard() {
        try {
            if (!ArtifactClipboard.hasArtifact()) {
                DialogDefault.infoDialog("Clipboard is empty");
                return;
            }
            // The menu item can be enabled by the showing listener alone, so the right is checked
            // again here before anything is saved.
            if (!authorization.isAuthorized(transDbConnection, Right.EDITOR_ARTIFACTS_ARTIFACT_CREATE)) {
                DialogDefault.infoDialog("You are not authorized to Paste an Artifact!");
                return;
            }
            ArtifactEntity data = ArtifactClipboard.get();
            if (data == null) {
                return;
            }

            // Assemble a new artifactEntity
            data.setId(-1L);
            // The copy always lands in this folder, whatever folder it was copied from.
            data.setParentId(folderEntity.getId());
            data.setDbConnection(transDbConnection);
            String name = data.getName();
            // A null or blank name falls back to "Artifact"; for example "Load" becomes "Load
            // Copy" and a blank name becomes "Artifact Copy". The sorting is left as it came from
            // the clipboard.
            if (name == null || name.isBlank()) {
                name = "Artifact";
            }
            data.setName(name + " Copy");

            // Save new artifactEntity in Backend
            ArtifactEntity savedArtifactEntity = artifactServiceClient.saveArtifactTreeElement(data, transDbConnection);

            // Add the new artifact to the tree
            ArtifactItem artifactItem = addArtifactItemIntoTree(savedArtifactEntity);
            TreeNavigation.selectAndScrollToNode(artifactItem);
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Paste artifact", e);
        }
    }

    /**
     * Starts from an empty DSDB artifact, shows the attribute dialog, and when the dialog returns
     * a value saves the artifact under this folder, opens it in a tab and inserts it into the
     * tree.
     */
    protected void addArtifact() {
        try {
            ArtifactAttributeDialog artifactAttributeDialog = BeanProvider.getBean(ArtifactAttributeDialog.class);
            ArtifactEntity artifactEntity = new ArtifactEntity();
            artifactEntity.setName("");
            artifactEntity.setSorting("");
            artifactEntity.setDbConnection(transDbConnection);
            // The DSDB type is fetched before the dialog opens so the dialog starts with it
            // selected on the entity.
            ArtifactType dsdbType = treeMetadataServiceClient.getArtifactType(transDbConnection, ArtifactType.TYPE_DSDB_ID);
            artifactEntity.setArtifactType(dsdbType);
            Optional<ArtifactAttributeDialog.ArtifactAttributes> folderTreeElementOptional =
                    artifactAttributeDialog.openEditArtifactDialog(artifactEntity, IconService.getIconAsImageView(Icon.ARTIFACT_ID, transDbConnection, 32), "Artifact");

            // The Optional is only checked for presence; the values saved are whatever
            // artifactEntity holds once the dialog returns.
            if (folderTreeElementOptional.isPresent()) {
                artifactEntity.setId(-1L);
                artifactEntity.setParentId(folderEntity.getId());
                // Id and parent are set only after the dialog, and the service's returned entity
                // replaces the local one for the tab and the tree item.
                artifactEntity = artifactServiceClient.saveArtifactTreeElement(artifactEntity, transDbConnection);

                openArtifactTab(artifactEntity);

                ArtifactItem artifactItem = addArtifactItemIntoTree(artifactEntity);
                TreeNavigation.selectAndScrollToNode(artifactItem);
            }
        }  catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Add artifact", e);
        }
    }

    /**
     * Inserts an item without reloading the folder, then re-sorts all children with the tree's
     * order comparator so the new item takes its sorted place instead of staying last.
     */
    private ArtifactItem addArtifactItemIntoTree(ArtifactEntity artifactEntity) {
        ArtifactItem artifactItem = new ArtifactItem(artifactEntity, this);
        getChildren().add(artifactItem);
        FXCollections.sort(getChildren(), TreeUtil.getOrderComparator());
        return artifactItem;
    }

    /**
     * Saves a DSDB artifact named params.getName() whose content is built from the exported table
     * script, then expands this folder, opens the artifact in a tab and reloads the folder so the
     * artifact appears.
     */
    protected void addDsdbArtifact(CreateDdlScriptDialog.ScriptParameters params, String script) throws Exception {
        ArtifactEntity artifactEntity = createNewArtifactEntity(params.getName(), transDbConnection);
        DeploymentEntity deploymentEntity = createDeploymentEntity(params, script);
        DsdbArtifactContent dsdbArtifactContent = new DsdbArtifactContent();
        dsdbArtifactContent.setArtifactContent(deploymentEntity);

        artifactEntity.setArtifactContent(dsdbArtifactContent);
        // artifactEntity.getDbConnection() is the transDbConnection that createNewArtifactEntity
        // just set.
        ArtifactType artifactType = treeMetadataServiceClient.getArtifactType(artifactEntity.getDbConnection(), ArtifactType.TYPE_DSDB_ID);
        artifactEntity.setArtifactType(artifactType);
        artifactServiceClient.saveArtifactTreeElement(artifactEntity, transDbConnection);

        // Open folder and refresh to include saved artifact.
        this.setExpanded(true);

        openArtifactTab(artifactEntity);
        refresh();
    }

    /**
     * Builds a DSDB deployment for one table: an object spec of type "table" with the given schema
     * and name, and a current version "1" holding a single ConditionStatement whose statements
     * come from the script.
     */
    protected DeploymentEntity createDeploymentEntity(CreateDdlScriptDialog.ScriptParameters params, String script) throws IOException {
        DeploymentEntity deploymentEntity = new DeploymentEntity();
        DeploymentObjectSpec deploymentObjectSpec = new DeploymentObjectSpec();
        deploymentObjectSpec.setName(params.getTableName());
        deploymentObjectSpec.setSchema(params.getSchemaName());
        deploymentObjectSpec.setType("table");
        deploymentEntity.setObject(deploymentObjectSpec);
        DeploymentVersionEntry current = new DeploymentVersionEntry();
        current.setVersion("1");
        ArrayList<ConditionStatement> conditionStatementList = new ArrayList<>();
        // The first regex matches the literal text \'\'\' and turns it into ''', and the second
        // turns \, into a plain comma; for example a\,b becomes a,b before the text is parsed.
        String replace = script.replaceAll("\\\\'\\\\'\\\\'", "'''").replaceAll("\\\\,", ",");
        // The cleaned script must parse as an HJSON list, which becomes the statement list as-is;
        // the raw List type means the element types are not checked at compile time.
        List<String> statements = HJsonUtil.read(replace, List.class);
        ConditionStatement conditionStatement = new ConditionStatement();
        conditionStatement.setStatements(statements);
        conditionStatementList.add(conditionStatement);
        current.setConditionStatementList(conditionStatementList);
        deploymentEntity.setCurrent(current);
        return deploymentEntity;
    }

    /**
     * Template for every new artifact in this folder: id -1, this folder as parent, and the
     * upper-cased name as sorting, so "orders" sorts as "ORDERS". A null name throws from
     * toUpperCase.
     */
    private ArtifactEntity createNewArtifactEntity(String name, TransDbConnection transDbConnection) {
        ArtifactEntity artifactEntity = new ArtifactEntity();
        artifactEntity.setId(-1L); // tell service that this is a new entity
        artifactEntity.setParentId(folderEntity.getId());
        artifactEntity.setName(name);
        artifactEntity.setSorting(name.toUpperCase());
        artifactEntity.setDbConnection(transDbConnection);
        return artifactEntity;
    }

    /**
     * Shows the table-selection dialog, asks the model for the table's export template script, and
     * turns the script into a DSDB artifact; exceptions reach the menu handler, which reports
     * them.
     */
    private void addArtifactFromTable() throws Exception {
        CreateDdlScriptDialog dialog = new CreateDdlScriptDialog(transDbConnection, objectDialogModel);
        Optional<CreateDdlScriptDialog.ScriptParameters> result = dialog.showAndWait();

        if (result.isPresent()) {
            CreateDdlScriptDialog.ScriptParameters params = result.get();
            // The versioning flag picks the template, "VERSIONING" when it is set and "TABLE"
            // otherwise.
            String script = objectDialogModel
                    .callExportTableTemplateScript(transDbConnection,
                            params.getDatabaseId(),
                            params.getSchemaName(),
                            params.getTableName(),
                            params.isVersioning() ? "VERSIONING" : "TABLE");

            addDsdbArtifact(params, script);
        }
    }

    /**
     * Lets the folder dialog edit this folder's entity, saves it, and refreshes the parent only if
     * the name or sorting differs after the dialog.
     */
    protected void editFolderAttributes() {
        try {
            if (transDbConnection.isTransDBInEditMode()) {
                TreeDialogs.openUnsavedChangesDialog("Edit Folder");
            } else {
                // Name and sorting are captured before the dialog so they can be compared with the
                // entity's values once it closes.
                String folderName = folderEntity.getName();
                String sorting = folderEntity.getSorting();
                Optional<TreeNodeAttributeDialog.FolderAttributes> folderTreeElementOptional =
                        TreeDialogs.openEditFolderDialog(folderEntity, IconService.getIconAsImageView(folderEntity.getIconId(), folderEntity.getDbConnection(), 32), "Folder Name", "Folder Attributes");
                if (folderTreeElementOptional.isPresent()) {
                    // A change in name or sorting can move or relabel this node among its
                    // siblings, so the parent is reloaded; for example, changing the sorting from
                    // "A" to "B" refreshes the parent, while changing only other attributes just
                    // saves.
                    boolean forceRefresh = !Objects.equals(folderName, folderEntity.getName())
                            || !Objects.equals(sorting, folderEntity.getSorting());
                    treeServiceClient.saveFolderTreeElement(folderEntity, transDbConnection);
                    if (forceRefresh) {
                        EditorTreeItem parentEditorItem = getParentEditorItem();
                        parentEditorItem.refresh();
                    }
                }
            }
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Edit folder attributes", e);
        }
    }

    /**
     * Fetches this folder's subtree from the tree service and rebuilds the children; a failure
     * shows an error dialog and is rethrown so the caller also sees the load fail.
     */
    @Override
    protected void load() throws Exception {
        try {
            TreeElementEntity treeElementEntity = treeServiceClient.loadSubFolder(transDbConnection, folderEntity.getId());
            loadTree(this, treeElementEntity);
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load artifact folder", e);
            throw e;
        }
    }

    /**
     * Rebuilds an item's children from one entity subtree: folders ("F"), artifacts ("R") and
     * sheets ("S") are each sorted by sorting, or by name when sorting is null, and the groups are
     * joined in that order. Child folders are built recursively from the same response without
     * further server calls. String order is case-sensitive, so "A" comes before "b".
     */
    protected void loadTree(EditorDragDropTreeItem artifactFolderItem, TreeElementEntity treeElementEntity) {
        List<EditorTreeItem> editorTreeItems = new LinkedList<>();
        treeElementEntity.getChildren().stream()
                .filter(te -> "F".equals(te.getElementType()))
                .sorted(Comparator.comparing(te -> te.getSorting() != null ? te.getSorting() : te.getName()))
                .map(te -> (FolderEntity)te)
                .forEach(folderEntity -> {
                    FolderItem artifactFolderItem_ = new FolderItem(folderEntity, artifactFolderItem);
                    editorTreeItems.add(artifactFolderItem_);
                    // Here folderEntity is the lambda parameter, the child folder's own subtree,
                    // not the field.
                    loadTree(artifactFolderItem_, folderEntity);
                });

        treeElementEntity.getChildren().stream()
                .filter(te -> "R".equals(te.getElementType()))
                .sorted(Comparator.comparing(te -> te.getSorting() != null ? te.getSorting() : te.getName()))
                .forEach(artifact -> {
                    // Each artifact is wrapped in a new ArtifactEntity and given this item's
                    // connection, which the later service calls on it rely on.
                    ArtifactEntity artifactEntity = new ArtifactEntity(artifact);
                    artifactEntity.setDbConnection(transDbConnection);
                    ArtifactItem artifactItem = new ArtifactItem(artifactEntity, artifactFolderItem);
                    editorTreeItems.add(artifactItem);
                });

        treeElementEntity.getChildren().stream()
                .filter(te -> "S".equals(te.getElementType()))
                .sorted(Comparator.comparing(te -> te.getSorting() != null ? te.getSorting() : te.getName()))
                .forEach(sheet -> {
                    Sheet transSheet = new Sheet(sheet.getName());
                    // The sheet item gets the current subtree entity cast to Folder, which fails
                    // unless that entity is a Folder.
                    SheetItem sheetItem = new SheetItem(transSheet, (Folder)treeElementEntity, parentItem);
                    transSheet.setDbConnection(transDbConnection);
                    editorTreeItems.add(sheetItem);
                });

        // setAll replaces all existing children in one step, so a refresh neither duplicates nor
        // keeps removed items.
        artifactFolderItem.getChildren().setAll(editorTreeItems);
    }

    /**
     * This accessor and the ones below read and write folderEntity directly, so whatever they
     * change is what the next saveFolderTreeElement call sends.
     */
    @Override
    public Long getId() {
        return folderEntity.getId();
    }

    @Override
    public String getName() {
        return folderEntity.getName();
    }

    @Override
    public Long getParentId() {
        return folderEntity.getParentId();
    }

    @Override
    public String getSorting() {
        return folderEntity.getSorting();
    }

    @Override
    public void setName(String name) {
        folderEntity.setName(name);
    }

    @Override
    public void setSorting(String order) {
        folderEntity.setSorting(order);
    }

    @Override
    public void setId(Long id) {
        folderEntity.setId(id);

    }

    @Override
    public TreeElementType getTreeElementType() {
        return folderEntity.getTreeElementType();
    }

    /**
     * Visiting is passed straight to the entity with the same visitor.
     */
    @Override
    public void visit(Consumer<EditorTreeItem> visitor) {
        folderEntity.visit(visitor);
    }
}
