/*
 * Builds the JavaFX editor panel for one deployment artifact: a header row with object type,
 * object version and deployment type, and below it a tab pane with one tab per deployment version
 * entry plus a trailing "+" tab for adding versions. The constructor loads the entity through
 * importFileContent, then refreshVersionTabs builds a statement table and a data entry area for
 * each version entry. Three maps link version entries to their table views, data areas and tabs,
 * and every rebuild clears and refills them. Adding, renaming and closing tabs change the entity's
 * version list in place. onSave copies the header fields back into the entity and hands it to the
 * controller as new artifact content.
 */
package de.galvevel.workbench.gui.editor.tabs.artifact.deploymentobject;

import de.datasqill.entity.deployment.ConditionStatement;
import de.datasqill.entity.deployment.DeploymentDataEntry;
import de.datasqill.entity.deployment.DeploymentEntity;
import de.datasqill.entity.deployment.DeploymentVersionEntry;
import de.datasqill.entity.tree.artifact.DsdbArtifactContent;
import de.datasqill.entity.util.Version;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.artifact.ArtifactContentArea;
import de.galvevel.workbench.gui.editor.tabs.artifact.ArtifactContentCTL;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

public class DeploymentObjectArea extends ArtifactContentArea {

    private static final java.util.logging.Logger LOGGER = Logger.getLogger(DeploymentObjectArea.class.getName());

    public static final int INPUT_NODE_PREF_WIDTH = 200;
    /**
     * The leading empty string lets the type combo show no object type.
     */
    public static final List<String> OBJECT_LIST = List.of(
            "",
            "table",
            "view",
            "alias",
            "column",
            "index",
            "sequence",
            "trigger",
            "synonym",
            "function",
            "package",
            "procedure");
    private final ComboBox<String> typeComboBox = new ComboBox<>();
    /**
     * Holds one table per version entry in insertion order; refreshVersionTabs puts the current
     * entry first, so iteration starts with it.
     */
    final Map<DeploymentVersionEntry, DeploymentStatementTableView> deploymentStatementTableViewMap = new LinkedHashMap<>();
    private final Map<DeploymentVersionEntry, DataEntryArea> deploymentVersionDataEntryTableViewMap = new LinkedHashMap<>();
    /**
     * Reverse lookup from a tab to its version entry, used by close requests, the rename dialog
     * and the selection made after adding a version; its size also decides whether the version
     * field is enabled.
     */
    private final Map<Tab, DeploymentVersionEntry> deploymentVersionTabMap = new LinkedHashMap<>();

    private final ArtifactContentCTL artifactContentCTL;
    private final TabPane versionsTabPane;
    private final TextField versionField;
    private final ComboBox<String> deploymentTypeField;
    private final DeploymentEntity deploymentEntity;
    private final ObjectProperty<SearchQuery> searchQueryProperty;

    public DeploymentObjectArea(BooleanProperty editableProperty,
                                ArtifactContentCTL artifactContentCTL,
                                DsdbArtifactContent dsdbArtifactContent,
                                ObjectProperty<SearchQuery> searchQueryProperty) throws IOException {
        this.artifactContentCTL = artifactContentCTL;
        this.searchQueryProperty = searchQueryProperty;
        // The stylesheet is added only when the resource exists next to this class, so a missing
        // file leaves default styling instead of failing.
        URL resource = getClass().getResource("deployment-object-area.css");
        if (resource != null) {
            getStylesheets().add(resource.toExternalForm());
        }
        Label titleLabel = new Label("Deployment Object:");
        titleLabel.setStyle("-fx-font-weight: bold;");
        Label typeLabel = new Label("Object Type:");
        typeComboBox.setItems(FXCollections.observableArrayList(OBJECT_LIST));
        typeComboBox.setPrefWidth(INPUT_NODE_PREF_WIDTH);
        typeComboBox.disableProperty().bind(editableProperty.not());
        setSpacing(5);
        versionsTabPane = new TabPane();
        // The entity must be loaded before the combo selection, version text and deployment type
        // below can be read from it.
        this.deploymentEntity = importFileContent(dsdbArtifactContent, artifactContentCTL.getArtifactFileNameProperty().getValue());
        typeComboBox.getSelectionModel().select(deploymentEntity.getObject().getType());
        Label versionLabel = new Label("Object Version:");
        versionField = new TextField();
        versionField.setText(deploymentEntity.getCurrent().getVersion());
        versionField.setPrefWidth(INPUT_NODE_PREF_WIDTH);
        artifactContentCTL.registerInput(versionField, false);
        Label deploymentTypeLabel = new Label("Deployment Type:");
        deploymentTypeField = new ComboBox<>(FXCollections.observableArrayList(
                "version",
                "always"));
        deploymentTypeField.setPrefWidth(INPUT_NODE_PREF_WIDTH);
        deploymentTypeField.setValue(deploymentEntity.getDeploymentType());
        artifactContentCTL.registerInput(deploymentTypeField, false);
        VBox typeBox = new VBox(typeLabel, typeComboBox);
        VBox versionBox = new VBox(versionLabel, versionField);
        VBox deploymentTypeBox = new VBox(deploymentTypeLabel, deploymentTypeField);
        HBox metaInfoBox = new HBox(typeBox, versionBox, deploymentTypeBox);
        metaInfoBox.setPadding(new Insets(0, 0, 0, 0));
        metaInfoBox.setSpacing(5);
        // Builds the tabs now, so the tab map is filled before disableVersionFieldIfNeeded checks
        // its size at the end of the constructor.
        refreshVersionTabs();
        setMaxHeight(Double.MAX_VALUE);
        BorderPane borderPane = new BorderPane();
        borderPane.setCenter(versionsTabPane);
        VBox.setVgrow(borderPane, Priority.ALWAYS);
        getChildren().addAll(metaInfoBox, borderPane);
        // Every statement table is refreshed when editability toggles, so its cells are redrawn
        // for the new state.
        editableProperty.addListener((observable, oldValue, newValue) -> {
            for (TableView<ConditionStatement> tableView : deploymentStatementTableViewMap.values()) {
                tableView.refresh();
            }
        });
        disableVersionFieldIfNeeded(editableProperty);
    }

    /**
     * Enables the version field only when the panel is editable and exactly one version entry
     * exists, which is the Current tab alone. For example, with Current plus versions "1" and "2"
     * the map holds 3 entries and the field stays disabled. Two listeners keep this rule true when
     * editability changes and when tabs are added or removed.
     */
    private void disableVersionFieldIfNeeded(BooleanProperty editableProperty) {
        versionField.setDisable(
                editableProperty.not().get() || deploymentVersionTabMap.size() != 1);
        editableProperty.addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                versionField.setDisable(
                        deploymentVersionTabMap.size() != 1);
            } else {
                versionField.setDisable(true);
            }
        });
        versionsTabPane.getTabs().addListener((ListChangeListener<Tab>) change -> {
            if (deploymentVersionTabMap.size() == 1) {
                versionField.setDisable(editableProperty.not().get());
            } else {
                versionField.setDisable(true);
            }
        });
    }

    public DeploymentEntity getDeploymentEntity() {
        return deploymentEntity;
    }

    /**
     * Rebuilds all tabs from the entity; existing tabs, tables and data areas are discarded, so
     * any caller that changed versions or the search query sees the result only after this runs.
     */
    private void refreshVersionTabs() {
        LOGGER.fine("Refreshing version tabs...");
        versionsTabPane.getTabs().clear();
        versionsTabPane.setMaxHeight(Double.MAX_VALUE);
        deploymentStatementTableViewMap.clear();
        deploymentVersionDataEntryTableViewMap.clear();
        deploymentVersionTabMap.clear();
        // The current entry goes in first so it stays first in the linked map, even if the
        // versions list also holds it, because putting an existing key keeps its position.
        deploymentStatementTableViewMap.put(deploymentEntity.getCurrent(), new DeploymentStatementTableView(
                this.artifactContentCTL,
                this.deploymentEntity,
                deploymentEntity.getCurrent(),
                this.searchQueryProperty));
        List<DeploymentVersionEntry> deployVersions = deploymentEntity.getVersions();
        if (deployVersions != null) {
            // Sorts the entity's own versions list in place by the raw version string before table
            // views are made for it.
            deployVersions.sort(Comparator.comparing(DeploymentVersionEntry::getVersion));
            for (DeploymentVersionEntry versionEntry : deployVersions) {
                deploymentStatementTableViewMap.put(
                        versionEntry,
                        new DeploymentStatementTableView(
                        this.artifactContentCTL,
                        this.deploymentEntity,
                        versionEntry,
                        this.searchQueryProperty));
            }
        }
        Map<DeploymentVersionEntry, Tab> tabs = new LinkedHashMap<>();
        for (DeploymentVersionEntry versionEntry : deploymentStatementTableViewMap.keySet()) {
            DeploymentStatementTableView deploymentStatementTableView = deploymentStatementTableViewMap.get(versionEntry);
            deploymentStatementTableView.setItems(versionEntry);
            // The data area map was cleared above, so this lookup finds nothing and createTab
            // builds a new DataEntryArea for each tab.
            DataEntryArea dataEntryArea = deploymentVersionDataEntryTableViewMap.get(versionEntry);
            Tab tab = createTab(this.deploymentEntity, versionEntry, deploymentStatementTableView, dataEntryArea);
            tabs.put(versionEntry, tab);
            deploymentVersionTabMap.put(tab, versionEntry);
        }

        List<DeploymentVersionEntry> versions = new ArrayList<>();
        DeploymentVersionEntry currentVersion = deploymentEntity.getCurrent();
        if (currentVersion != null) {
            versions.add(currentVersion);
        }
        // Display order is the current entry first, then all others by descending Version, so the
        // newest version sits at index 1 right after "Current".
        List<DeploymentVersionEntry> others = new ArrayList<>(tabs.keySet());
        if (currentVersion != null) {
            others.removeIf(v -> v.equals(currentVersion));
        }
        others.sort((a, b) -> new Version(b.getVersion()).compareTo(new Version(a.getVersion())));
        versions.addAll(others);
        for (DeploymentVersionEntry version : versions) {
            versionsTabPane.getTabs().add(tabs.get(version));
        }
        // The "+" tab is always appended last, after every version tab.
        Tab addTab = createAddTab(versions);
        versionsTabPane.getTabs().add(addTab);
    }

    /**
     * Builds the trailing "+" tab; its button and the tab itself are disabled while the controller
     * is not editable.
     */
    private Tab createAddTab(List<DeploymentVersionEntry> versions) {
        Tab addTab = new Tab("");
        addTab.setDisable(true);
        Button addVersionButton = new Button(" + ");
        addVersionButton.setPadding(new Insets(0, -7, 0, -7));
        addVersionButton.setStyle("-fx-border-color: transparent; -fx-background-color: transparent;");
        addVersionButton.disableProperty().bind(artifactContentCTL.editableProperty().not());
        addVersionButton.setOnAction(event -> {
            // The "+" tab is taken out while new tabs are inserted and put back at the end.
            versionsTabPane.getTabs().remove(addTab);
            DeploymentVersionEntry current = deploymentEntity.getCurrent();
            // The new number defaults to "1" when no tabs are mapped; otherwise it is the
            // increment of the highest Version among all mapped entries, the current one included.
            AtomicReference<String> incrementedVersionNumber = new AtomicReference<>("1");
            deploymentVersionTabMap.values().stream()
                    .map(s -> new Version(s.getVersion()))
                    .max(Version::compareTo)
                    .ifPresent(version -> incrementedVersionNumber.set(version.incrementVersion()));
            // When only the Current tab exists, the current entry is first copied into a separate
            // version entry with its own data area, keeping its state as a version tab before the
            // new version is added.
            if (deploymentVersionTabMap.size() <= 1) {
                DeploymentVersionEntry duplicatedCurrent = duplicateVersionEntry(current);
                DataEntryArea dataEntryArea = new DataEntryArea(duplicatedCurrent, artifactContentCTL);
                addNewTab(deploymentEntity, duplicatedCurrent, dataEntryArea);
                versions.add(duplicatedCurrent);
            }
            DeploymentVersionEntry versionEntry = new DeploymentVersionEntry();
            versionEntry.setVersion(incrementedVersionNumber.get());
            // The version field shows the new number, so onSave writes it into the current entry.
            versionField.setText(incrementedVersionNumber.get());
            addNewTab(deploymentEntity, versionEntry, null);
            versions.add(versionEntry);
            artifactContentCTL.setDirty(true);
            versionsTabPane.getTabs().add(addTab);
            // The full rebuild re-sorts the tabs, so the newly added versions end up in Version
            // order.
            refreshVersionTabs();
            // Deferred until the rebuilt tab pane has been laid out; index 1 is the newest version
            // because of the descending sort, and editing its first statement is started in a
            // further pass only when that table has rows.
            Platform.runLater(() -> {
                versionsTabPane.getSelectionModel().select(1);
                Tab tab = versionsTabPane.getTabs().get(1);
                tab.getContent().requestFocus();
                DeploymentVersionEntry deploymentVersionEntry = deploymentVersionTabMap.get(tab);
                DeploymentStatementTableView deploymentStatementTableView = deploymentStatementTableViewMap.get(deploymentVersionEntry);
                if (deploymentStatementTableView != null && !deploymentStatementTableView.getItems().isEmpty()) {
                    Platform.runLater(deploymentStatementTableView::triggerEditFirstStatement);
                }
            });
            event.consume();
        });
        addTab.setGraphic(addVersionButton);
        addTab.disableProperty().bind(artifactContentCTL.editableProperty().not());
        addTab.setClosable(false);
        return addTab;
    }

    /**
     * Appends the entry to the entity's versions list, creating that list when it is null, then
     * builds its table and tab and inserts the tab at index 1, directly after "Current". The
     * passed data area is stored in the map as given, even when it is null.
     */
    private void addNewTab(DeploymentEntity deploymentEntity,
                           DeploymentVersionEntry versionEntry,
                           DataEntryArea dataEntryArea) {
        if (deploymentEntity.getVersions() == null) {
            deploymentEntity.setVersions(new ArrayList<>());
        }
        deploymentEntity.getVersions().add(versionEntry);
        DeploymentStatementTableView deploymentStatementTableView = new DeploymentStatementTableView(this.artifactContentCTL,
                this.deploymentEntity,
                versionEntry,
                this.searchQueryProperty);
        deploymentStatementTableView.setItems(versionEntry);
        deploymentStatementTableViewMap.put(versionEntry, deploymentStatementTableView);
        Tab tab = createTab(deploymentEntity, versionEntry, deploymentStatementTableView, dataEntryArea);
        deploymentVersionTabMap.put(tab, versionEntry);
        versionsTabPane.getTabs().add(1, tab);
        deploymentVersionDataEntryTableViewMap.put(versionEntry, dataEntryArea);
    }

    /**
     * Gives a non-current version tab a context menu whose Edit item, enabled only while editable,
     * opens a dialog to rename the version.
     */
    private void addEditContentMenu(Tab tab) {
        ContextMenu editContextMenu = new ContextMenu();
        MenuItem editVersionMenuItem = new MenuItem(" Edit ") {
            {
                this.onActionProperty().set(event -> {
                    TextInputDialog dialog = new TextInputDialog();
                    dialog.getEditor().setText(tab.getText());
                    dialog.setTitle("Change version");
                    dialog.setHeaderText("Enter version:");
                    dialog.setContentText("version:");
                    // Get the owner tab from the artifact content controller.
                    EditorTab<?> ownerTab = artifactContentCTL.getOwnerTab();
                    if (ownerTab != null) {
                        dialog.initModality(Modality.NONE);
                        dialog.initOwner(ToolBarDialog.ownerWindowForTab(ownerTab));
                        ownerTab.trackDialog(dialog);
                    }
                    // A cancelled dialog yields a null result and a blank entry is ignored, so
                    // only a non-blank text renames the version.
                    dialog.setOnHidden(hiddenEvent -> {
                        String version = dialog.getResult();
                        if (version != null && !version.trim().isEmpty()) {
                            DeploymentVersionEntry deploymentVersionEntry = deploymentVersionTabMap.get(tab);
                            deploymentVersionEntry.setVersion(version);
                            tab.setText(version);
                            // When the highest version in the entity is now above the current
                            // entry's version, the version field shows it, so a later save moves
                            // the current version up to match.
                            deploymentEntity.getVersions().stream()
                                    .map(t -> new Version(t.getVersion()))
                                    .max(Version::compareTo)
                                    .ifPresent(maxVersion -> {
                                        String currentVersion = deploymentEntity.getCurrent().getVersion();
                                        Version currentVersionObject = new Version(currentVersion);
                                        if (maxVersion.isHigherThan(currentVersionObject)) {
                                            versionField.setText(maxVersion.toString());
                                        }
                                    });
                            // Rebuilding re-sorts the tabs so the renamed version takes its place
                            // in the descending order.
                            refreshVersionTabs();
                        }
                    });
                    dialog.show();
                });
            }
        };
        editVersionMenuItem.disableProperty().bind(artifactContentCTL.editableProperty().not());
        editContextMenu.getItems().add(0, editVersionMenuItem);
        tab.setContextMenu(editContextMenu);
    }

    /**
     * Builds one version tab holding the statement table above the data area inside a
     * width-fitting scroll pane; a new data area is created when none is passed.
     */
    private Tab createTab(DeploymentEntity deploymentEntity,
                          DeploymentVersionEntry versionEntry,
                          DeploymentStatementTableView deploymentStatementTableView,
                          DataEntryArea dataEntryArea) {
        VBox contentVBox = new VBox(deploymentStatementTableView);
        if (dataEntryArea == null) {
            dataEntryArea = new DataEntryArea(versionEntry, artifactContentCTL);
        }
        contentVBox.getChildren().add(dataEntryArea);
        ScrollPane scrollPane = new ScrollPane(contentVBox);
        scrollPane.setFitToWidth(true);
        final Tab tab;
        // Only the current entry's tab is titled "Current" and has no rename menu; every other tab
        // is titled with its version string.
        if (deploymentEntity.getCurrent().equals(versionEntry)) {
            tab = new Tab("Current");
        } else {
            tab = new Tab(versionEntry.getVersion());
            addEditContentMenu(tab);
        }
        tab.setContent(scrollPane);
        // Any later change to the tab title is written back into the entry's version; the
        // "Current" title is set before this listener exists, so the current entry keeps its
        // version.
        tab.textProperty().addListener((observable, oldValue, newValue) -> versionEntry.setVersion(newValue));
        // A tab may be closed only while the controller is editable and its title is not
        // "Current", so the current entry can never be closed.
        tab.closableProperty().bind(artifactContentCTL.editableProperty().and(
                Bindings.notEqual("Current", tab.textProperty())
        ));
        // Closing drops the entry from all three maps and from the entity's versions list, then
        // marks the artifact dirty.
        tab.setOnCloseRequest(event -> {
            DeploymentVersionEntry deploymentVersionEntry = deploymentVersionTabMap.get(tab);
            List<DeploymentVersionEntry> deployVersions = deploymentEntity.getVersions();
            deploymentStatementTableViewMap.remove(deploymentVersionEntry);
            deploymentVersionDataEntryTableViewMap.remove(deploymentVersionEntry);
            deploymentVersionTabMap.remove(tab);
            deployVersions.remove(versionEntry);
            artifactContentCTL.setDirty(true);
        });
        // The tab gets the "search-query-found" style class while its table reports a match for
        // the search query, and loses it when the match ends.
        deploymentStatementTableView.containsSearchQueryProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                tab.getStyleClass().add("search-query-found");
            } else {
                tab.getStyleClass().remove("search-query-found");
            }
        });
        return tab;
    }

    /**
     * Creates and caches a data area for the version on first use; on later calls it only reloads
     * the version's data into the cached area.
     */
    public void createDataArea(DeploymentVersionEntry version) {
        DataEntryArea dataEntryArea = deploymentVersionDataEntryTableViewMap.get(version);
        if (dataEntryArea == null) {
            dataEntryArea = new DataEntryArea(version, artifactContentCTL);
            deploymentVersionDataEntryTableViewMap.put(version, dataEntryArea);
        } else {
            dataEntryArea.loadData(version.getData());
        }
    }

    /**
     * Copies a version entry so that edits to the copy do not change the source's lists. The
     * condition statement and data lists, each statement list, column list and row are new lists,
     * but their elements are the same objects. Lists that are null in the source stay null in the
     * copy, and null rows stay null.
     */
    private DeploymentVersionEntry duplicateVersionEntry(DeploymentVersionEntry source) {
        DeploymentVersionEntry deploymentVersionEntryCopy = new DeploymentVersionEntry();
        deploymentVersionEntryCopy.setVersion(source.getVersion());
        if (source.getConditionStatementList() != null) {
            List<ConditionStatement> newList = new ArrayList<>();
            for (ConditionStatement cs : source.getConditionStatementList()) {
                ConditionStatement conditionStatementCopy = new ConditionStatement();
                conditionStatementCopy.setCondition(cs.getCondition());
                conditionStatementCopy.setDrop(cs.isDrop());
                conditionStatementCopy.setVersioning(cs.isVersioning());
                if (cs.getStatements() != null) {
                    conditionStatementCopy.setStatements(new ArrayList<>(cs.getStatements()));
                }
                newList.add(conditionStatementCopy);
            }
            deploymentVersionEntryCopy.setConditionStatementList(newList);
        }
        if (source.getData() != null) {
            List<DeploymentDataEntry> newData = new ArrayList<>();
            for (DeploymentDataEntry de : source.getData()) {
                DeploymentDataEntry dataEntryCopy = new DeploymentDataEntry();
                dataEntryCopy.setObject(de.getObject());
                if (de.getColumns() != null) {
                    dataEntryCopy.setColumns(new ArrayList<>(de.getColumns()));
                }
                if (de.getRows() != null) {
                    // Deep copy of the 2-dimensional list "rows"
                    List<List<Object>> rowsCopy = new ArrayList<>();
                    for (List<Object> row : de.getRows()) {
                        rowsCopy.add(row == null ? null : new ArrayList<>(row));
                    }
                    dataEntryCopy.setRows(rowsCopy);
                }
                newData.add(dataEntryCopy);
            }
            deploymentVersionEntryCopy.setData(newData);
        }
        return deploymentVersionEntryCopy;
    }

    /**
     * Takes the entity from the artifact content and sets the object's name. A new empty entity is
     * returned only when no content is given.
     */
    DeploymentEntity importFileContent(DsdbArtifactContent dsdbArtifactContent, String fileName) {
        DeploymentEntity deploymentEntity = new DeploymentEntity();
        if (dsdbArtifactContent != null) {
            String artifactName;
            // With no file name, the name comes from the controller's file name property;
            // otherwise the file name is used with its extension stripped.
            if (fileName == null) {
                artifactName = artifactContentCTL.getArtifactFileNameProperty().get();
            } else {
                artifactName = artifactContentCTL.getNameWithoutExtension(fileName);
            }
            deploymentEntity = dsdbArtifactContent.getArtifactContent();
            // A known artifact name always overwrites the stored object name; without one, the
            // name field's text is used only when the object has no name and that text is not
            // blank.
            if (artifactName != null) {
                deploymentEntity.getObject().setName(artifactName);
            } else {
                if (deploymentEntity.getObject().getName() == null) {
                    String artifactTitle = artifactContentCTL.nameTextField().getText();
                    if (artifactTitle != null && !artifactTitle.isBlank()) {
                        deploymentEntity.getObject().setName(artifactTitle);
                    }
                }
            }
            // A data area is cached for the current entry and for each listed version.
            createDataArea(deploymentEntity.getCurrent());
            List<DeploymentVersionEntry> versions = deploymentEntity.getVersions();
            if (versions != null && !versions.isEmpty()) {
                for (DeploymentVersionEntry version : versions) {
                    createDataArea(version);
                }
            }
            typeComboBox.getSelectionModel().select(deploymentEntity.getObject().getType());
        }
        return deploymentEntity;
    }

    /**
     * Writes the header fields and the name field into the entity before wrapping it in new
     * artifact content for the controller; statements and data are already edited in place on the
     * entity.
     */
    @Override
    public void onSave() {
        deploymentEntity.getObject().setType(typeComboBox.getSelectionModel().getSelectedItem());
        deploymentEntity.getCurrent().setVersion(versionField.getText());
        deploymentEntity.setDeploymentType(deploymentTypeField.getValue());
        deploymentEntity.getObject().setName(this.artifactContentCTL.nameTextField().getText());
        DsdbArtifactContent dsdbArtifactContent = new DsdbArtifactContent();
        dsdbArtifactContent.setArtifactContent(deploymentEntity);
        this.artifactContentCTL.setArtifactContent(dsdbArtifactContent);
    }

    @Override
    public void registerFields() {
        this.artifactContentCTL.registerInput(typeComboBox);
        this.artifactContentCTL.registerInput(deploymentTypeField, false);
    }

    @Override
    public void unregisterFields() {
        this.artifactContentCTL.unRegisterInput(typeComboBox);
        this.artifactContentCTL.unRegisterInput(deploymentTypeField);
    }

    /**
     * Storing the query first matters because refreshVersionTabs gives each new table view this
     * property, so every rebuilt table applies the new query.
     */
    @Override
    public void highlightSearchText(SearchQuery searchQuery) {
        // Update the search query in the search query property
        searchQueryProperty.set(searchQuery);
        // This will refresh the tables with the search query
        refreshVersionTabs();
    }
    
}
