package de.galvevel.workbench.gui.editor.tabs.project;

import de.galvevel.workbench.gui.editor.tabs.project.tree.TreeHolder;
import de.galvevel.workbench.gui.frame.FXMLView;

public class ProjectTreeView extends FXMLView<ProjectTreeCTL> {

	/**
	 * The tree is built during construction. A null holder gives an empty tree view.
	 */
	public ProjectTreeView(TreeHolder treeHolder) {
		// Load the view from the FXML file (this instantiates the controller)
		super("projectTree.fxml");
		// Access the controller (presenter) instance to initialize it with the data
		ProjectTreeCTL projectTreeCTL = getPresenter();
		projectTreeCTL.init(treeHolder);
	}
}
