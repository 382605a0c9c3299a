package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;

/**
 * Java object representation of a row in table VV_SQTS_DATABASE
 */
public class ExtDatabase extends TreeElementEntity {

	private MappedStringProperty name;
	private MappedLongProperty typeId;
	private MappedLongProperty priority;
	private MappedStringProperty isFixedSchemaChar;
	private MappedStringProperty isAutoRefresh;
	/**
	 * Not mapped to a column. It is created lazily by autoRefreshBooleanProperty.
	 */
	private BooleanProperty isAutoRefreshBoolean;
	private MappedStringProperty sorting;

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable() {

		// No generator is passed for DATABASE_ID, unlike Run's key.
		// ConnectionsModel.getNextDatabaseId supplies the next free value. Rows load ordered by
		// SORTING.
		return MappedEntity.mapTable("VV_SQTS_DATABASE", new MappedLongPrimaryKey("DATABASE_ID")).orderBy("SORTING")
				.mapColumn(name = new MappedStringProperty("DATABASE_NAME"))
				.mapColumn(typeId = new MappedLongProperty("DATABASE_TYPE_ID"))
				.mapColumn(priority = new MappedLongProperty("PRIORITY"))
				.mapColumn(isFixedSchemaChar = new MappedStringProperty("FIXED_SCHEMA"))
				.mapColumn(isAutoRefresh = new MappedStringProperty("AUTO_REFRESH_METADATA"))
				.mapColumn(sorting = new MappedStringProperty("SORTING"));
	}

	public ExtDatabase() {}
	
	@Override
	public String toString() {
		// Shows the raw DATABASE_NAME value, the same as getName.
		return name.getValue();
	}

	/**
	 * @return the name
	 */
	@Override
	public String getName() {
		return name.getValue();
	}

	@Override
	public void setName(String name) {
		this.name.setValue(name);
	}

	/**
	 * @return name property of this data set
	 */
	@Override
	public StringProperty nameProperty() {
		return name.valueProperty();
	}
	
	public String getNameColumnName() {
		return name.getColumnName();
	}

	/**
	 * @return the typeId
	 */
	public long getTypeId() {
		return typeId.getValue();
	}

	/**
	 * @param typeId the typeId to set
	 */
	public void setTypeId(long typeId) {
		this.typeId.setValue(typeId);
	}

	/**
	 * @return type id property of this data set
	 */
	public LongProperty typeIdProperty() {
		return typeId.valueProperty();
	}
	
	public String getTypeIdColumnName() {
		return typeId.getColumnName();
	}

	/**
	 * @return the priority, or -1 if none is set
	 */
	public long getPriority() {
		// -1 stands for a missing priority, so a stored -1 cannot be told apart from no priority.
		return priority.isValueNull() ? -1 : priority.getValue();
	}

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(long priority) {
		// Takes a primitive, so a priority cannot be reset to null through this setter.
		this.priority.setValue(priority);
	}

	/**
	 * @return priority property of this data set
	 */
	public LongProperty priorityProperty() {
		return priority.valueProperty();
	}

	public String getPriorityColumnName() {
		return priority.getColumnName();
	}

	/**
	 * @return the isFixedSchemaChar
	 */
	public String getIsFixedSchemaChar() {
		return isFixedSchemaChar.getValue();
	}

	/**
	 * @param isFixedSchemaChar the isFixedSchemaChar to set
	 */
	public void setIsFixedSchemaChar(String isFixedSchemaChar) {
		this.isFixedSchemaChar.setValue(isFixedSchemaChar);
	}

	public StringProperty isfixedSchemaCharProperty() {
		return isFixedSchemaChar.valueProperty();
	}
	
	public String getIsfixedSchemaCharColumnName() {
		return isFixedSchemaChar.getColumnName();
	}

	/**
	 * @return the isAutoRefresh
	 */
	public String getIsAutoRefresh() {
		return isAutoRefresh.getValue();
	}

	/**
	 * @param isAutoRefresh the isAutoRefresh to set
	 */
	public void setIsAutoRefresh(String isAutoRefresh) {
		this.isAutoRefresh.setValue(isAutoRefresh);
	}

	public StringProperty isAutoRefreshProperty() {
		return isAutoRefresh.valueProperty();
	}

	public BooleanProperty autoRefreshBooleanProperty() {
		// Created once and cached, so every caller binds to the same wrapper. The wrapper maps "Y"
		// and "N" in AUTO_REFRESH_METADATA to a boolean.
		if (isAutoRefreshBoolean == null) {
			isAutoRefreshBoolean = initializeBooleanStringWrapperPropertyFor(isAutoRefreshProperty(), "Y", "N");
		}
		return isAutoRefreshBoolean;
	}

	public String getIsAutoRefreshColumnName() {
		return isAutoRefresh.getColumnName();
	}

	/**
	 * @return the sorting
	 */
	@Override
	public String getSorting() {
		return sorting.getValue();
	}

	/**
	 * @param sorting the sorting to set
	 */
	@Override
	public void setSorting(String sorting) {
		this.sorting.setValue(sorting);
	}

	/**
	 * @return sorting property of this data set
	 */
	@Override
	public StringProperty sortingProperty() {
		return sorting.valueProperty();
	}

	public String getSortingColumnName() {
		return sorting.getColumnName();
	}
}
