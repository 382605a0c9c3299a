/*
 * Converts between a database type id and its type name by scanning the list passed to the
 * constructor, taking the first entry that matches. A value with no match is logged and shown in a
 * dialog. The caller then gets a fallback instead of an exception: 0 for an unknown name, or a
 * marked message string for an unknown id.
 */
package de.galvevel.workbench.gui.editor.tabs.transdbsettings.connections;

import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ExtDatabaseType;
import de.galvevel.workbench.log.LogUtilities;

import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.util.converter.LongStringConverter;

public class ExtDatabaseTypeIdToNameConverter extends LongStringConverter 
{
	private static final Logger LOGGER = Logger.getLogger(ExtDatabaseTypeIdToNameConverter.class.getName());

	private List<ExtDatabaseType> databaseTypes;
	
	
	/**
	 * Constructor
	 */
	public ExtDatabaseTypeIdToNameConverter(List<ExtDatabaseType> databaseTypes)
	{
		this.databaseTypes = databaseTypes;
	}


	@Override
	public Long fromString(String typeName) 
	{
		Optional<ExtDatabaseType> hit = databaseTypes.stream().filter(dt -> dt.getTypeName().equals(typeName)).findFirst();
		
		if (hit.isPresent())
		{
			return hit.get().getMappedPK().getId();
		}
		
		String msg = "not valid DATABASE_TYPE_NAME=" + typeName;
		LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Resolve database type name", typeName, new IllegalStateException(msg));
		// An unknown name reaches this point after the error dialog, so the caller receives id 0.
		return 0L;
	}

	
	@Override
	public String toString(Long typeId) 
	{
		Optional<ExtDatabaseType> hit = databaseTypes.stream().filter(dt -> dt.getMappedPK().getId() == typeId).findFirst();
		
		if (hit.isPresent())
		{
			return hit.get().getTypeName();
		}
		
		String msg = "not valid DATABASE_TYPE_ID=" + typeId;
		LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Resolve database type name", "#" + typeId, new IllegalStateException(msg));
		// For example, an unknown id 7 is displayed as "<< not valid DATABASE_TYPE_ID=7 >>".
		return "<< " + msg + " >>";
	}
}
