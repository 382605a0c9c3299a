package de.galvevel.workbench.gui.editor.tabs.project;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.editor.tabs.project.tree.ProjectTreeItem;
import de.galvevel.workbench.gui.editor.tabs.project.tree.TreeHolder;

import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.control.TreeView;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller class for the project tree view.
 */
@Component
@Scope("prototype")
public class ProjectTreeCTL extends BaseCTL {
	private static final Logger LOGGER = Logger.getLogger(ProjectTreeCTL.class.getName());
	@FXML
	private TreeView<ProjectTreeItem> treeView;
	private TreeHolder treeHolder;
	/**
	 * Initializes the controller with the given TreeHolder.
	 * This method is called after the view has been loaded and the controller has been bound to the view.
	 * It sets up the tree view with the provided TreeHolder and builds the tree structure.
	 *
	 * @param treeHolder The TreeHolder containing the data for the project tree.
	 */
	public void init(TreeHolder treeHolder) {
		// A null holder leaves the tree empty and editable unbound. Otherwise editable follows the
		// holder's base controller.
		this.treeHolder = treeHolder;
		if (treeHolder != null) {
			editableProperty().bind(treeHolder.getBaseCTL().editableProperty());
			treeHolder.buildTree(treeView);
		}
	}

	/**
	 * Does nothing when no holder was given.
	 */
	public void saveSelectedItems(){
		if (treeHolder != null) {
			treeHolder.saveSelectedItems();
		}
	}

	/**
	 * Returns the TreeView of this controller.
	 * @return The TreeView associated with this controller.
	 */
	public TreeView<ProjectTreeItem> getTreeView() {
		return treeView;
	}

}
