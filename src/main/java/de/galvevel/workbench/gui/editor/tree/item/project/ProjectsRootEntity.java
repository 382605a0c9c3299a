package de.galvevel.workbench.gui.editor.tree.item.project;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;

import java.util.function.Consumer;

/**
 * Entity that represents the root container for all projects.
 *
 */
public class ProjectsRootEntity extends TreeElementEntity {

	/**
	 * Null until the ProjectsRootItem constructor registers itself. A visit before that passes
	 * null to the visitor.
	 */
	private ProjectsRootItem projectsRootItem;

	/**
	 * Creates a projects root entity for the given db-connection.
	 *
	 * @param transDbConnection the TransDB connection used for navigation
	 */
	public ProjectsRootEntity( TransDbConnection transDbConnection) {
		// ProjectsRootItem reads this connection back and casts it to TransDbConnection.
		setDbConnection( transDbConnection);
	}

	/**
	 * Sets the corresponding tree root item.
	 *
	 * @param projectsRootItem the tree item
	 */
	public void setProjectsRootItem( ProjectsRootItem projectsRootItem) {
		this.projectsRootItem = projectsRootItem;
	}

	@Override
	public void visit( Consumer<EditorTreeItem> visitor) {
		visitor.accept( projectsRootItem);
	}
}
