/*
 * Maps one row of VV_SQTS_BATCH_ELEMENT, where a batch refers to an element by type letter and id
 * and holds an editable start mode and priority. The three key values live in a BatchElementPK.
 * Start mode and priority are columns created in mapTable. The name is a plain field that is
 * mapped to no column, so it exists only in memory. BatchElementDAO and
 * BatchElementQuery.getBatchElement both build instances, and resetValuesForInsert and
 * copyAttributesFrom return this so calls can be chained.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.LongProperty;

public class BatchElement extends MappedEntity<BatchElementPK> {
	/**
	 * Assigned only inside mapTable, so this field and priority stay null until mapTable has run.
	 */
	private MappedStringProperty startMode;
	private MappedLongProperty priority;
	private final long elementId;
	private final String elementType;
	private String name;

	public BatchElement(long batchId, String elementType, long elementId,
			String name) {
		this.elementId = elementId;
		this.elementType = elementType;
		// (1a) modify BatchElementPK mapped properties which has PK setters and getters
		MappedLongProperty batchIdMappedProperty = getMappedPK().batchIdMappedProperty();
		batchIdMappedProperty.setValue(batchId);
		// Besides setting each key property, the constructor hands the same value to
		// setValueOfNotGeneratedMappedPkProperty, so for batch id 7 both places hold 7.
		getMappedPK().setValueOfNotGeneratedMappedPkProperty(batchIdMappedProperty, batchId);
		MappedStringProperty elementTypeMappedProperty = getMappedPK().elementTypeMappedProperty();
		elementTypeMappedProperty.setValue(elementType);
		getMappedPK().setValueOfNotGeneratedMappedPkProperty(elementTypeMappedProperty, elementType);
		MappedLongProperty elementIdMappedProperty = getMappedPK().elementIdMappedProperty();
		elementIdMappedProperty.setValue(elementId);
		getMappedPK().setValueOfNotGeneratedMappedPkProperty(elementIdMappedProperty, elementId);

		this.name = name;
	}

	/**
	 * Reads each key property's current value and passes it to
	 * setValueOfNotGeneratedMappedPkProperty, and only then clears the property: both ids become
	 * Long.MIN_VALUE and the element type becomes MappedStringProperty.NULL. The read has to come
	 * first, because swapping the two steps would register the cleared value, for example
	 * Long.MIN_VALUE instead of batch id 7.
	 */
	public BatchElement resetValuesForInsert() {
		MappedLongProperty batchIdMappedProperty = getMappedPK().batchIdMappedProperty();
		getMappedPK().setValueOfNotGeneratedMappedPkProperty(batchIdMappedProperty, batchIdMappedProperty.getValue());
		batchIdMappedProperty.setValue(Long.MIN_VALUE);
		MappedStringProperty elementTypeMappedProperty = getMappedPK().elementTypeMappedProperty();
		getMappedPK().setValueOfNotGeneratedMappedPkProperty(elementTypeMappedProperty, elementTypeMappedProperty.getValue());
		elementTypeMappedProperty.setValue(MappedStringProperty.NULL);
		MappedLongProperty elementIdMappedProperty = getMappedPK().elementIdMappedProperty();
		getMappedPK().setValueOfNotGeneratedMappedPkProperty(elementIdMappedProperty, elementIdMappedProperty.getValue());
		elementIdMappedProperty.setValue(Long.MIN_VALUE);

		return this;
	}

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable() {
		// Rows are ordered by SQDV_VALID_FROM_DT, which is not mapped as a column here.
		return MappedEntity.mapTable("VV_SQTS_BATCH_ELEMENT", new BatchElementPK()).orderBy("SQDV_VALID_FROM_DT")
				.mapColumn(startMode = new MappedStringProperty("START_MODE"))
				.mapColumn(priority = new MappedLongProperty("PRIORITY"));
	}

	/**
	 * Copies only the start mode value, the priority value and the connection, and leaves this
	 * instance's key, element id, type and name unchanged.
	 */
	public BatchElement copyAttributesFrom(BatchElement otherBatchElement) {
		this.startMode.setValue(otherBatchElement.getStartMode().getValue());
		this.priority.setValue(otherBatchElement.getPriority().getValue());

		this.setDbConnection(otherBatchElement.getDbConnection());

		return this;
	}

	public MappedStringProperty getStartMode() {
		return startMode;
	}

	public void setStartMode(String startMode) {
		this.startMode.setValue(startMode);
	}

	public MappedStringProperty startModeProperty() {
		return this.startMode;
	}

	public String getStartModeColumnName() {
		return startMode.getColumnName();
	}

	public MappedLongProperty getPriority() {
		return priority;
	}

	/**
	 * A null argument goes to setValueNull, so the priority column can hold no value, and any
	 * other argument goes through setValue.
	 */
	public void setPriority(Long priority) {
		if (priority == null) {
			this.priority.setValueNull();
		} else {
			this.priority.setValue(priority);
		}
	}

	public LongProperty priorityProperty() {
		return this.priority.valueProperty();
	}

	public String getPriorityColumnName() {
		return priority.getColumnName();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getElementId() {
		return elementId;
	}

	public String getElementType() {
		return elementType;
	}
}
