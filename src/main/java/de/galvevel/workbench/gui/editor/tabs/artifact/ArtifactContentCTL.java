/*
 * JavaFX controller for one artifact editor tab. It edits an artifact's name, type, documentation
 * and content, and saves, exports or uploads that content. init ties the controller to an
 * ArtifactEntity; most other methods need it to have run first, because they read originalArtifact
 * or transDbConnection. artifactContentProperty holds the current, possibly unsaved content. load
 * picks a type-specific content area from the artifact type and places it in row 1 of gridPane.
 * Each area writes its edits back to artifactContentProperty when its onSave runs, and onSave and
 * onExport call that before they read the property.
 */
package de.galvevel.workbench.gui.editor.tabs.artifact;

import de.datasqill.entity.deployment.DeploymentEntity;
import de.datasqill.entity.deployment.DsdbConverter;
import de.datasqill.entity.tree.ObjectType;
import de.datasqill.entity.tree.artifact.Artifact;
import de.datasqill.entity.tree.artifact.ArtifactContent;
import de.datasqill.entity.tree.artifact.ArtifactType;
import de.datasqill.entity.tree.artifact.BinaryArtifactContent;
import de.datasqill.entity.tree.artifact.DsdbArtifactContent;
import de.datasqill.entity.tree.artifact.SimpleArtifactContent;
import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.util.HJsonUtil;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.controls.PersistentFileChooser;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.markdown.MarkdownWebviewView;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.artifact.deploymentobject.ArtifactFile;
import de.galvevel.workbench.gui.editor.tabs.artifact.deploymentobject.DeploymentObjectArea;
import de.galvevel.workbench.gui.editor.tabs.artifact.excelfile.ExcelFileAreaArtifact;
import de.galvevel.workbench.gui.editor.tabs.artifact.freemarker.FreeMarkerTemplateArea;
import de.galvevel.workbench.gui.editor.tabs.artifact.shell.ShellFileArea;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.editor.tree.item.artifact.controls.ArtifactTypeComboBox;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.util.FilenameUtils;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.rest.ArtifactServiceClient;
import de.galvevel.workbench.rest.TreeMetadataServiceClient;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so every editor tab has its
 * own controller state.
 */
@Component
@Scope("prototype")
public class ArtifactContentCTL extends BaseCTL implements DocDialog {

    private static final Logger LOGGER = Logger.getLogger(ArtifactContentCTL.class.getName());

    @FXML
    ArtifactContentToolbar artifactContentToolbar;
    @FXML
    GridPane gridPane;
    @FXML
    StackPane stackPane;
    /**
     * Starts as a read-only placeholder so that load and applySearchQuery can call it before a
     * real area exists. The addNew... methods replace both this field and its node in gridPane.
     */
    @FXML
    ArtifactContentArea artifactContentArea = new ReadOnlyArtifactContentArea();
    @FXML
    private TextField artifactNameField;
    @FXML
    private TextField artifactId;
    @FXML
    ArtifactTypeComboBox artifactTypeCombo;

    /**
     * Stays null until the first load, because a new view is built on every
     * initDocumentationAtCorner call; saveDoc checks for null for this reason.
     */
    private MarkdownWebviewView markdownWebviewView;

    @Inject
    private EditInfoLoader editInfoLoader;
    @Inject
    private ArtifactServiceClient artifactServiceClient;
    @Inject
    private TreeMetadataServiceClient treeMetadataServiceClient;
    @Inject
    private EditorCTL editorCTL;
    @Inject
    private Authorization authorization;

    /**
     * Set by init, upload, setArtifactContent, cancel and loadArtifactEntity. Any non-null value
     * disables the type combo, and the change listener added in init marks the tab dirty.
     */
    private final ObjectProperty<ArtifactContent> artifactContentProperty = new SimpleObjectProperty<>();
    /**
     * Holds the base name of the most recently uploaded file; with several files, the last one
     * wins.
     */
    private final StringProperty artifactFileNameProperty = new SimpleStringProperty();
    /**
     * Bound to the connection colour in init, but setBorderColor reads it only once, so later
     * colour changes do not repaint the border.
     */
    private final StringProperty colorProperty = new SimpleStringProperty();
    /**
     * Filled from the artifact description in load, changed by saveDoc and the shared markdown
     * presenter, and written to the Artifact description in onSave.
     */
    private final StringProperty documentationProperty = new SimpleStringProperty();

    /**
     * Entity passed to init. onSave updates it and onCancelOrClose restores from it.
     */
    private ArtifactEntity originalArtifact;
    private EditorTab<?> ownerTab;
    /** Database connection of the artifact */
    private TransDbConnection transDbConnection;

    /**
     * Method for setting the value of the private member for the owner tab
     *
     * @param ownerTab the new value of the owner tab
     */
    public void setOwnerTab(EditorTab<?> ownerTab) {
        this.ownerTab = ownerTab;
    }

    /**
     * Method for returning the value of the private member for the owner tab
     *
     * @return the value of the private member
     */
    public EditorTab<?> getOwnerTab() {
        return ownerTab;
    }

    @Override
    public EditorTab<?> ownerEditorTab() {
        return ownerTab;
    }

    /**
     * The order of the steps matters. Content is set only after the type combo and border are set
     * up, and before the dirty listener is attached, so the initial value does not mark the tab
     * dirty. load runs last because it needs the content, the type and the documentation. onSave
     * calls init again after every save. Any exception is logged and shown in a dialog, which can
     * leave the tab only partly set up.
     */
    public void init(ArtifactEntity artifactEntity, SearchQuery searchQuery) {
        try {
            originalArtifact = artifactEntity;
            /* Take the database connection */
            this.transDbConnection = (TransDbConnection) artifactEntity.getDbConnection();
            /* Store the search query */
            setCurrentSearchQuery(searchQuery);
            /* Edit mode */
            editableProperty().bind(transDbConnection.editArtifactProperty(artifactEntity.getId()));
            /* Toolbar */
            artifactContentToolbar.setArtifactContentCtl(this);
            /* The border has the same colour as the connection */
            colorProperty.bind(originalArtifact.getDbConnection().colorProperty());
            /* ArtifactTypeCombo */
            artifactTypeCombo.disableProperty().bind(editableProperty().not().or(artifactContentProperty.isNotNull()));
            /* Load the available artifact types */
            List<ArtifactType> artifactTypes = treeMetadataServiceClient.loadArtifactTypes(artifactEntity.getDbConnection()).values()
                    .stream().toList();
            // The types are the values of the map returned by the service, in that map's iteration
            // order. That order decides which type counts as "first" below.
            artifactTypeCombo.setItems(FXCollections.observableArrayList(artifactTypes));

            // Applies only to an artifact without a type. A type whose content type is "dsdb"
            // wins; otherwise the first loaded type is used. With no types at all the type stays
            // null.
            if (artifactEntity.getArtifactType() == null) {
                /* Prefer the dsdb artifact type, otherwise take the first one */
                ArtifactType preferred = artifactTypes.stream()
                        .filter(t -> "dsdb".equals(t.getArtifactContentType()))
                        .findFirst()
                        .orElse(artifactTypes.isEmpty() ? null : artifactTypes.get(0));
                // With an empty type list nothing is assigned, and the later select and load
                // receive null.
                if (preferred != null) {
                    artifactEntity.setArtifactType(preferred);
                }
            }
            // Selecting before the listener below is attached keeps this initial selection from
            // triggering a second load.
            artifactTypeCombo.getSelectionModel().select(artifactEntity.getArtifactType());
            artifactTypeCombo.getSelectionModel().selectedItemProperty()
                    .addListener((observable, oldValue, newValue) -> {
                        // Only a change from no selection to a type reloads the area; switching
                        // from one type to another does not call load here.
                        if (oldValue == null && newValue != null) {
                            load(newValue);
                        }
                    });
            /* Set the border colour */
            setBorderColor();
            /* Save the changes on save or OK */
            setOnSaveOrOK(this::onSave);
            /* Cancel the changes on cancel or close */
            setOnCancelOrClose(this::onCancelOrClose);
            /* Set the artifact content */
            artifactContentProperty.set(artifactEntity.getArtifactContent());
            /* Artifact name */
            artifactNameField.setText(artifactEntity.getName());
            /* Id in bold */
            artifactId.setText(artifactEntity.getId() + "");
            // The id is shown through string concatenation, so a null id appears as "null".
            artifactId.setStyle("-fx-font-weight: bold");
            /* Register the artifact name. */
            registerInput(artifactNameField, false);
            /* Dirty status */
            artifactContentProperty.addListener(
                    (observable, oldValue, newValue) -> setDirty(!Objects.equals(oldValue, newValue)));
            /* Show documentation */
            editorCTL.showAndEnableDocumentation();
            /* Authorization check edit */
            authProperty().bind(
                    authorization.isAuthorizedProperty(transDbConnection, Right.EDITOR_ARTIFACTS_ARTIFACT_CREATE)
                            .or(authorization.isAuthorizedProperty(transDbConnection,
                                    Right.EDITOR_ARTIFACTS_ARTIFACT_UPDATE)));
            /* Load the artifact content area */
            load(artifactEntity.getArtifactType());
        } catch (Exception e) {
            // Setup failures are not rethrown; the user sees a dialog and the tab keeps whatever
            // state had been reached.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load artifact", e);
        }
    }

    /**
     * Stores the query and highlights it in both the name field and the current content area, so a
     * later load can apply the same query again.
     */
    public void applySearchQuery(SearchQuery searchQuery) {
        setCurrentSearchQuery(searchQuery);
        if (artifactContentArea != null) {
            highlightInControl(nameTextField(), searchQuery);
            artifactContentArea.highlightSearchText(searchQuery);
        }
    }

    /**
     * A fresh markdown view is built on each call and given the same documentationProperty. Edits
     * made in any view therefore land in the value that onSave writes as the description. The view
     * is then handed to the editor's info pane with this controller as owner.
     */
    public void initDocumentationAtCorner() {
        markdownWebviewView = new MarkdownWebviewView();
        markdownWebviewView.getPresenter().setDomainInstance(documentationDomainInstance());
        /* Pass the text value property to the markdown presenter/model */
        markdownWebviewView.getPresenter().setDocumentationProperty(documentationProperty);
        editorCTL.updateInfoPane(markdownWebviewView.getView(), this);
    }

    private void setBorderColor() {
        // The colour is prefixed with '#', so the connection colour must be bare hex digits; for
        // example "3366ff" gives "-fx-border-color: #3366ff".
        gridPane.setStyle("-fx-border-color: #" + colorProperty.get() + "; -fx-border-width: 2.0;");
    }

    /**
     * Ignored before init. Otherwise it stores the text and marks the tab dirty; the text reaches
     * the server only on the next onSave, through setDescription.
     */
    @Override
    public void saveDoc(String documentation) {
        if (originalArtifact == null) {
            return;
        }
        documentationProperty.set(documentation);
        setDirty(true);
        if (markdownWebviewView != null) {
            markdownWebviewView.getPresenter().update(documentation);
        }
    }

    /**
     * Method for returning the 'deleted' property of the original artifact
     *
     * @return the deleted property of the original artifact
     */
    public BooleanProperty deletedProperty() {
        // Requires init to have set originalArtifact.
        return originalArtifact.deletedProperty();
    }

    @Override
    public BooleanExpression getEditableProperty() {
        return editableProperty();
    }
    @Override
    public BooleanExpression getAuthProperty() {
        return authProperty();
    }

    public void onSave() {
        /* Set the new name */
        originalArtifact.setName(artifactNameField.getText());
        /* Build the new artifact */
        Artifact artifact = new Artifact();
        artifact.setId(originalArtifact.getId());
        artifact.setParentId(originalArtifact.getParentId());
        artifact.setName(originalArtifact.getName());
        artifact.setDescription(documentationProperty.get());
        artifact.setArtifactTypeId(artifactTypeCombo.getValue().getArtifactTypeId());
        artifact.setSorting(originalArtifact.getSorting());

        try {
            // The area flushes its pending edits into artifactContentProperty; the content is read
            // only after this call so that those edits are included.
            artifactContentArea.onSave();
            artifact.setArtifactContent(artifactContentProperty.getValue());
            /* First save the artifact */
            artifactServiceClient.saveArtifact(artifact, originalArtifact.getDbConnection());
            /* Turn off edit mode */
            transDbConnection.editArtifactProperty(artifact.getId()).set(false);
            // The type is looked up by id in a freshly loaded type map, so the entity gets the
            // full ArtifactType object rather than just an id.
            ArtifactType artifactType = treeMetadataServiceClient.loadArtifactTypes(transDbConnection)
                    .get(artifact.getArtifactTypeId());
            /* Then write the values to the model to keep it up to date. */
            originalArtifact.setArtifactType(artifactType);
            originalArtifact.setDbConnection(transDbConnection);
            // Dirty is cleared before init runs, and init sets the content again before it
            // attaches its dirty listener.
            setDirty(false);
            /* Re-initialise */
            init(originalArtifact, getCurrentSearchQueryProperty().get());
            /* Refresh the parent tree item */
            originalArtifact.visit(item -> {
                // A visited null item is skipped rather than dereferenced.
                if (item == null) {
                    return;
                }
                EditorTreeItem parentItem = item.getParentItem();
                if (parentItem != null) {
                    // Refreshing the parent makes the tree show the saved name and type.
                    parentItem.refresh();
                }
            });
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save artifact", e);
        }
    }

    /**
     * The suggested file name always ends in ".dsdb", whatever the artifact type. The output
     * depends on the content's class: binary content is written as raw bytes, simple content as
     * UTF-8 text, and dsdb content as text produced by HJsonUtil. A null simple or dsdb payload
     * throws after the file has already been opened, which ends in the error dialog.
     */
    public void onExport() {
        FileOutputStream fileOutputStream = null;
        try {
            PersistentFileChooser persistentFileChooser = new PersistentFileChooser("Export Artifact", getClass());
            persistentFileChooser.getFileChooser().setInitialFileName(artifactNameField.getText() + ".dsdb");
            // A cancelled dialog returns null, and nothing is written.
            File file = persistentFileChooser.showSaveDialog((Stage) artifactContentArea.getScene().getWindow());
            if (file != null) {
                fileOutputStream = new FileOutputStream(file);
                // The area's edits are flushed into the property before the content is read.
                artifactContentArea.onSave();
                /* Get artifact content */
                ArtifactContent artifactContent = artifactContentProperty.get();
                if (artifactContent instanceof BinaryArtifactContent binaryArtifactContent) {
                    fileOutputStream.write(binaryArtifactContent.getArtifactContent());
                }
                if (artifactContent instanceof SimpleArtifactContent simpleArtifactContent) {
                    String content = simpleArtifactContent.getArtifactContent();
                    if (content == null) {
                        throw new IllegalStateException("Simple artifact content is null");
                    }
                    fileOutputStream.write(content.getBytes(StandardCharsets.UTF_8));
                }
                if (artifactContent instanceof DsdbArtifactContent dsdbArtifactContent) {
                    DeploymentEntity content = dsdbArtifactContent.getArtifactContent();
                    if (content == null) {
                        throw new IllegalStateException("Dsdb artifact content is null");
                    }
                    String write = HJsonUtil.write(content);
                    fileOutputStream.write(write.getBytes(StandardCharsets.UTF_8));
                }
                // An explicit close on success; the finally block closes the stream again, which
                // is harmless for a FileOutputStream that is already closed.
                fileOutputStream.close();
            }
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Export artifact", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    /**
     * A single-file upload with the combo's current type. Afterwards the area is rebuilt for the
     * type the file ended up with.
     */
    public void onUpload() {
        onUpload(artifactTypeCombo.getValue(), this::load, false);
    }

    /**
     * Adapts the upload callback to load by type, discarding the file's name and bytes.
     */
    private void load(ArtifactFile artifactFile) {
        load(artifactFile.type());
    }

    /**
     * Without an app, window stays null and the dialogs are opened without an owner. The file
     * filter uses the selected type's content type, or every supported type when none is given.
     * Each file is read in full, turned into content by type, passed to artifactFileConsumer, and
     * marks the tab dirty. A failure on one file shows a dialog naming that file and continues
     * with the next.
     */
    public void onUpload(ArtifactType selectedArtifactType, Consumer<ArtifactFile> artifactFileConsumer, boolean multipleFiles) {
        Stage window = null;
        if (getApp() != null) {
            window = getApp().getPrimaryStage();
        }
        PersistentFileChooser persistentFileChooser = new PersistentFileChooser("Upload File", ArtifactContentCTL.class);
        if (selectedArtifactType != null) {
            // The chooser's extension filter comes from the selected type's content type, with "*"
            // passed alongside it.
            persistentFileChooser.setFileExtension(selectedArtifactType.getArtifactContentType(), "*");
        } else {
            persistentFileChooser.setFileExtension(ArtifactType.SUPPORTED_TYPES, "*");
        }
        List<File> selectedFiles = null;
        if (multipleFiles) {
            selectedFiles = persistentFileChooser.showOpenMultipleDialog(window);
        } else {
            File file = persistentFileChooser.showOpenDialog(window);
            if (file != null) {
                selectedFiles = List.of(file);
            }
        }
        if (selectedFiles != null) {
            // An empty multi-selection returns at once; a null result, meaning cancel, skips the
            // loop as well.
            if (selectedFiles.isEmpty()) {
                return;
            }
            for (File selectedFile : selectedFiles) {
                if (selectedFile != null) {
                    // The buffer is sized from File.length cast to int, and a single read call
                    // fills it; the byte count is logged only at FINE level.
                    byte[] fileContent = new byte[(int) selectedFile.length()];
                    String extension = FilenameUtils.getExtension(selectedFile.getName());
                    try (FileInputStream fileInputStream = new FileInputStream(selectedFile)) {
                        int read = fileInputStream.read(fileContent);
                        LOGGER.fine("Read " + read + " bytes");
                        // With several files, each pass overwrites the file name and the content
                        // property, so the last file's values remain.
                        artifactFileNameProperty.setValue(getNameWithoutExtension(selectedFile.getName()));
                        // An AtomicReference is used because the dialog lambda below must replace
                        // the type, and a plain local captured by a lambda has to be effectively
                        // final.
                        AtomicReference<ArtifactType> artifactType = new AtomicReference<>(selectedArtifactType);
                        if (selectedArtifactType == null) {
                            artifactType.set(new ArtifactType(extension));
                        } else {
                            // The comparison uses equals, so letter case counts. For example,
                            // "data.DSDB" with selected type "dsdb" still opens the mismatch
                            // dialog; answering No or closing it keeps "dsdb".
                            if (!extension.equals(selectedArtifactType.getArtifactContentType())) {
                                Optional<ButtonType> fileExtensionMismatch = DialogDefault.yesNoDialog(
                                        "File extension and content type are not compatible. Change the type?",
                                        "File extension mismatch",
                                        ButtonType.YES, ownerTab);
                                fileExtensionMismatch.ifPresent(buttonType -> {
                                    if (buttonType.equals(ButtonType.YES)) {
                                        artifactType.set(new ArtifactType(extension));
                                    }
                                });
                            }
                        }

                        // Binary types keep the raw bytes unchanged.
                        if (artifactType.get().getArtifactIsBinary()) {
                            BinaryArtifactContent content = new BinaryArtifactContent();
                            content.setArtifactContent(fileContent);
                            artifactContentProperty.setValue(content);
                        } else {
                            /* Other content types than binary */
                            if (ArtifactType.TYPE_DSDB_ID.equals(artifactType.get().getArtifactTypeId())) {
                                // Dsdb files are decoded as UTF-8 and converted into a
                                // DeploymentEntity, using the file name in the conversion.
                                ArtifactContent artifactContent = new DsdbArtifactContent();
                                String stringContent = new String(fileContent, StandardCharsets.UTF_8);
                                DeploymentEntity deploymentEntity = DsdbConverter.convertDsdb(stringContent,
                                        selectedFile.getName());
                                ((DsdbArtifactContent) artifactContent).setArtifactContent(deploymentEntity);
                                artifactContentProperty.setValue(artifactContent);
                            }
                            // A non-binary type that is neither dsdb, ftl nor sh leaves
                            // artifactContentProperty unchanged, although the file is still passed
                            // on and marked dirty.
                            if (ArtifactType.TYPE_FTL_ID.equals(artifactType.get().getArtifactTypeId()) || ArtifactType.TYPE_SH_ID.equals(artifactType.get().getArtifactTypeId())) {
                                ArtifactContent simpleArtifactContent = new SimpleArtifactContent();
                                String stringContent = new String(fileContent, StandardCharsets.UTF_8);
                                ((SimpleArtifactContent) simpleArtifactContent).setArtifactContent(stringContent);
                                artifactContentProperty.setValue(simpleArtifactContent);
                            }
                        }
                        // The last argument tells the consumer whether this file is part of a
                        // multi-file upload.
                        ArtifactFile artifactFile = new ArtifactFile(selectedFile.getName(), artifactType.get(),
                                fileContent, selectedFiles.size() > 1);
                        artifactFileConsumer.accept(artifactFile);
                        setDirty(true);
                    } catch (Exception e) {
                        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Upload artifact file", selectedFile.getName(), e);
                    }
                }
            }
        }
    }

    /**
     * Picks the area from the type's content type: "dsdb", "xlsx"/"xls", "sh" or "ftl"; any other
     * string keeps the current area. Each addNew... method throws when the content class does not
     * fit, and null content fails every check. The outgoing area is unregistered before the
     * switch, and whichever area is then current is registered. The documentation is reset to the
     * stored description, and a new documentation pane is built.
     */
    private void load(ArtifactType selectedArtifactType) {
        ArtifactContent artifactContent = artifactContentProperty.get();
        artifactContentArea.unregisterFields();
        switch (selectedArtifactType.getArtifactContentType()) {
            case "dsdb" -> addNewDeploymentObjectArea(artifactContent);
            case "xlsx", "xls" -> addNewExcelFileArea(artifactContent);
            case "sh" -> addNewShellFileArea(artifactContent);
            case "ftl" -> addNewFtlFileArea(artifactContent);
        }
        /* Highlight the current search */
        artifactContentArea.highlightSearchText(getCurrentSearchQueryProperty().get());
        /* Register the fields */
        artifactContentArea.registerFields();
        /* Set the documentation value */
        documentationProperty.set(originalArtifact.artifactDescProperty().get());
        /* Load the documentation pane at the corner */
        initDocumentationAtCorner();
    }

    /**
     * Goes through the property, so the dirty listener fires as for any other content change.
     */
    public void setArtifactContent(ArtifactContent artifactContent) {
        artifactContentProperty.setValue(artifactContent);
    }

    /**
     * Cuts at the last dot. For example, "report.v2.xlsx" becomes "report.v2", ".profile" becomes
     * "", and a name without a dot is returned unchanged.
     */
    public String getNameWithoutExtension(String artifactName) {
        if (artifactName.contains(".")) {
            artifactName = artifactName.substring(0, artifactName.lastIndexOf("."));
        }
        return artifactName;
    }

    /**
     * If the area constructor throws an IOException, only a dialog is shown and the previous area
     * stays in place.
     */
    private void addNewDeploymentObjectArea(ArtifactContent artifactContent) {
        if (artifactContent instanceof DsdbArtifactContent) {
            try {
                DeploymentObjectArea deploymentObjectArea = new DeploymentObjectArea(editableProperty(),
                        this,
                        (DsdbArtifactContent) artifactContent,
                        getCurrentSearchQueryProperty());
                // The old node is removed first so that row 1, column 0 holds only one content
                // area.
                gridPane.getChildren().remove(artifactContentArea);
                gridPane.add(deploymentObjectArea, 0, 1);
                artifactContentArea = deploymentObjectArea;
            } catch (IOException e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load artifact", e);
            }
        } else {
            throw new IllegalArgumentException("Invalid artifact content");
        }
    }

    /**
     * The workbook bytes are taken from the binary content when the area is built.
     */
    private void addNewExcelFileArea(ArtifactContent artifactContent) {
        if (artifactContent instanceof BinaryArtifactContent binaryArtifactContent) {
            var excelFileArea = new ExcelFileAreaArtifact(binaryArtifactContent.getArtifactContent());
            gridPane.getChildren().remove(artifactContentArea);
            gridPane.add(excelFileArea, 0, 1);
            artifactContentArea = excelFileArea;
        } else {
            throw new IllegalArgumentException("Invalid artifact content");
        }
    }

    /**
     * The area receives the script text and this controller.
     */
    private void addNewShellFileArea(ArtifactContent artifactContent) {
        if (artifactContent instanceof SimpleArtifactContent simpleArtifactContent) {
            ShellFileArea shellFileArea = new ShellFileArea(simpleArtifactContent.getArtifactContent(), this);
            gridPane.getChildren().remove(artifactContentArea);
            gridPane.add(shellFileArea, 0, 1);
            artifactContentArea = shellFileArea;
        } else {
            throw new IllegalArgumentException("Invalid artifact content");
        }
    }

    /**
     * Same as the shell area, but for FreeMarker template text.
     */
    private void addNewFtlFileArea(ArtifactContent artifactContent) {
        if (artifactContent instanceof SimpleArtifactContent simpleArtifactContent) {
            FreeMarkerTemplateArea freeMarkerTemplateArea = new FreeMarkerTemplateArea(simpleArtifactContent.getArtifactContent(), this);
            gridPane.getChildren().remove(artifactContentArea);
            gridPane.add(freeMarkerTemplateArea, 0, 1);
            artifactContentArea = freeMarkerTemplateArea;
        } else {
            throw new IllegalArgumentException("Invalid artifact content");
        }
    }

    /**
     * Method for changing the state from read to edit mode
     */
    public void onLockAction() {
        // Editable follows this flag through the binding made in init, so this single flag
        // switches the tab into edit mode.
        transDbConnection.editArtifactProperty(originalArtifact.getId()).set(true);
    }

    /**
     * Callback upon cancel or close of the editor tab
     */
    public void onCancelOrClose() {
        /* Reset edit mode */
        transDbConnection.editArtifactProperty(originalArtifact.getId()).set(false);
        // Restoring the stored content can fire the dirty listener, so setDirty(false) comes last
        // to clear it. The combo is reselected before the area is rebuilt for the stored type.
        artifactContentProperty.set(originalArtifact.getArtifactContent());
        artifactTypeCombo.getSelectionModel().select(originalArtifact.getArtifactType());
        load(originalArtifact.getArtifactType());
        setDirty(false);
    }

    @Override
    public Button getEditButton() {
        // Delegates to the toolbar, which owns the edit button.
        return artifactContentToolbar.getEditButton();
    }

    @Override
    public void enterEditMode() {
        // Goes through the toolbar's action rather than setting the flag directly.
        artifactContentToolbar.onLockAction();
    }

    @Override
    public String getDocDialogTitle() {
        return "Artifact Documentation";
    }

    @Override
    public DomainInstance documentationDomainInstance() {
        // Returns null before init, and also when no tree item exists for the connection.
        if (transDbConnection == null) {
            return null;
        }
        ConnectionItem connectionItem = TreeNavigation.findConnectionItem(transDbConnection);
        return connectionItem != null ? connectionItem.getDomainInstance() : null;
    }

    @Override
    public StringProperty getDocumentationValueProperty() {
        return documentationProperty;
    }

    public ObjectProperty<ArtifactContent> artifactContentProperty() {
        return artifactContentProperty;
    }

    public List<EditInfo> getEditInfoList() {
        try {
            // Any DatasqillException gives a dialog and an empty list, never null.
            return editInfoLoader.loadEditInfoList(transDbConnection, originalArtifact.getId(), ObjectType.ARTIFACT);
        } catch (DatasqillException e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load edit info", e);
        }
        return List.of();
    }

    public void loadArtifactEntity(LocalDateTime editTimeStamp) {
        // Only in read mode, so unsaved edits are never replaced. The content stored at
        // editTimeStamp is loaded into the entity, and the area and name are rebuilt from it.
        // Dirty is cleared because the view now matches that stored version.
        if (editableProperty().not().get()) {
            artifactServiceClient.loadArtifactContent(originalArtifact, editTimeStamp);
            artifactContentProperty.set(originalArtifact.getArtifactContent());
            load(originalArtifact.getArtifactType());
            artifactNameField.setText(originalArtifact.getName());
            setDirty(false);
        }
    }

    /**
     * Lets callers follow the base name of the last uploaded file.
     */
    public StringProperty getArtifactFileNameProperty() {
        return artifactFileNameProperty;
    }

    /**
     * Also used by applySearchQuery to highlight matches in the name.
     */
    public TextField nameTextField() {
        return artifactNameField;
    }

}
