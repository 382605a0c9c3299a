/*
 * Shows one project in an editor tab. The constructor hands the project's icon, edit-project
 * property, connection color and name to the base tab, then calls load, which builds the content
 * view once and links its controller back to the tab. The title follows the project name with a
 * leading asterisk while dirty, and closing runs the controller's cleanup.
 */
package de.galvevel.workbench.gui.editor.tabs.project;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectEntity;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ProjectTab extends EditorTab<ProjectEntity> {
	private static final Logger LOGGER = Logger.getLogger(ProjectTab.class.getName());
	private ProjectContentCTL projectContentCTL;
	private ProjectContentView projectContentView;
	private final SearchQuery searchQuery;

	public ProjectTab(ProjectEntity projectEntity, SearchQuery searchQuery) {
		// The connection must be a TransDbConnection, or the cast throws a ClassCastException
		// before the tab exists.
		super(projectEntity,
				IconService.getIconAsImageView(IconSize.PIX16, Icon.PROJECT),
				((TransDbConnection)projectEntity.getDbConnection()).editProjectProperty(projectEntity.getProjectId()),
				projectEntity.getDbConnection().colorProperty(),
				projectEntity.getDbConnection().nameProperty());
		// searchQuery is assigned before load, because load passes it to the new
		// ProjectContentView.
		this.searchQuery = searchQuery;
		load();

	}

	@Override
	protected void onClosed(){
		super.onClosed();
		if (projectContentCTL != null) {
			projectContentCTL.cleanUp();
		}
	}

	@Override
	public DocDialog getDocDialog() {
		return projectContentCTL;
	}

	@Override
	protected void setTitleBinding() {
		ProjectEntity project = getModelData();
		StringProperty title = project.nameProperty();


		// Example: for a project named Sales the title reads Sales while clean and *Sales while
		// dirty, and it follows later renames.
		textProperty().bind(Bindings.when(isDirty.not()).then(title).otherwise(new SimpleStringProperty("*").concat(title)));
	}

	@Override
	protected void setClosableBinding() {
		 // The tab can be closed only while it is not editable and no owned dialog is open.
		 closableProperty().bind(editableBinding.not().and(hasOwnedDialogProperty().not()));
	}

	@Override
	public void load() {
		ProjectEntity projectEntity;
		try {
			projectEntity = getModelData();
			if (projectEntity != null) {
				projectEntity.setDbConnection(getTransDbOfTab());
				// The view and its controller are created only on the first load; later loads
				// reuse them and just request focus, then bind the title and content again.
				if (projectContentView == null) {
					projectContentView = new ProjectContentView(projectEntity, searchQuery);
				} else {
					// When the view is already set, we just need to set the focus to it.
                    projectContentView.getPresenter().requestFocus();
                }
				setTitleBinding();
				setProjectContentCTL(projectContentView.getPresenter());
				setContent(projectContentView.getView());
				// Activate vertical grow to get all available space to show the content
				VBox.setVgrow(getContent(), Priority.ALWAYS);
			}
		} catch (Exception e) {
			// Any failure is logged and shown in a dialog instead of thrown, so the constructor
			// still completes.
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load project", e);
		}

	}

	private void setProjectContentCTL(ProjectContentCTL projectContentCTL) {
		this.projectContentCTL = projectContentCTL;
		if (projectContentCTL != null) {
			projectContentCTL.setOwnerTab(this);
		}
	}

	public ProjectContentCTL getProjectContentCTL() {
		return projectContentCTL;
	}

	@Override
	public TransDbConnection getTransDbOfTab() {
		return getTransDbOfTabViaModelData();
	}
}
