/*
 * Lists a batch's elements together with their display names. QUERY_PREFIX defines all_elements, a
 * union of folders, groups, actions and batches, each tagged with a type letter. mapTable LEFT
 * JOINs vv_sqts_batch_element to that union on type and id, so an element that has no matching
 * source row still yields a row, with a null name. BatchElementQueryDAO prepends the prefix,
 * filters by batch id and computes the is_element_found column, and getBatchElement turns a row
 * into an editable BatchElement.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;

public class BatchElementQuery extends MappedEntity<MappedLongPrimaryKey> {
	private MappedLongProperty batchId;
	private MappedStringProperty elementType;
	private MappedLongProperty elementId;
	private MappedStringProperty startMode;
	private MappedLongProperty priority;
	private MappedStringProperty elementName;
	private MappedStringProperty isElementFound;
	/**
	 * The type letters F, S, A and B are matched against batch_element.element_type in the join,
	 * so a stored type only finds its name when it uses the same letter as its source view.
	 */
	public static String QUERY_PREFIX = """
			WITH all_elements
			  AS (
			SELECT 'F' element_type
			     , sqts_diagram_folder_id element_id
			     , sqts_diagram_folder_name element_name
			  FROM vv_sqts_diagram_folder
			 UNION ALL
			SELECT 'S' element_type
			     , sqts_diagram_group_id element_id
			     , sqts_diagram_group_name element_name
			  FROM vv_sqts_diagram_group
			 UNION ALL
			SELECT 'A' element_type
			     , sqts_action_id element_id
			     , action_name element_name
			  FROM vv_sqts_action
			 UNION ALL
			SELECT 'B' element_type
			     , sqts_batch_id element_id
			     , batch_name element_name
			  FROM vv_sqts_batch
			)
			""";
	/**
	 * Passed as the WHERE condition, so it carries the ORDER BY as well; its single ? receives the
	 * batch id, for example 7, cast to NUMBER.
	 */
	public static String QUERY_WHERE_CONDITION = """
			batch_element.sqts_batch_id = CAST(? AS NUMBER) ORDER BY all_elements.element_name""";


	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable() {
		// The table argument is a whole join expression that refers to all_elements, so the
		// generated SQL only runs with QUERY_PREFIX in front of it. The key column is the batch
		// id. is_element_found is a column of neither source; BatchElementQueryDAO swaps it for a
		// computed flag.
		return MappedEntity.mapTable("vv_sqts_batch_element batch_element LEFT JOIN all_elements ON batch_element.element_type = all_elements.element_type AND batch_element.element_id = all_elements.element_id", new MappedLongPrimaryKey("batch_element.sqts_batch_id"))
				.mapColumn(startMode = new MappedStringProperty("batch_element.start_mode"))
				.mapColumn(priority = new MappedLongProperty("batch_element.priority"))
				.mapColumn(batchId = new MappedLongProperty("batch_element.sqts_batch_id"))
				.mapColumn(elementType = new MappedStringProperty("batch_element.element_type"))
				.mapColumn(elementId = new MappedLongProperty("batch_element.element_id"))
				.mapColumn(elementName = new MappedStringProperty("all_elements.element_name"))
				.mapColumn(isElementFound = new MappedStringProperty("is_element_found"));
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

	public String getBatchIdColumnName() {
		return batchId.getColumnName();
	}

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

	public String getStartMode() {
		return startMode.getValue();
	}

	public void setStartMode(String startMode) {
		this.startMode.setValue(startMode);
	}

	public StringProperty startModeProperty() {
		return this.startMode.valueProperty();
	}

	public String getStartModeColumnName() {
		return startMode.getColumnName();
	}

	public long getPriority() {
		return priority.getValue();
	}

	public void setPriority(long priority) {
		this.priority.setValue(priority);
	}

	public LongProperty priorityProperty() {
		return this.priority.valueProperty();
	}

	public String getPriorityColumnName() {
		return priority.getColumnName();
	}

	private String getElementNameNotFound() {
		return "Element Not Found";
	}

	/**
	 * When the join matched no element, this returns the fixed text "Element Not Found" instead of
	 * the null name.
	 */
	public String getElementName() {
		return isElementFound() ? elementName.getValue() : getElementNameNotFound();
	}

	public void setElementName(String elementName) {
		this.elementName.setValue(elementName);
	}

	public StringProperty elementNameProperty() {
		return this.elementName.valueProperty();
	}

	public String getElementNameColumnName() {
		return elementName.getColumnName();
	}

	/**
	 * The flag is 'Y' when all_elements matched the row and 'N' otherwise, as computed in
	 * BatchElementQueryDAO.
	 */
	private boolean isElementFound() {
		return isElementFound.getValue().equals("Y");
	}

	/**
	 * Builds a new BatchElement from this row. Its name comes from getElementName, so a missing
	 * element gets "Element Not Found". The primitive priority is boxed on the way in, so
	 * setPriority never takes its null branch here.
	 */
	public BatchElement getBatchElement() {
		BatchElement batchElement = new BatchElement(this.getBatchId(), this.getElementType(), this.getElementId(), this.getElementName());
		batchElement.setStartMode(this.getStartMode());
		batchElement.setPriority(this.getPriority());
		batchElement.setDbConnection(this.getDbConnection());
		return batchElement;
	}
}
