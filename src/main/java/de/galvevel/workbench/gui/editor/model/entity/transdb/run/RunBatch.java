/*
 * Maps one row of the VW_SQTS_GUI_MONITOR_BATCHES view on top of DynamicData, with a non-generated
 * long key named NO_PK.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.run;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedProperty;

/**
 * Mapping for table containing {@link RunBatch} 
 *
 */
public class RunBatch extends DynamicData {
	
	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable() {
		return MappedEntity.mapTable("VW_SQTS_GUI_MONITOR_BATCHES", new MappedLongPrimaryKey("NO_PK", MappedPrimaryKey.Generator.NOT_GENERATED));
	}

	public String getStatistics() {
		// Takes the first mapped property whose column name equals STATISTICS, ignoring case, and
		// casts its value to String; if there is no such column, Optional.get throws
		// NoSuchElementException.
		return (String) ((MappedProperty) getMappedPropertiesStream().filter(mp -> mp.getColumnName().equalsIgnoreCase("STATISTICS")).findFirst().get()).getValue();
	} 
	
}
