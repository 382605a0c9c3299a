package de.galvevel.workbench.gui.editor.tabs.connections.connectiontype;

import de.galvevel.datasqill.repository.dsconnection.DsConnectionType;

/**
 * Converts between {@link DsConnectionType} and {@link ConnectionType}
 */
public class ConnectionTypeConverter
{
	/**
	 * Only static conversion methods, so the class is never instantiated.
	 */
	private ConnectionTypeConverter()
	{
	}

	/**
	 * Converts the given {@link DsConnectionType} to a {@link ConnectionType}
	 *
	 * @param dsConnectionType The given {@link DsConnectionType}
	 * @return Returns the converted {@link ConnectionType}
	 */
	public static ConnectionType convertDsConnectionType(DsConnectionType dsConnectionType)
	{
		// Copies field by field. The name maps to type and the class name maps to clazz. A null
		// argument fails on the first getter.
		ConnectionType connectionType = new ConnectionType();
		connectionType.setId(dsConnectionType.getConnectionTypeId());
		connectionType.setType(dsConnectionType.getConnectionTypeName());
		connectionType.setClazz(dsConnectionType.getConnectionTypeClass());
		connectionType.setTableMetadataStatementId(dsConnectionType.getTableMetadataStatementId());
		connectionType.setColumnMetadataStatementId(dsConnectionType.getColumnMetadataStatementId());
		connectionType.setDependencyMetadataStatementId(dsConnectionType.getDependencyMetadataStatementId());
		return connectionType;
	}

	/**
	 * Converts the given {@link ConnectionType} to a {@link DsConnectionType}
	 *
	 * @param connectionType The given {@link ConnectionType}
	 * @return Returns the converted {@link DsConnectionType}
	 */
	public static DsConnectionType convertConnectionType(ConnectionType connectionType)
	{
		// This is the inverse of convertDsConnectionType. A field added to one method must be
		// added to the other, or a round trip loses it.
		DsConnectionType dsConnectionType = new DsConnectionType();
		dsConnectionType.setConnectionTypeId(connectionType.getId());
		dsConnectionType.setConnectionTypeClass(connectionType.getClazz());
		dsConnectionType.setConnectionTypeName(connectionType.getType());
		dsConnectionType.setTableMetadataStatementId(connectionType.getTableMetadataStatementId());
		dsConnectionType.setColumnMetadataStatementId(connectionType.getColumnMetadataStatementId());
		dsConnectionType.setDependencyMetadataStatementId(connectionType.getDependencyMetadataStatementId());
		return dsConnectionType;
	}
}
