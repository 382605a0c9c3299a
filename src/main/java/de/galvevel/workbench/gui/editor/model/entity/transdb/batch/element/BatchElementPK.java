/*
 * Defines the composite key of a batch element from three columns, SQTS_BATCH_ID, ELEMENT_TYPE and
 * ELEMENT_ID, each registered with mapColumnNotGenerated. Each column is exposed in four ways: its
 * plain value, its JavaFX property, its column name for building SQL, and the mapped property
 * itself. BatchElement passes the mapped property back to setValueOfNotGeneratedMappedPkProperty.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element;

import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;

public class BatchElementPK extends MappedPrimaryKey {
	/**
	 * Assigned only in mapPrimaryKey, so this field and the other two stay null until that method
	 * has run.
	 */
	private MappedLongProperty batchId;
	private MappedStringProperty elementType;
	private MappedLongProperty elementId;

	@Override
	protected MappedPrimaryKey mapPrimaryKey() {
		return MappedPrimaryKey.create()
				.mapColumnNotGenerated(batchId = new MappedLongProperty("SQTS_BATCH_ID"))
				.mapColumnNotGenerated(elementType = new MappedStringProperty("ELEMENT_TYPE"))
				.mapColumnNotGenerated(elementId = new MappedLongProperty("ELEMENT_ID"));
	}

	public long getBatchId() {
		return batchId.getValue();
	}

	public void setBatchId(long batchId) {
		this.batchId.setValue(batchId);
	}

	public LongProperty batchIdProperty() {
		return this.batchId.valueProperty();
	}

	/**
	 * BatchElementDAO uses this name both in its WHERE clauses and as the name of the bound
	 * parameter.
	 */
	public String getBatchIdColumnName() {
		return batchId.getColumnName();
	}

	/**
	 * Returns the mapped wrapper rather than its value, so a caller can both set it and register
	 * it as a not-generated key value.
	 */
	public MappedLongProperty batchIdMappedProperty() {
		return batchId;
	}

	public String getElementType() {
		return elementType.getValue();
	}

	public void setElementType(String elementType) {
		this.elementType.setValue(elementType);
	}

	public StringProperty elementTypeProperty() {
		return this.elementType.valueProperty();
	}

	public String getElementTypeColumnName() {
		return elementType.getColumnName();
	}

	public MappedStringProperty elementTypeMappedProperty() {
		return elementType;
	}

	public long getElementId() {
		return elementId.getValue();
	}

	public void setElementId(long elementId) {
		this.elementId.setValue(elementId);
	}

	public LongProperty elementIdProperty() {
		return this.elementId.valueProperty();
	}

	public String getElementIdColumnName() {
		return elementId.getColumnName();
	}

	public MappedLongProperty elementIdMappedProperty() {
		return elementId;
	}
}
