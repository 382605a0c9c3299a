/*
 * Controls the JavaFX view that edits one project: its name, its documentation shown in the
 * editor's info pane, a markdown deployment hint, and an ordered table of project elements, plus
 * deploying the project and listing its past deployments. init wires listeners, cell factories and
 * authorization, and loads the stored project when its ID is not negative. load, onSave and
 * onCancelOrClose all go through the project data source of the project's domain instance. Element
 * order is a chain in which each element names its predecessor through previousElementId.
 * setTableItems rebuilds projectElements from that chain and gives the table a copy with a
 * trailing dummy row. Editing follows the connection's per-project edit flag, which onLockAction
 * sets and onSave and onCancelOrClose clear.
 */
package de.galvevel.workbench.gui.editor.tabs.project;

import de.datasqill.entity.tree.ObjectType;
import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.deployment.DeploymentInstance;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.datasqill.repository.dsproject.DsProject;
import de.galvevel.datasqill.repository.dsproject.ProjectElement;
import de.galvevel.workbench.datasource.ProjectDataSource;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.controls.dialog.markdown.MarkdownWebviewCTL;
import de.galvevel.workbench.gui.controls.dialog.markdown.MarkdownWebviewView;
import de.galvevel.workbench.gui.controls.dialog.sql.ClobDialogBuilder;
import de.galvevel.workbench.gui.controls.tablefilter.TableFilter;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.DeploymentInstanceEntity;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.artifact.DeploymentManager;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.project.tree.ProjectElementsTreeHolder;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectEntity;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.util.TableUtil;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.util.Callback;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every project tab its own controller, so the per-project state below is
 * never shared between tabs.
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ProjectContentCTL extends BaseCTL implements DocDialog {
	
	private static final Logger LOGGER = Logger.getLogger(ProjectContentCTL.class.getName());
	
	@FXML
	private Tab projectElementsTab;

	@FXML
	private TextField projectNameField;
	
	@FXML
	private TableView<ProjectElementTableItem> deployableElementsTable;
	
	@FXML
	private TableColumn<ProjectElementTableItem, String> colIcon;
	
	@FXML
	private TableColumn<ProjectElementTableItem, Long> colId;
	
	@FXML
	private TableColumn<ProjectElementTableItem, String> colName;
	
	@FXML
	private TableColumn<ProjectElementTableItem, Boolean> colEnabled;
	
	@FXML
	private TableColumn<ProjectElementTableItem, String> colAction;
	
	@FXML
	private ProjectContentToolbar projectContentToolbar;
	
	@FXML
	private StackPane deploymentHintPane;

	@FXML
	private Tab deploymentHintTab;
	
	@FXML
	private Button deploymentHintEditButton;

	@Inject
	private DeploymentManager deploymentManager;
	
	/**
	 * Set by init; every load, save and deploy reads and writes this entity.
	 */
	private ProjectEntity projectEntity;

	private EditorTab<?> ownerTab;

	/**
	 * Real elements in chain order, without the dummy row. setTableItems replaces this list with a
	 * new instance, so a reference taken earlier goes stale. The table shows a separate copy of
	 * it.
	 */
	private ObservableList<ProjectElementTableItem> projectElements = FXCollections.observableArrayList();
	
	/**
	 * Created fresh each time the add-elements dialog opens and null before that; removeElement
	 * and the show-deleted toggle use it only through this field.
	 */
	private ProjectElementsTreeHolder elementsTreeHolder;

	/**
	 * Taken from the project entity in initFields; used for edit locks, authorization, icons and
	 * navigation.
	 */
	private TransDbConnection transDbConnection;

	@Inject
	private EditorCTL editorCTL;

	@Inject
	Authorization authorization;

	private final StringProperty documentationProperty = new SimpleStringProperty();

	/** What the open documentation dialog saves: the documentation, or the deployment hint while its dialog is open. */
	private StringProperty docDialogTarget = documentationProperty;
	
	/**
	 * Bound to the deployment manager's progress flag the first time onDeploy runs; false until
	 * then.
	 */
	private final BooleanProperty deploymentInProgressProperty = new SimpleBooleanProperty(false);

	/**
	 * Starts true. While it is true, addProjectElement refuses to open the add dialog.
	 */
	private final BooleanProperty disableAddProperty = new SimpleBooleanProperty(true);

	@Inject
	private EditInfoLoader editInfoLoader;

	/**
	 * Holds every deployment instance of the project, unfiltered; replaced on each
	 * loadLastDeploymentInfo.
	 */
	private ObservableList<DeploymentInstance> allDeploymentInstances;

	/**
	 * Bound in loadLastDeploymentInfo to whether the unfiltered list has any entry, not the
	 * status-filtered one.
	 */
	private final BooleanProperty deploymentsExist = new SimpleBooleanProperty(false);
	
	private MarkdownWebviewCTL deploymentHintWebviewCTL;
	
	/**
	 * When set, this flag and the next one add or remove the search-query-found style class on
	 * their tab, through listeners registered in init.
	 */
	private final BooleanProperty searchTextMatchFoundInElementsProperty = new SimpleBooleanProperty();

	private final BooleanProperty searchTextMatchFoundInDeploymentHintProperty = new SimpleBooleanProperty();
	
	@Inject
	private TransDbModel transDbModel;

	@Inject
	private EditorTabs editorTabs;
	
	/**
	 * Type codes of the rows that are not real project elements. isOption treats all three as
	 * options.
	 */
	private static final String ELEMENT_TYPE_CONNECTIONS = "C";
	private static final String ELEMENT_TYPE_FOLDER = "F";
	private static final String ELEMENT_TYPE_DUMMY = "D";

	/**
	 * Synthetic negative IDs given to the option rows, so they cannot clash with stored element
	 * IDs; the sort policy finds the folder and connections rows by these values.
	 */
	private static final long OPTION_ID_FOLDER      = -1L;
	private static final long OPTION_ID_CONNECTIONS = -2L;
	private static final long OPTION_ID_DUMMY       = -3L;


	/**
	 * Same as the two-argument init with no search query.
	 */
	public void init(ProjectEntity projectEntity)
	{
		init(projectEntity, null);
	}

	/**
	 * Initializes the project content view with the given project.
	 * 
	 * @param projectEntity The project to display
	 * @param searchQuery The current search query, may be null
	 */
	public void init(ProjectEntity projectEntity, SearchQuery searchQuery) {
		this.projectEntity = projectEntity;
		getCurrentSearchQueryProperty().set(searchQuery);
		
		// Initialize fields
		initFields(projectEntity);

		// Initialize documentation on the right side
		initDocumentationAtCorner();
		
		// Register inputs for dirty tracking
		registerInput(projectNameField);

		// Highlight project elements tab if an element contains the search query
		searchTextMatchFoundInElementsProperty.addListener((observable, oldValue, newValue) -> {
			if (newValue)
				projectElementsTab.getStyleClass().add("search-query-found");
			else
				projectElementsTab.getStyleClass().remove("search-query-found");
		});
		
		// Highlight deployment hint tab if it contains the search query
		searchTextMatchFoundInDeploymentHintProperty.addListener((observable, oldValue, newValue) -> {
			if (newValue)
				deploymentHintTab.getStyleClass().add("search-query-found");
			else
				deploymentHintTab.getStyleClass().remove("search-query-found");
		});
		
		// Configure toolbar
		projectContentToolbar.setProjectContentCTL(this);
		
		setupTableColumns();
		
		setOnCancelOrClose(this::onCancelOrClose);
		
		// Load project details if we have an ID
		if (projectEntity.getProjectId() >= 0) {
			// A negative ID marks a project that is not stored yet, so there is nothing to read.
			load();
		}

		loadLastDeploymentInfo();
		
		// Either the create right or the update right on this connection is enough to edit the
		// project.
		authProperty().bind(authorization.isAuthorizedProperty(
				transDbConnection, Right.EDITOR_PROJECT_CREATE)
				.or(authorization.isAuthorizedProperty(transDbConnection, Right.EDITOR_PROJECT_UPDATE)));
		
		// Only a real change marks the tab dirty; setting an equal value again does not.
		documentationProperty.addListener((observableValue, oldValue, newValue) -> {
			if (!Objects.equals(newValue, oldValue)) {
				setDirty();
			}
		});

		// The enabled checkboxes can only be toggled while the table is editable, so this ties
		// them to edit mode.
		deployableElementsTable.editableProperty().bind(editableProperty());
		deployableElementsTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		 
		initElementNavigation(deployableElementsTable);

		// Filtering is offered only on the ID and name columns; icon, enabled and action hold no
		// filterable text.
		TableFilter
			.forTableView(deployableElementsTable)
			.excludedColumns(colAction, colEnabled, colIcon)
			.apply();		
	    TableUtil.disableColumnHeaderRightClick(deployableElementsTable);
	    
	    // Initialize edit info list
	    projectContentToolbar.refreshEditInfos();
	}
	
	
	/**
	 * Runs again on every load, so the editability binding and the deployment hint view are
	 * rebuilt each time.
	 */
	private void initFields(ProjectEntity projectEntity)
	{
		// Store transdbconnection for later usage
		transDbConnection = (TransDbConnection) projectEntity.getDbConnection();
		
		// Bind editability to the project's edit lock
		editableProperty().bind(transDbConnection.editProjectProperty(projectEntity.getProjectId()));
		
		// Initialize local documentation and project name
		documentationProperty.setValue(projectEntity.getProjectDescription());
		projectNameField.setText(projectEntity.getName());
		
		// Initialize deployment hint tab
		initDeploymentHintDocTab(projectEntity);
	}

	/**
	 * setTableItems always sets a new items list, so this listener recomputes the search flags on
	 * every reload, add or remove.
	 */
	private void initElementNavigation(TableView<ProjectElementTableItem> tableView) {
		tableView.itemsProperty().addListener((observable, oldValue, newValue) -> {
			if (!Objects.equals(newValue, oldValue))
				initHighlightSearchText(tableView);				
		});
		tableView.setRowFactory(tv -> {
			TableRow<ProjectElementTableItem> row = new DeployableElementsRowFactory(this, tableView).call(tv);
			
			row.setOnContextMenuRequested(event -> {
				// Option and dummy rows get no context menu, and neither do empty rows.
				if (!row.isEmpty() && !isOption(row.getItem())) {
					ProjectElementTableItem item = row.getItem();
					ContextMenu contextMenu = createContextMenu(item);
					contextMenu.show(row, event.getScreenX(), event.getScreenY());
				}
			});
			return row;
		});
		tableView.setOnKeyPressed(event -> {
			if (KeyCode.ENTER == event.getCode())
				openElement(tableView);
		});
		tableView.setOnMouseClicked(event -> {
			if (UserInputUtil.isPrimaryDoubleClick(event))
				openElement(tableView);
		});
	}

	/**
	 * Both flags are cleared first, so with no query both tabs lose their highlight. Only element
	 * names are checked, and the first match is enough to stop the scan.
	 */
	private void initHighlightSearchText(TableView<ProjectElementTableItem> tableView) {
		searchTextMatchFoundInElementsProperty.set(false);
		searchTextMatchFoundInDeploymentHintProperty.set(false);
		SearchQuery searchQuery = getCurrentSearchQueryProperty().get();
		if (searchQuery == null)
			return;
		
		// Search elements list
		for (ProjectElementTableItem item : tableView.getItems()) {
			if (searchQuery.isIn(item.getElementName())) {
				searchTextMatchFoundInElementsProperty.setValue(true);
				break;
			}
		}

		// Search deployment hint
		String deploymentHint = deploymentHintWebviewCTL.getDocumentation();
		if (searchQuery.isIn(deploymentHint))
			searchTextMatchFoundInDeploymentHintProperty.set(true);
	}


	/**
	 * Rebuilds the info pane view before styling it. Adding the class happens at once, while
	 * removal is deferred with runLater to the next pulse.
	 */
	private void highlightDocumentation(SearchQuery searchQuery) {
		// Initialize documentation on the right side
		initDocumentationAtCorner();
		String documentation = documentationProperty.getValue();
		if (searchQuery != null && searchQuery.isIn(documentation)) {
			editorCTL.addInfoPaneClass("search-query-found");
		} else {
			Platform.runLater(() -> editorCTL.removeInfoPaneClass("search-query-found"));
		}
	}

	/**
	 * Open is always present. The per-connection entries appear only for artifacts (R) and sheets
	 * (S), and only for connections in the same domain as this project's connection.
	 */
	private ContextMenu createContextMenu(ProjectElementTableItem item) {
		ContextMenu contextMenu = new ContextMenu();
		
		// "Open" menu item
		MenuItem openItem = new MenuItem("Open");
		openItem.setOnAction(e -> openElement(deployableElementsTable));
		contextMenu.getItems().add(openItem);

		// "Open On" menu items
		ObjectType objectType = getObjectType(item.getElementType());
		if (objectType != null) {
			transDbModel.getTransDbConnections().stream()
					.filter(conn -> Objects.equals(conn.getDomainId(), transDbConnection.getDomainId()))
					.forEach(conn -> addOpenOnMenuItem(conn, item.getElementId(), objectType, contextMenu));
		}

		return contextMenu;
	}

	private ObjectType getObjectType(String elementType) {
		if (Objects.equals(elementType, "R"))
			return ObjectType.ARTIFACT;
		else if (Objects.equals(elementType, "S"))
			return ObjectType.SHEET;
		else
			return null;
	}

	/**
	 * The entry is added only with read rights and only if the element has edit history on that
	 * connection; any failure while loading that history silently drops the entry. The color is
	 * placed after a '#' in the CSS, so it must be given as hex digits without one.
	 */
	private void addOpenOnMenuItem(TransDbConnection transDbConnection, long id, ObjectType type, ContextMenu menu) {
		if (authorization.isAuthorized(transDbConnection, Right.EDITOR_TRANSFORMATION_DB_READ)) {
			String text = "Open on %s".formatted(transDbConnection.getName());
			String color = transDbConnection.getColor();
			MenuItem openOnSourceDb = new MenuItem(text);
			openOnSourceDb.setStyle("-fx-text-fill: #%s;".formatted(color));
			try {
				List<EditInfo> editInfos = editInfoLoader.loadEditInfoList(transDbConnection, id, type);
				if (!editInfos.isEmpty()) {
					openOnSourceDb.setOnAction(ae -> {
						openElementTab(id, type, transDbConnection);
						ae.consume();
					});
					menu.getItems().add(openOnSourceDb);
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * A sheet is reloaded from the chosen connection before its tab opens; failures are only
	 * logged at info level. An artifact tab gets an entity carrying just the ID and connection.
	 */
	private void openElementTab(long elementId, ObjectType objectType, TransDbConnection transDbConnection) {
		switch (objectType) {
			case SHEET -> {
				try {
					Sheet sheet = transDbModel.reloadSheet(elementId, transDbConnection);
					sheet.setDbConnection(transDbConnection);
					editorTabs.addSheetTab(sheet);
				}
				catch (Exception e) {
					LOGGER.info("Error reloading sheet " + elementId + " on " + transDbConnection.getName());
				}
			}
			case ARTIFACT -> {
				ArtifactEntity artifactEntity = new ArtifactEntity();
				artifactEntity.setId(elementId);
				artifactEntity.setDbConnection(transDbConnection);
				editorTabs.addArtifactTab(artifactEntity);
			}
		}
	}
	
	/**
	 * Maps the type code to a tree entity (R artifact, S sheet, B batch) and navigates the tree to
	 * it; rows with any other code, and option rows, do nothing.
	 */
	private void openElement(TableView<ProjectElementTableItem> tableView) {
		ProjectElementTableItem selectedItem = tableView.getSelectionModel().getSelectedItem();
		if (selectedItem != null && !isOption(selectedItem)) {
			TreeElementEntity treeElementEntity = null;
			if (Objects.equals(selectedItem.getElementType(), "R")) {
				treeElementEntity = new ArtifactEntity();
			} else if (Objects.equals(selectedItem.getElementType(), "S")) {
				treeElementEntity = new Sheet(selectedItem.getElementName());
			} else if (Objects.equals(selectedItem.getElementType(), "B")) {
				treeElementEntity = new Batch();
			}
			
			if (treeElementEntity != null) {
				treeElementEntity.setDbConnection(transDbConnection);
				treeElementEntity.setElementType(selectedItem.getElementType());
				treeElementEntity.setId(selectedItem.getElementId());
				treeElementEntity.setName(selectedItem.getElementName());
				TreeNavigation.navigateToItem(treeElementEntity);
			}
		}
	}
	
	/**
	 * Initializes the deployment hint markdown view tab of the project.
	 * @param projectEntity The project
	 */
	private void initDeploymentHintDocTab(ProjectEntity projectEntity) {
		// A new markdown view is created on every call, bound directly to the project's
		// deploymentHintProperty.
		MarkdownWebviewView deploymentHintWebviewView = new MarkdownWebviewView();
		deploymentHintWebviewCTL = deploymentHintWebviewView.getPresenter();
		deploymentHintWebviewCTL.setDomainInstance(projectEntity.getDomainInstance());
		deploymentHintWebviewCTL.setDocumentationProperty(projectEntity.deploymentHintProperty());
		deploymentHintWebviewCTL.setSearchQueryProperty(getCurrentSearchQueryProperty());

		// Clearing the pane first keeps repeated init or load calls from stacking several views.
		deploymentHintPane.getChildren().clear();
		deploymentHintPane.getChildren().add(deploymentHintWebviewView.getView());
		
		adjustDeploymentHintEditButtonText(editableProperty().getValue());
		if (deploymentHintEditButton != null)
			editableProperty().addListener((observableValue, oldValue, newValue) -> {
				adjustDeploymentHintEditButtonText(newValue);
			});
		// The deployment hint is edited through the entity's own property, so changes to it mark
		// the tab dirty here.
		projectEntity.deploymentHintProperty().addListener((observableValue, oldValue, newValue) -> {
			if (!Objects.equals(newValue, oldValue)) {
				setDirty();
			}
		});		
	}
	
	/**
	 * The button reads "Edit" in edit mode and "Show" otherwise, since the same dialog then only
	 * displays the hint.
	 */
	private void adjustDeploymentHintEditButtonText(Boolean newValue) {
		if (newValue) {
			deploymentHintEditButton.setText("Edit");
		} else {
			deploymentHintEditButton.setText("Show");			
		}
	}
	
	/**
	 * Initializes the documentation in the right corner of the editor window.
	 */
	public void initDocumentationAtCorner() {
		// Each call builds a new view bound to documentationProperty and hands it to the editor's
		// shared info pane, replacing whatever view was there.
		MarkdownWebviewView markdownWebviewView = new MarkdownWebviewView();
		markdownWebviewView.getPresenter().setDomainInstance(projectEntity.getDomainInstance());
		markdownWebviewView.getPresenter().setDocumentationProperty(documentationProperty);
		((MarkdownWebviewCTL)markdownWebviewView.getPresenter()).setSearchQueryProperty(getCurrentSearchQueryProperty());
		editorCTL.updateInfoPane(markdownWebviewView.getView(), this);
		editorCTL.showAndEnableDocumentation();
	}
	

	/**
	 * Option rows are the folder, connections and dummy rows. They are skipped for navigation,
	 * context menus, the ID text, the delete button and deployment.
	 */
	public boolean isOption(ProjectElementTableItem item) {
		return item != null && (
					   ELEMENT_TYPE_CONNECTIONS.equals(item.getElementType()) 
					|| ELEMENT_TYPE_FOLDER.equals(item.getElementType())
					|| ELEMENT_TYPE_DUMMY.equals(item.getElementType()));
	}

	public boolean isDummy(ProjectElementTableItem item) {
		return item != null && (ELEMENT_TYPE_DUMMY.equals(item.getElementType()));
	}
	
	public boolean isFolder(ProjectElementTableItem item) {
		return item != null && (ELEMENT_TYPE_FOLDER.equals(item.getElementType()));
	}
	
	public boolean isConnection(ProjectElementTableItem item) {
		return item != null && (ELEMENT_TYPE_CONNECTIONS.equals(item.getElementType()));
	}

	/**
	 * Sets up the table columns with custom cell factories.
	 */
	private void setupTableColumns() {
		// On first init projectElements is empty, so the table starts with no rows and no dummy.
		setTableItems(deployableElementsTable, projectElements);
		
		// Configure ID column
		if (colId != null) {
			colId.setCellFactory(column -> new TableCell<>() {
				@Override
				protected void updateItem(Long item, boolean empty) {
					super.updateItem(item, empty);
					if (empty) {
						setText(null);
					} else {
						// The cell looks up its row item by index because the column value alone
						// does not tell whether the row is an option.
						ProjectElementTableItem element = getTableView().getItems().get(getIndex());
						// Only show the ID if it's not a connection, folder or dummy
						if (isOption(element)) {
						    setText("");
						} else {
						    setText(item == null ? "" : String.valueOf(item));
						}
					}
				}
			});
		}

		// Configure Icon column
		colIcon.setCellFactory(column -> new TableCell<>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
					setGraphic(null);
				} else {
					ProjectElementTableItem element = getTableView().getItems().get(getIndex());
					ImageView iconAsImageView = element.getIcon();
					// Deleted elements stay visible, shown with a half-transparent icon.
					if (element.isDeleted() && iconAsImageView != null)
						iconAsImageView.setOpacity(0.5);
					setGraphic(iconAsImageView);
				}
			}
		});

		// Configure Name column
		colName.setCellFactory(column -> new TableCell<>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
					setGraphic(null);
					setText(null);
				} else {
					ProjectElementTableItem element = getTableView().getItems().get(getIndex());
					if (isOption(element)) {
						// Make folder and connections bold
						setStyle("-fx-font-weight: bold");
					} else {
						setStyle(null);
					}
					
					String elementName = element.getElementName();
					if (elementName == null || elementName.isBlank())
						elementName = "";
					
					Text text = new Text(elementName);
					// Deleted element names are struck through and faded, matching the faded icon.
					if (element.isDeleted()) {
						text.setStrikethrough(true);
						text.setOpacity(0.5);
					}
					setGraphic(text);
					setTooltip(new BeautyToolTip(elementName));
				}
			}
		});
		colName.setEditable(false);

		// Configure Enabled column
		colEnabled.setCellFactory(column -> new CheckBoxTableCell<ProjectElementTableItem, Boolean>() {
			@Override
			public void updateItem(Boolean item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
					setGraphic(null);
				} else {
					ProjectElementTableItem element = getTableView().getItems().get(getIndex());
					// The dummy row shows no checkbox, since it is never saved.
					if (isDummy(element)) {
						setGraphic(null);
					}
				}
			}
		});
		// Toggling a checkbox writes straight into the item's enabledProperty, and the listener
		// marks the tab dirty.
		colEnabled.setCellValueFactory(cellData -> {
			ProjectElementTableItem item = cellData.getValue();
			item.enabledProperty().addListener((observable, oldVal, newVal) -> setDirty());
			return item.enabledProperty();
		});

		// Configure Action column with delete button
		colAction.setCellFactory(column -> new TableCell<>() {
			// Each cell owns one delete button; the cell's editability follows the controller's
			// edit mode, and the button is disabled outside it.
			private final Button deleteButton = new Button("\uD83D\uDDD1"); // wastebasket symbol
			{
				editableProperty().bind(ProjectContentCTL.this.editableProperty());
				deleteButton.disableProperty().bind(editableProperty().not());
				deleteButton.setOnAction(event -> {
					ProjectElementTableItem element = getTableView().getItems().get(getIndex());
					removeElement(element);
				});
			}
			
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty) {
					setGraphic(null);
				} else {
					ProjectElementTableItem element = getTableView().getItems().get(getIndex());
					// Option and dummy rows cannot be deleted, so they get no button.
					if (isOption(element)) {
						setGraphic(null);
					} else {
						setGraphic(deleteButton);
					}
				}
			}
		});
		
		colName.setSortable(false);
		colEnabled.setSortable(false);
		colAction.setSortable(false);
		colIcon.setSortable(false);
		colId.setSortable(false);
		// Header sorting is turned off, so this policy only pins rows: the folder row, then the
		// connections row, then the remaining elements in their current order. Example: [A,
		// Connections, Folder, B] becomes [Folder, Connections, A, B]. The dummy row is an option
		// with neither pinned ID, so it is not carried into the reordered list. The result is
		// written into projectElements, not into the table's own items.
		deployableElementsTable.setSortPolicy(tv -> {
	        if (tv.getItems() == null) return true;

	        ArrayList<ProjectElementTableItem> current = new ArrayList<>(tv.getItems());

	        ProjectElementTableItem folder = null;
	        ProjectElementTableItem connections = null;
	        ArrayList<ProjectElementTableItem> others = new ArrayList<>();

	        for (ProjectElementTableItem it : current) {
	        	if (isOption(it)) {
	        		if (it.getElementId() == OPTION_ID_FOLDER)
	        			folder = it;
	        		else if (it.getElementId() == OPTION_ID_CONNECTIONS)
	        			connections = it;
	        	} else {
	        		others.add(it);
	        	}
	        }

	        ArrayList<ProjectElementTableItem> reordered = new ArrayList<>(others.size() + 2);
	        if (folder != null) reordered.add(folder);
	        if (connections != null) reordered.add(connections);
	        reordered.addAll(others);

	        projectElements.setAll(reordered);
	        return true;
	    });
	}
	
	

	/**
	 * Elements are saved before the project. If saveProject returns null, nothing is refreshed and
	 * the tab stays dirty. On success the entity takes the stored ID, name and description, the
	 * lock is released, init rebuilds the view, and the parent tree item is refreshed.
	 */
	public void onSave() {
		try {
			// save elements
			saveProjectElements();
			
			// Save project
			projectEntity.setProjectDescription(documentationProperty.getValue());
			projectEntity.setName(projectNameField.getText());
			DsProject savedProject = projects().saveProject(projectEntity.toProject());
			if (savedProject != null) {
				projectEntity.setProjectId(savedProject.getId());
				projectEntity.setName(savedProject.getProjectName());
				projectEntity.setProjectDescription(savedProject.getProjectDescription());
				documentationProperty.setValue(projectEntity.getProjectDescription());
				
				// Cancel dirty state
				setDirty(false);
				
				// Unlock project
				transDbConnection.editProjectProperty(projectEntity.getProjectId()).set(false);
				projectContentToolbar.refreshEditInfos();
				
				// Reload project to show changes
				init(projectEntity);
				
				// Refresh project tree entry
				projectEntity.visit(item -> item.getParentItem().refresh());
			}
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save project", projectEntity.getName(), e);
		}
	}
	
	/**
	 * A project without an ID has no elements stored, so it is skipped. Each element is stamped
	 * with the project ID, and the dummy row is left out.
	 */
	private void saveProjectElements() {
		try {
			if (projectEntity.getProjectId() < 0)
				return;
	
			// Store project elements
			List<ProjectElement> projectElementsList = new ArrayList<>();
			for (ProjectElementTableItem element : projectElements)
			{
				// Dummy elements do not represent proper project elements and should 
				// hence not be stored.
				if (isDummy(element))
					continue;
				
				element.setProjectId(projectEntity.getProjectId());
				projectElementsList.add(element.toProjectElement());
			}
			projects().saveProjectElements(projectEntity.getProjectId(), projectElementsList);
			
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save project elements", e);
		}
	}
	
	/**
	 * The editable property is bound to this per-project flag, so setting it switches the view
	 * into edit mode.
	 */
	public void onLockAction() {
		// Acquire lock on project
		transDbConnection.editProjectProperty(projectEntity.getProjectId()).set(true);
	}
	
	public void load() {
		load(null);
	}

	/**
	 * A null timestamp reads the current state. A timestamp reads a former state, and the name
	 * field is then removed from dirty tracking so viewing history does not mark the tab dirty.
	 */
	public void load(LocalDateTime editTimeStamp) {
		try {
			DsProject project = projects().readProject(projectEntity.getProjectId(), editTimeStamp);
			if (project != null) {
				projectEntity.setProjectId(project.getId());
				projectEntity.setName(project.getProjectName());
				projectEntity.setProjectDescription(project.getProjectDescription());
				projectEntity.setDeploymentHint(project.getDeploymentHint());
				if (editTimeStamp != null)
					unRegisterInput(projectNameField);
				else
					registerInput(projectNameField);
				initFields(projectEntity);
				loadProjectElements(editTimeStamp);
			}
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load project", projectEntity.getName(), e);
		}
	}
	
	
	/**
	 * Clears the search query and every highlight, then restores the stored state and releases the
	 * lock. A new, unsaved project is emptied instead.
	 */
	public void onCancelOrClose() {
		getCurrentSearchQueryProperty().set(null);

		highlightSearchTerm(null);
		searchTextMatchFoundInDeploymentHintProperty.set(false);
		searchTextMatchFoundInElementsProperty.set(false);
		
		editorCTL.setInfoPaneStyle(null);
		
		// Reset to original values
		if (projectEntity.getProjectId() >= 0) {
			load();
			
			// Unlock project
			transDbConnection.editProjectProperty(projectEntity.getProjectId()).set(false);
		} else {
			// For new projects, clear everything
			projectNameField.setText("");
			projectElements.clear();
			setTableItems(deployableElementsTable, projectElements);
		}
		
		// Reset dirty state
		setDirty(false);
	}
	
	@Override
	public void cleanUp() {
		// Only drops references and listeners kept by this controller and its toolbar; errors are
		// shown in a dialog instead of being thrown.
		try {
			if (elementsTreeHolder != null) {
				elementsTreeHolder = null;
			}
			if (projectElements != null) {
				projectElements.clear();
			}
			
			// Unregister all input contents
			unRegisterAllInput();
			
			// Cleanup toolbar
			projectContentToolbar.cleanUp();
			
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Clean up project resources", e);
		}
	}
	
	public ProjectEntity getProjectEntity() {
		return projectEntity;
	}
	
	/**
	 * Returns a new list with the dummy row filtered out.
	 */
	public List<ProjectElementTableItem> getProjectElements() {
		return projectElements.stream().filter(it -> !isDummy(it)).toList();
	}
	
	/**
	 * Throws IllegalStateException from sortByPreviousId if the list has no root or a broken
	 * chain. setTableItems then sorts again and appends the dummy row.
	 */
	public void setProjectElements(List<ProjectElementTableItem> elements) {
		projectElements = FXCollections.observableArrayList(sortByPreviousId(elements));
		setTableItems(deployableElementsTable, projectElements);
		setDirty();
		deployableElementsTable.refresh();
	}

	/**
	 * Opens a tree dialog for picking elements. Only a SAVE result keeps the selection through
	 * saveSelectedItems; any other close just marks the tab dirty. Unexpected errors are wrapped
	 * in a DatasqillException and shown.
	 */
	@FXML
	public void addProjectElement() {
	  try {
		  if (disableAddProperty.get()) {
				DialogDefault.infoDialog("Add operation is disabled when viewing former changes.");
				return;
			}

			// Switches to the elements tab so the picked elements are visible when the dialog
			// closes.
			projectElementsTab.getTabPane().getSelectionModel().select(projectElementsTab);
			
			elementsTreeHolder = new ProjectElementsTreeHolder(this);
			ProjectTreeView treeView = new ProjectTreeView(elementsTreeHolder);
			ProjectTreeCTL projectTreeCTL = treeView.getPresenter();
			// Keeps the tree dialog's dirty flag equal to this controller's.
			projectTreeCTL.isDirty().bind(isDirty());
			
			EventHandler<ActionEvent> onEdit = event -> {
				// Pressing Edit in the dialog acquires the project lock and redraws the tree so it
				// becomes selectable.
				transDbConnection.editProjectProperty(projectEntity.getId()).set(true);
				
				// Refresh the tree view
				elementsTreeHolder.refreshTree();
			};
	
			// Create a button to show/hide deleted elements
			ToggleButton toggleDeletedButton = createToggleShowDeletedElementsButton();
			
			EditSaveCancelToolbarDialog elementsDialog = new EditSaveCancelToolbarDialog(
					"Add Project Elements", 
					treeView, 
					editableProperty().not(), 
					editableProperty(), 
					onEdit,
					toggleDeletedButton
					);
			
			showTabScoped(
					elementsDialog, 
					// Runs once the dialog is hidden
					() -> {
						// Get the result after the dialog is hidden
						if (elementsDialog.getResult() == EditSaveCancelToolbarDialog.SAVE) {
							projectTreeCTL.saveSelectedItems();
						} else {
							setDirty();
						}
					});
		} catch (Exception e) {
			DatasqillError datasqillError = new DatasqillError(DatasqillErrorID.ERR_CTL_UNEXPECTED_EXCEPTION, "gui", "add project elements", getClass().getName(), e);
			DatasqillException datasqillException = new DatasqillException(datasqillError);
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Add project elements", datasqillException);
		}
	}
	
	private ToggleButton createToggleShowDeletedElementsButton() {
		Text element = new Text("\u2209");
		ToggleButton toggleDeletedButton = new ToggleButton();
		toggleDeletedButton.setGraphic(element);
		toggleDeletedButton.setStyle("-fx-font-size: 16px; -fx-padding: 10;");
		toggleDeletedButton.setTooltip(new BeautyToolTip("Show/hide deleted elements"));
		// Flips the holder's hiding flag and redraws the tree; the holder exists because this
		// button is created only inside addProjectElement.
		toggleDeletedButton.setOnAction(ev -> {
			boolean newValue = elementsTreeHolder.isHidingDeleted();
			elementsTreeHolder.setHidingDeleted(!newValue);
			elementsTreeHolder.refreshTree();
		});
		return toggleDeletedButton;
	}
	
	/**
	 * Keeps the chain intact by giving the element that followed the removed one the removed
	 * element's predecessor. Example: A(prev 0), B(prev A), C(prev B); removing B sets C's
	 * previous ID to A. When the last element is removed there is no follower to relink.
	 */
	public void removeElement(ProjectElementTableItem element) {
		if (element != null) {
			int indexOf = projectElements.indexOf(element);
			boolean removed = projectElements.remove(element);
			if (removed && indexOf <= (projectElements.size()-1)) {
				ProjectElementTableItem nextItem = projectElements.get(indexOf);
				nextItem.setPreviousElementId(element.getPreviousElementId());
			}
			
			// Remove element also from tree to ensure it will be offered again for add action
			if (elementsTreeHolder != null)
				elementsTreeHolder.unselectDeletedElement(element);
			
			setTableItems(deployableElementsTable, projectElements);
			deployableElementsTable.refresh();
			
			setDirty();
		}
	}
	
	public void loadProjectElements() {
		loadProjectElements(null);
	}
	
	/**
	 * Folder and connections rows get synthetic IDs, fixed names and icons; all other rows take
	 * their ID, name, description and icon from the stored element. A null or empty result leaves
	 * the table unchanged.
	 */
	public void loadProjectElements(LocalDateTime editTimeStamp) {
		try {
			List<ProjectElementTableItem> loadedElements = new ArrayList<>();
			List<ProjectElement> elements = projects().listProjectElements(projectEntity.getProjectId(), editTimeStamp);
			if (elements != null && !elements.isEmpty()) {
				List<ProjectElementTableItem> optionalElements = new ArrayList<>();
				for (ProjectElement element : elements) {
					ProjectElementTableItem tableItem = new ProjectElementTableItem();
					tableItem.setElementType(element.getElementType());
					tableItem.setPreviousElementId(element.getPreviousElementId());
					tableItem.setProjectId(element.getProjectId());
					tableItem.setEnabled(element.getEnabled());
					tableItem.setElementType(element.getElementType());

					if (isFolder(tableItem)) {
						tableItem.setElementId(OPTION_ID_FOLDER);
						tableItem.setElementName("Folder");
						tableItem.setIcon(IconService.getIconAsImageView(
								Icon.ARTIFACT_FOLDER_ID, transDbConnection, 16));
						optionalElements.add(tableItem);
					} else if (isConnection(tableItem)) {
						tableItem.setElementId(OPTION_ID_CONNECTIONS);
						tableItem.setElementName("Connections");
						tableItem.setIcon(IconService.getIconAsImageView(
								Icon.CONNECTIONS_ID, transDbConnection, 16));
						optionalElements.add(tableItem);
					} else {
						tableItem.setElementId(element.getElementId());
						String elementName = getElementName(element);
						tableItem.setElementName(elementName);
						tableItem.setElementDescription(element.getElementDescription());
						ImageView iconAsImageView = getIconAsImageView(tableItem, element.getIconId());
						if (tableItem.isDeleted() && iconAsImageView != null)
							iconAsImageView.setOpacity(0.5);
						tableItem.setIcon(iconAsImageView);
						tableItem.setDeleted(element.isDeleted());
						loadedElements.add(tableItem);
					}
					
				}
				// Ensure the folder and connections in top visible positions
				loadedElements.addAll(0, optionalElements);
				setTableItems(deployableElementsTable, loadedElements);
			}
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load project elements", projectEntity.getName(), e);
		}
	}
	
	/**
	 * The trailing placeholder row that setTableItems appends; it is never saved or deployed and
	 * is skipped by getProjectElements.
	 */
	private ProjectElementTableItem createDummyItem() {
		ProjectElementTableItem dummyItem = new ProjectElementTableItem();
		dummyItem.setElementType(ELEMENT_TYPE_DUMMY);
		dummyItem.setElementId(OPTION_ID_DUMMY);
		dummyItem.setElementName("");
		dummyItem.setEnabled(false);
		return dummyItem;
	}
	

	
	
	/**
	 * Artifacts use their own stored icon ID; sheets and batches use fixed icon IDs; any other or
	 * null type gives no icon. The icon is also stored on the item.
	 */
	private ImageView getIconAsImageView(ProjectElementTableItem element, Long iconId) {
		String elementType = element.getElementType();
		if (elementType == null)
			return null;
		ImageView icon = switch (elementType) {
			case "R" -> IconService.getIconAsImageView(iconId, transDbConnection, 16);
			case "S" -> IconService.getIconAsImageView(18L, transDbConnection, 16);
			case "B" -> IconService.getIconAsImageView(39L, transDbConnection, 16);
			default -> null;
			};
		element.setIcon(icon);
		return icon;
	}
	
	/**
	 * Falls back to the type code and ID joined by a space, e.g. type X with ID 5 gives "X 5". The
	 * same fallback is returned after a failure, which is also shown in a dialog.
	 */
	private String getElementName(ProjectElement element) {
		String elementType = element.getElementType();
		Long elementId = element.getElementId();
		String defaultName = elementType+" "+elementId;
		try {
			String elementName = switch (elementType) {
				case "R", "S" -> element.getElementName();
				case "B" -> getBatchName(elementId);
				default -> defaultName;
			};
			return elementName;
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Get element name", defaultName, e);
			return defaultName;
		}
	}
	
	

	private String getBatchName(Long elementId) {
		return "Batch "+elementId;
	}

	/**
	 * Shows only instances whose status is selected in the toolbar, newest end time first. A
	 * failure is only logged as a warning, so the toolbar keeps its previous list.
	 */
	public void loadLastDeploymentInfo() {
		try {
			// Get all deployment instances for this project
			allDeploymentInstances = FXCollections.observableArrayList(projects().listDeploymentInstancesByProjectId(projectEntity.getProjectId()));
			
			// Filter and sort deployment instances according to the selected statuses
			List<DeploymentInstance> filteredLastDeployments = allDeploymentInstances.stream()
					.filter(di -> projectContentToolbar.getSelectedDeploymentStatuses().contains(di.getStatus()))
					.sorted((d1, d2) -> {
						// Instances with no end time sort last. Example: end times 10:00, none and
						// 12:00 come out as 12:00, 10:00, none.
						if (d1.getEndTime() == null && d2.getEndTime() == null)
							return 0;
						else if (d1.getEndTime() == null)
							return 1;
						else if (d2.getEndTime() == null)
							return -1;
						else
							return d2.getEndTime().compareTo(d1.getEndTime()); // Most recent first
					})
					.toList();
			
			// Set the filtered deployment instances
			projectContentToolbar.setDeploymentInstances(filteredLastDeployments);
			
			// Check if deployments exist
			deploymentsExist.bind(Bindings.createBooleanBinding(
				() -> allDeploymentInstances != null && !allDeploymentInstances.isEmpty(),
				allDeploymentInstances
			));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not load last deployment info", e);
		}
	}
	
	public void onDeploy() {
		// Option and dummy rows are excluded, so only real elements are handed to the deployment.
		projectEntity.setProjectElements(projectElements.stream().filter(e -> !isOption(e)).map(ProjectElementTableItem::toProjectElement).toList());
		try {
			// Bind to the deployment manager's progress state
			deploymentInProgressProperty.bind(deploymentManager.deploymentInProgressProperty());
			
			String targetName = deploymentManager.onDeployProject(projectEntity);
			
			// If the deployment was started, reload the deployment info
			if (targetName != null) {
				loadLastDeploymentInfo();
			}
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Deploy project", projectEntity.getName(), e);
		}
	}
	
	public void onDeploymentInstanceSelected(DeploymentInstance newValue) {
		if (newValue != null) {
			
			// Navigate to the selected deployment instance
			DeploymentInstanceEntity entity = new DeploymentInstanceEntity(newValue, transDbConnection, projectEntity.getDomainInstance());
			entity.setProjectEntity(projectEntity);
			TreeNavigation.navigateToItem(entity);
		}
	}

	@Override
	public void saveDoc(String newDocumentation) {
		// Writes to the documentation, or to the deployment hint while its dialog is open.
		docDialogTarget.set(newDocumentation);
	}
	
	@FXML
	private void openDeploymentHintDocDialog() {
		// Runs when the dialog asks to edit: firing the toolbar's edit button puts the whole view
		// into edit mode.
		Callback<Void, Void> callback = param -> {
			// Press the toolbar edit button
			if (deploymentHintEditButton != null) {
				projectContentToolbar.getEditButton().fire();
			}
			return null;
		};
		
		EditSaveCancelToolbarDialog docDialog = ClobDialogBuilder.markdownEditSaveCancelToolbar(
			"Deployment Hint", 
			projectEntity.deploymentHintProperty(), 
			editableProperty().not(), 
			projectContentToolbar.getEditButton().disableProperty(),
			authProperty(), this,
			callback,
			projectEntity.getDomainInstance()
		);

		// While the hint dialog is open, saveDoc writes to the hint; closing the dialog points it
		// back at the documentation.
		docDialogTarget = projectEntity.deploymentHintProperty();
		showTabScoped(docDialog, () -> docDialogTarget = documentationProperty);
	}

	public void setOwnerTab(EditorTab<?> ownerTab) {
		this.ownerTab = ownerTab;
	}

	@Override
	public EditorTab<?> ownerEditorTab() {
		return ownerTab;
	}

	/**
	 * Shows a dialog tab-scoped: if an owner tab is set, the dialog is scoped
	 * to it and tracked by it. Runs onHidden, if given, once the dialog is hidden.
	 */
	private void showTabScoped(EditSaveCancelToolbarDialog dialog, Runnable onHidden) {
		// Without an owner tab, the dialog is shown with its default modality and is not tracked.
		if (ownerTab != null) {
			dialog.configureDialogModality(DialogModality.TAB_SCOPED, ownerTab);
			ownerTab.trackDialog(dialog);
		}
		if (onHidden != null) {
			dialog.setOnHidden(e -> onHidden.run());
		}
		dialog.show();
	}

	/**
	 * Expose editability (edit mode) for use by some dialogs.
	 */
	@Override
	public BooleanExpression getEditableProperty() { return editableProperty(); }

	/**
	 * Expose authorization property for use by some dialogs.
	 */
	@Override
	public BooleanExpression getAuthProperty() { return authProperty(); }

	/**
	 * Deployment uses its own right, separate from the edit rights bound in init.
	 */
	public BooleanExpression getDeployAuthorizedProperty() {
		return authorization.isAuthorizedProperty(transDbConnection, Right.DEPLOYMENT_PROJECT);
	}

	@Override
	public Button getEditButton() {
		return projectContentToolbar.getEditButton();
	}

	@Override
	public String getDocDialogTitle() {
		return "Project Documentation";
	}

	@Override
	public DomainInstance documentationDomainInstance() {
		return projectEntity != null ? projectEntity.getDomainInstance() : null;
	}

	@Override
	public StringProperty getDocumentationValueProperty() {
		return documentationProperty;
	}

	@Override
	public SearchQuery getCurrentSearchQuery() {
		return getCurrentSearchQueryProperty().get();
	}

	/**
	 * removeAll clears every copy of the class, even if it was added more than once. The hint is
	 * highlighted only for a non-null query, while the documentation pane is rebuilt and restyled
	 * in both cases.
	 */
	private void highlightSearchTerm(SearchQuery searchQuery) {
		if (searchQuery != null && projectNameField.getText() != null && searchQuery.isIn(projectNameField.getText())) {
			projectNameField.getStyleClass().add("search-query-found");
		} else {
			projectNameField.getStyleClass().removeAll("search-query-found");
		}
		if (searchQuery != null && deploymentHintWebviewCTL != null) {
			deploymentHintWebviewCTL.highlightSearchText(searchQuery);
		}
		highlightDocumentation(searchQuery);
	}

	public BooleanProperty getDeploymentInProgressProperty() {
		return deploymentInProgressProperty;
	}

	/**
	 * The dummy row is skipped. Selection runs later on the FX thread, and the scroll places the
	 * row about 13 rows below the top without going past the start: index 20 scrolls to 7, index 5
	 * scrolls to 0.
	 */
	public void selectItemById(Long elementId) {
		if (elementId == null)
			return;
		
		projectElements.stream()
			.filter(item -> !isDummy(item) && item.getElementId().equals(elementId))
			.findFirst()
			.ifPresent(elementTableItem -> {
				Platform.runLater(() -> {
					TableView.TableViewSelectionModel<ProjectElementTableItem> selectionModel = deployableElementsTable.getSelectionModel();
					selectionModel.select(elementTableItem);
					deployableElementsTable.scrollTo(Math.max(0, selectionModel.getSelectedIndex() - 13));
				});
			});
	}

	/**
	 * Focus and reselection are deferred to the FX thread, and nothing happens when no row is
	 * selected.
	 */
	public void requestFocus() {
		ProjectElementTableItem selectedItem = deployableElementsTable.getSelectionModel().getSelectedItem();
		if (selectedItem != null)
			Platform.runLater(() -> {
				deployableElementsTable.requestFocus();
				deployableElementsTable.getSelectionModel().select(selectedItem);
			});
	}
	
	/**
	 * The root is the element whose previous ID is 0; every other element is indexed by its
	 * previous ID, and the walk follows element IDs. Example: [Y(id 4, prev 9), R(id 7, prev 0),
	 * X(id 9, prev 7)] gives [R, X, Y]. An empty list, or one with no root, throws. Two roots, or
	 * two elements sharing a previous ID, let a later one overwrite an earlier one, so the walk
	 * comes up short and the size check throws.
	 */
	public List<ProjectElementTableItem> sortByPreviousId(List<ProjectElementTableItem> elements) {
        Map<Long, ProjectElementTableItem> byPrev = new HashMap<>();
        ProjectElementTableItem root = null;

        for (ProjectElementTableItem e : elements) {
            if (e.getPreviousElementId() == 0)
                root = e;
            else
                byPrev.put(e.getPreviousElementId(), e);
        }

        if (root == null) {
            throw new IllegalStateException("No root element (previousId == null)");
        }

        List<ProjectElementTableItem> result = new ArrayList<>();
        ProjectElementTableItem current = root;
        while (current != null) {
            result.add(current);
            current = byPrev.get(current.getElementId());
        }

        if (result.size() != elements.size()) {
            throw new IllegalStateException("Broken chain or cycle detected");
        }

        return result;
    }

	/**
	 * Any dummy rows passed in are dropped before sorting, so exactly one dummy ends up at the
	 * table's end. An empty or null list gives empty rows and no dummy. Exceptions from
	 * sortByPreviousId propagate to the caller.
	 */
	public void setTableItems(TableView<ProjectElementTableItem> tv, List<ProjectElementTableItem> items) {
        if (items != null && !items.isEmpty()) {
        	// Sort items and add dummy item for inserting element to the end of the list
        	projectElements = FXCollections.observableArrayList(sortByPreviousId(items.stream().filter(e -> !isDummy(e)).toList()));
        	tv.setItems(FXCollections.observableArrayList(new ArrayList<>(projectElements)));
        	tv.getItems().add(createDummyItem());
        } else {
        	projectElements = FXCollections.observableArrayList();
        	tv.setItems(FXCollections.observableArrayList());
        }
        tv.refresh();
    }
	
	/**
	 * On failure the error is shown and an empty list is returned, so callers always get a list.
	 */
	public List<EditInfo> getEditInfoList() {
		try {
			return editInfoLoader.loadEditInfoList(transDbConnection, projectEntity.getProjectId(), ObjectType.PROJECT);
		} catch (DatasqillException e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load edit info", e);
			return new ArrayList<>();
		}
	}

	public BooleanProperty getDisableAddProperty() {
		return disableAddProperty;
	}

	public BooleanProperty deploymentsExistProperty() {
		return deploymentsExist;
	}

	/**
	 * Stores the query first, because both highlight steps read it from the property.
	 */
	public void setSearchText(SearchQuery searchQuery) {
		getCurrentSearchQueryProperty().set(searchQuery);
		initHighlightSearchText(deployableElementsTable);
		// Highlight matches in project name, deployment hint and documentation
		highlightSearchTerm(searchQuery);
		// Refresh table to show highlighting
		deployableElementsTable.refresh();
	}

	/**
	 * Every data access goes through the project's domain instance, so the entity must have one
	 * before any load or save.
	 */
	private ProjectDataSource projects() throws Exception
	{
		return projectEntity.getDomainInstance().projects();
	}
}
