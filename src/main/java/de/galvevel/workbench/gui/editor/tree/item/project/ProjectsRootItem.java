/*
 * Lists the projects of one domain instance below a single tree node. load fetches them through
 * the domain's ProjectDataSource and rebuilds the children on the FX thread, one ProjectTreeItem
 * per project sharing this node's connection, or one placeholder when there are none or the fetch
 * fails. It then starts deployment monitoring in the background. The context menu offers Refresh
 * and New Project; New Project opens a name dialog, and onSave stores the project and reloads the
 * list. The connection comes from the root entity and is dropped again in clearReferences.
 */
package de.galvevel.workbench.gui.editor.tree.item.project;

import de.datasqill.entity.DsEntityType;
import de.galvevel.datasqill.repository.dsproject.DsProject;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.datasource.ProjectDataSource;
import de.galvevel.workbench.gui.controls.dialog.NotificationWindow;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.artifact.DeploymentManager;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.gui.editor.tree.item.EditorDragDropTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Root container for all projects in a TransDB.
 */
public class ProjectsRootItem extends EditorDragDropTreeItem {

	private final static Logger LOGGER = Logger.getLogger( ProjectsRootItem.class.getName());
	private final Authorization authorization;
	private TransDbConnection projectDbConnection;
	private final NotificationWindow notificationWindow;

	/**
	 * Creates a project root item for the given projects root entity.
	 *
	 * @param projectsRootEntity the projects root entity
	 * @param parentItem the parent tree item
	 */
	public ProjectsRootItem( ProjectsRootEntity projectsRootEntity, EditorTreeItem parentItem) {
		super( projectsRootEntity, parentItem, IconService.getIconAsImageView( IconSize.PIX16, Icon.PROJECTS), Icon.PROJECTS, true, new ArrayList<>());
		// This back-link lets ProjectsRootEntity.visit hand this item to a visitor.
		projectsRootEntity.setProjectsRootItem( this);
		this.authorization = BeanProvider.getBean( Authorization.class);
		// The cast requires the root entity's connection to be a TransDbConnection; it is shared
		// with every project entity created in load.
		this.projectDbConnection = ( TransDbConnection)projectsRootEntity.getDbConnection();
		this.notificationWindow = BeanProvider.getBean( NotificationWindow.class);

		ContextMenu contextMenu = createContextMenu();
		setContextMenu( contextMenu);
		addCopyPathMenuItem( contextMenu);
		addSearchMenuItem( contextMenu, DsEntityType.PROJECT_FOLDER, null);
	}

	private ContextMenu createContextMenu() {
		ContextMenu contextMenu = new ContextMenu();

		MenuItem addProject = new MenuItem( "New Project", IconService.getIconAsImageView( IconSize.PIX16, Icon.PROJECT));
		MenuItem refreshProjects = new MenuItem( "Refresh", IconService.getIconAsImageView( IconSize.PIX16, Icon.NET_RECONNECT));

		addProject.setOnAction( event -> addProject());
		refreshProjects.setOnAction( event -> refreshProjects());

		contextMenu.getItems().addAll( refreshProjects, addProject);

		// New Project is enabled or disabled by the EDITOR_PROJECT_CREATE right on this
		// connection.
		authorization.setDisable( addProject, projectDbConnection, Right.EDITOR_PROJECT_CREATE);
		
		return contextMenu;
	}

	private void addProject() {
		// Starts loading the children first if they have not been loaded yet, before any dialog
		// appears.
		if( !isLoadedProperty().get()) {
			startLoading();
		}
		// While the TransDB has unsaved edits, only the unsaved-changes dialog is shown and no
		// project can be created.
		if( projectDbConnection.isTransDBInEditMode()) {
			TreeDialogs.openUnsavedChangesDialog( "add Project");

		} else {
			// Create and configure the dialog
			Dialog<DsProject> dialog = new Dialog<>();
			dialog.setTitle( "Create New Project");
			dialog.setHeaderText( "Enter project details");
			dialog.setGraphic( IconService.getIconAsImageView( IconSize.PIX32, Icon.PROJECT));

			// Set the button types
			dialog.getDialogPane().getButtonTypes().addAll( ButtonType.OK, ButtonType.CANCEL);

			// Create the form grid
			GridPane grid = new GridPane();
			grid.setHgap( 10);
			grid.setVgap( 10);
			grid.setPadding( new Insets( 20, 150, 10, 10));

			// Add project name field
			TextField projectNameField = new TextField();
			projectNameField.setPromptText( "Project name");
			grid.add( new Label( "Project Name:"), 0, 0);
			grid.add( projectNameField, 1, 0);
			dialog.getDialogPane().setContent( grid);

			// Enable/disable OK button based on input
			javafx.scene.Node okButton = dialog.getDialogPane().lookupButton( ButtonType.OK);
			// OK starts disabled because the field is empty; the listener enables it only for
			// non-blank text, so "  " keeps it disabled and " a " enables it.
			okButton.setDisable( true);

			projectNameField.textProperty().addListener( ( observable, oldValue, newValue) -> {
				okButton.setDisable( newValue.trim().isEmpty());
			});

			// Convert the result
			dialog.setResultConverter( dialogButton -> {
				if( dialogButton == ButtonType.OK) {
					DsProject project = new DsProject();
					// The name is stored as typed, without trimming; no other project field is set
					// here.
					project.setProjectName( projectNameField.getText());
					return project;
				}
				// Cancel or closing the dialog yields null, so the Optional is empty and onSave is
				// skipped.
				return null;
			});

			// Show the dialog and process the result
			Optional<DsProject> result = dialog.showAndWait();
			result.ifPresent( this::onSave);
		}
	}
	
	private void onSave( DsProject project) {
		try {
			// A null result from saving ends quietly, with no refresh and no notification.
			DsProject savedProject = projects().saveProject( project);
			if( savedProject != null) {
				refreshProjects();
				notificationWindow.show( "Project create successfully");
			}
		} catch( Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog( LOGGER, "Create project", project.getProjectName(), e);
		}
	}

	private ProjectDataSource projects() throws Exception {
		return getDomainInstance().projects();
	}

	/** Refreshes tree and connects to backend to fetch all projects */
	public void refreshProjects() {
		// Used by the Refresh menu entry and after a successful save.
		startLoading( true);
	}

	@Override
	public void load() throws Exception {
		try {
			// The fetch runs on the calling thread; only the tree changes are passed to the FX
			// thread, and this call waits for them.
			List<DsProject> projects = projects().listProjects();
			runOnFxThreadAndWait( () -> {
				// Clearing first makes a reload replace the children instead of appending; a null
				// or empty list gives a single placeholder.
				getChildren().clear();
				if( projects != null && !projects.isEmpty()) {
					// Create project tree items for each project
					for( DsProject project : projects) {
						ProjectEntity projectEntity = new ProjectEntity( project, getDomainInstance());
						// Each project entity gets this node's connection, which
						// ProjectEntity.visit later casts to a TransDbConnection.
						projectEntity.setDbConnection( projectDbConnection);
						ProjectTreeItem projectTreeItem = new ProjectTreeItem( projectEntity, this);
						getChildren().add( projectTreeItem);
					}

				} else {
					ProjectPlaceholderItem placeholderItem = new ProjectPlaceholderItem( this);
					getChildren().add( placeholderItem);
				}
			});
			// Start deployment monitoring — fully isolated, will never affect project loading
			CompletableFuture.runAsync( this::startDeploymentMonitoringQuietly);

		} catch( Exception ex) {
			// The connection may already be null after clearReferences, so no name is passed in
			// that case.
			String target = projectDbConnection != null ? projectDbConnection.getName() : null;
			LogUtilities.logSevereExceptionAndShowDialog( LOGGER, "Load projects", target, ex);
			// Add placeholder even on error
			runOnFxThreadAndWait( () -> {
				getChildren().clear();
				ProjectPlaceholderItem placeholderItem = new ProjectPlaceholderItem( this);
				getChildren().add( placeholderItem);
			});
		}
	}

	/** Starts deployment monitoring in a fully isolated try-catch — never affects project loading */
	private void startDeploymentMonitoringQuietly() {
		try {
			// This runs on the common pool, so load returns without waiting; any failure here is
			// only logged as a warning.
			DeploymentManager deploymentManager = BeanProvider.getBean( DeploymentManager.class);
			deploymentManager.checkRunningDeployments( getDomainInstance(), projectDbConnection);
			// Running deployments are checked before subscribing to further status updates for the
			// same connection.
			deploymentManager.subscribeToDeploymentStatus( projectDbConnection);
		} catch( Exception e) {
			LOGGER.warning( "Deployment monitoring unavailable for "
					+ ( projectDbConnection != null ? projectDbConnection.getName() : "?") + ": " + e.getMessage());
		}
	}

	@Override
	public void clearReferences() {
		super.clearReferences();
		// After this the item has no connection, and the methods above that read it will not find
		// one.
		this.projectDbConnection = null;
	}

}
