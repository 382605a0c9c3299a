/*
 * Represents one project as a tree element entity mapped to VV_DATASQILL_PROJECT by PROJECT_ID,
 * keeping id, description and deployment hint in JavaFX properties that the UI can bind to. It is
 * built either empty for a domain instance or filled from a DsProject, and toProject copies id,
 * name, description and hint back into a new DsProject. The id lives both in the projectId
 * property and in the mapped primary key; setProjectId writes both, and setId routes through it.
 * visit walks the editor tree to the domain of this entity's connection, forces lazy children to
 * load and passes the matching project tree item to the visitor.
 */
package de.galvevel.workbench.gui.editor.tree.item.project;

import de.galvevel.datasqill.repository.dsproject.DsProject;
import de.galvevel.datasqill.repository.dsproject.ProjectElement;
import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.RootItems;
import de.galvevel.workbench.gui.editor.tree.item.domain.DomainTreeItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.log.LogUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

/**
 * Entity representing a DsProject in TransDB.
 */
public class ProjectEntity extends TreeElementEntity {

	private final static Logger LOGGER = Logger.getLogger(ProjectEntity.class.getName());
	/**
	 * Minus one marks an unset id; getProjectId and getId return it until the constructor or setId
	 * supplies a value.
	 */
	private final LongProperty projectId = new SimpleLongProperty( -1L);
	private final StringProperty projectDescription = new SimpleStringProperty();
	private final StringProperty deploymentHint = new SimpleStringProperty();

	/**
	 * The list instance is never replaced, so a reference obtained from getProjectElements follows
	 * later calls to setProjectElements.
	 */
	private final List<ProjectElement> projectElements = new ArrayList<>();
	private final DomainInstance domainInstance;

	public ProjectEntity( DomainInstance domainInstance) {
		// A null domain instance fails at once with a NullPointerException whose message is
		// "domainInstance".
		this.domainInstance = Objects.requireNonNull( domainInstance, "domainInstance");
	}

	/**
	 * Creates an entity from the given project.
	 *
	 * @param project the project model to convert
	 * @param domainInstance the domain instance this project belongs to
	 */

	public ProjectEntity( DsProject project, DomainInstance domainInstance) {
		this( domainInstance);
		// With a null project the entity keeps its defaults: id -1, no name, description, hint or
		// icon.
		if( project != null) {
			// Goes through setProjectId so that the mapped primary key gets the same id as the
			// property.
			setProjectId( project.getId());
			setName( project.getProjectName());
			setProjectDescription( project.getProjectDescription());
			setDeploymentHint( project.getDeploymentHint());
			setIconId( Icon.PROJECT_ID);
			setDeleted( project.isDeleted());
		}
	}

	/**
	 * Returns the mapped entity definition for a DsProject.
	 *
	 * @return the mapped entity definition for this project
	 */

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable() {
		// The key is marked NOT_GENERATED, and setProjectId is what fills the id on this key.
		return MappedEntity
				.mapTable( "VV_DATASQILL_PROJECT", new MappedLongPrimaryKey( "PROJECT_ID", MappedPrimaryKey.Generator.NOT_GENERATED));
	}

	public DomainInstance getDomainInstance() {
		return domainInstance;
	}

	/**
	 * Returns the project id, or {@code -1} if not set yet.
	 */

	public long getProjectId() {
		return projectId.get();
	}

	/**
	 * A null Long throws NullPointerException when it is unboxed for the property, before the
	 * primary key is touched.
	 */
	public void setProjectId( Long projectId) {
		this.projectId.set( projectId);
		getMappedPK().setId( projectId);
	}

	public LongProperty projectIdProperty() {
		return projectId;
	}

	public String getProjectDescription() {
		return projectDescription.get();
	}

	public void setProjectDescription( String projectDescription) {
		this.projectDescription.set( projectDescription);
	}

	public String getDeploymentHint() {
		return deploymentHint.get();
	}

	public void setDeploymentHint( String hint) {
		this.deploymentHint.set( hint);
	}

	public StringProperty deploymentHintProperty() {
		return deploymentHint;
	}

	/**
	 * Converts this entity to a DsProject.
	 *
	 * @return a new DsProject containing the data from this entity.
	 */
	public DsProject toProject() {
		DsProject project = new DsProject();
		// Only these four values are copied; the deleted flag, icon and project elements are not
		// carried over.
		project.setProjectId( getProjectId());
		project.setProjectName( getName());
		project.setProjectDescription( getProjectDescription());
		project.setDeploymentHint( getDeploymentHint());
		return project;
	}

	/**
	 * Returns the list of project elements.
	 *
	 * @return the list of project elements
	 */
	public List<ProjectElement> getProjectElements() {
		return projectElements;
	}

	/**
	 * Sets the list of project elements.
	 *
	 * @param children the list of project elements
	 */
	public void setProjectElements( List<ProjectElement> children) {
		// Replaces the contents in place, so the field keeps pointing to the same list.
		this.projectElements.clear();
		this.projectElements.addAll( children);
	}

	@Override
	public Long getId() {
		// Boxes the property value, so an unset id comes back as -1 rather than null.
		return projectId.get();
	}

	@Override
	public void setId( Long id) {
		setProjectId( id);
	}

	@Override
	public void visit( Consumer<EditorTreeItem> visitor) {
		try {
			// The connection must be a TransDbConnection; any other type throws
			// ClassCastException, which the catch below reports.
			TransDbConnection transDbConnection = ( TransDbConnection)getDbConnection();
			Long domainId = transDbConnection.getDomainId();

			TreeItem<TreeElementEntity> root = RootItems.getRoot();
			ObservableList<TreeItem<TreeElementEntity>> childrenToSearch = root.getChildren();

			// Handles two tree shapes: the root is this entity's domain item itself, or the root
			// holds domain items as its children.
			if( ( root instanceof DomainTreeItem) && Objects.equals( ( ( DomainTreeItem)root).getDomainId(), domainId)) {
				DomainTreeItem dti = ( DomainTreeItem)root;
				dti.eagerlyLoadChildren();
				childrenToSearch = dti.getChildren();
			} else {
				// Find the right domain item
				for( TreeItem<TreeElementEntity> domainItem : root.getChildren()) {
					// The loop does not stop at a match, so with several matching domains the last
					// one is searched; with none, the root's own children are searched.
					if( domainItem instanceof DomainTreeItem && domainItem.getValue().getId().equals( domainId)) {
						DomainTreeItem dti = ( DomainTreeItem)domainItem;
						dti.eagerlyLoadChildren();
						childrenToSearch = dti.getChildren();
					}
				}
			}

			// Look for this project below the projects root items
			for( TreeItem<TreeElementEntity> child : childrenToSearch) {
				if( child instanceof ProjectsRootItem) {
					( ( ProjectsRootItem)child).eagerlyLoadChildren();

					// Project items sit directly below a ProjectsRootItem, which has just been
					// forced to load its children.
					for( TreeItem<TreeElementEntity> greatGrandChild : child.getChildren()) {
						if( greatGrandChild.getValue().equals( this)) {
							// The return stops after the first match, so the visitor runs at most
							// once; if nothing matches it is simply not called.
							visitor.accept( ( EditorTreeItem)greatGrandChild);
							return;
						}
					}
				}
			}

		} catch( Exception e) {
			// Any failure during navigation, including loading the children, is logged and shown
			// in a dialog titled with the project name.
			LogUtilities.logSevereExceptionAndShowDialog( LOGGER, "Navigate to project", getName(), e);
		}
	}
}
