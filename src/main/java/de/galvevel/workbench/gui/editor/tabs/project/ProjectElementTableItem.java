/*
 * Holds one project element as a table row. Each value except the icon and the deleted flag lives
 * in a JavaFX property, and the accessors box and unbox it. toProjectElement copies the values
 * into a ProjectElement, and rows compare equal on project id and element id alone.
 */
package de.galvevel.workbench.gui.editor.tabs.project;

import de.galvevel.datasqill.repository.dsproject.ProjectElement;

import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.ImageView;

/**
 * Model for a record of a TableView to represent an element of a project.
 */
public class ProjectElementTableItem {

	/**
	 * Unset long properties read as 0, so getProjectId, getElementId and getPreviousElementId
	 * return 0 rather than null until a setter runs.
	 */
	private final LongProperty projectId = new SimpleLongProperty();
	private final StringProperty elementType = new SimpleStringProperty();
	private final LongProperty elementId = new SimpleLongProperty();
	private final BooleanProperty enabled = new SimpleBooleanProperty();
	private final StringProperty elementName = new SimpleStringProperty();
	private final StringProperty elementDescription = new SimpleStringProperty();
	private final LongProperty previousElementId = new SimpleLongProperty();
	/**
	 * The icon and the deleted flag are plain fields, so changing them fires no property events;
	 * of all the values, only enabled is also handed out as a property for binding.
	 */
	private ImageView icon;
	private boolean deleted;

	public Long getProjectId() {
		return projectId.get();
	}

	/**
	 * Passing null throws a NullPointerException, because the Long is unboxed for the primitive
	 * property; the same holds for the other Long and Boolean setters.
	 */
	public void setProjectId(Long projectId) {
		this.projectId.set(projectId);
	}

	public String getElementType() {
		return elementType.get();
	}

	public void setElementType(String elementType) {
		this.elementType.set(elementType);
	}

	public Long getElementId() {
		return elementId.get();
	}

	public void setElementId(Long elementId) {
		this.elementId.set(elementId);
	}

	public Boolean getEnabled() {
		return enabled.get();
	}

	public void setEnabled(Boolean enabled) {
		this.enabled.set(enabled);
	}

	public BooleanProperty enabledProperty() {
		return enabled;
	}

	public String getElementName() {
		return elementName.get();
	}

	public void setElementName(String elementName) {
		this.elementName.set(elementName);
	}

	public void setElementDescription(String elementDescription) {
		this.elementDescription.set(elementDescription);
	}

	public String getElementDescription() {
		return elementDescription.get();
	}

	public ImageView getIcon() {
		return icon;
	}

	public void setIcon(ImageView icon) {
		this.icon = icon;
	}

	public Long getPreviousElementId() {
		return previousElementId.get();
	}

	public void setPreviousElementId(Long previousElementId) {
		this.previousElementId.set(previousElementId);
	}

	public boolean isEnabled() {
		return enabled.get();
	}

	/**
	 * The icon is not carried over into the ProjectElement.
	 */
	public ProjectElement toProjectElement() {
		ProjectElement projectElement = new ProjectElement();
		projectElement.setElementName(getElementName());
		projectElement.setElementDescription(getElementDescription());
		projectElement.setProjectId(getProjectId());
		projectElement.setElementType(getElementType());
		projectElement.setElementId(getElementId());
		projectElement.setPreviousElementId(getPreviousElementId());
		projectElement.setEnabled(getEnabled());
		projectElement.setDeleted(isDeleted());
		return projectElement;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Name, type, enabled and deleted state are ignored, so a renamed or deleted-marked row still
	 * matches its element in lists and sets; hashCode uses the same two ids to stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof ProjectElementTableItem that) {
            return Objects.equals(getProjectId(), that.getProjectId()) && Objects.equals(getElementId(), that.getElementId());
		}

		return false;
	}

	@Override
	public int hashCode() {
        return Objects.hash(getProjectId(), getElementId());
	}
}
