package de.galvevel.workbench.gui.editor.tabs.project;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectEntity;
import de.galvevel.workbench.gui.frame.FXMLView;

public class ProjectContentView extends FXMLView<ProjectContentCTL> {

	/**
	 * The controller is initialized right in the constructor, so the view is ready as soon as it
	 * exists.
	 */
	public ProjectContentView(ProjectEntity projectEntity, SearchQuery searchQuery) {
		// Load the view from the FXML file (this instantiates the controller)
		super("projectContent.fxml");
		// Access the controller (presenter) instance to initialize it with the data
		ProjectContentCTL projectContentCTL = getPresenter();
		projectContentCTL.init(projectEntity, searchQuery);
	}

}
