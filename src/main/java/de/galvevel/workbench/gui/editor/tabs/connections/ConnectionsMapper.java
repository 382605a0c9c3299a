package de.galvevel.workbench.gui.editor.tabs.connections;

import de.galvevel.datasqill.repository.dsconnection.DsConnection;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionSchema;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionTrigger;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.Connection;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.ConnectionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mapper between the state connections in database and the model that is used in the workbench.
 *
 */

public class ConnectionsMapper
{
	private ConnectionsMapper()
	{
		// utility class
	}

	/**
	 * Maps the given connections to database connections.
	 *
	 * @param connections       the connections to save in the database
	 * @param connectionTypeMap map of connection type entities assigned to their name
	 * @return list of database connections via {@link DsConnection}
	 */
	public static List<DsConnection> mapConnections(final List<Connection> connections, final Map<String, ConnectionType> connectionTypeMap)
	{
		// Produces one DsConnection per Connection, in input order. The list returned by toList()
		// is unmodifiable.
		final List<DsConnection> dsConnections = connections.stream().map(connection ->
		{
			final DsConnection dsConnection = new DsConnection();
			dsConnection.setConnectionId(connection.getId());
			dsConnection.setColor(connection.getColor());
			dsConnection.setConnectionName(connection.getName());
			dsConnection.setSorting(connection.getSorting());
			// connectionTypeMap must contain every connection's type name. A missing name makes
			// get return null, and the mapping fails with a NullPointerException.
			dsConnection.setConnectionTypeId(connectionTypeMap.get(connection.getConnectionType()).getId());
			// Every connection is written with fixed schema "N". The boolean auto-refresh flag is
			// stored as "Y" or "N".
			dsConnection.setFixedSchema("N");
			dsConnection.setPriority(connection.getPrio());
			dsConnection.setAutoRefreshMetadata(connection.getAutoRefresh() ? "Y" : "N");
			return dsConnection;
		}).toList();
		return dsConnections;
	}

	/**
	 * Maps the connection triggers to connection trigger database entities {@link DsConnectionTrigger}.
	 * The parent connection take it id from {@link Connection} which is the identifier between the three entities.
	 * Because of that no additional context is needed to map the triggers correctly.
	 *
	 * @param connections of which the triggers are mapped into {@link DsConnectionTrigger}
	 * @return list of database connection trigger {@link DsConnectionTrigger}
	 */
	public static List<DsConnectionTrigger> createConnectionTriggers(final List<Connection> connections)
	{
		// Triggers from all connections are flattened into one list. Each trigger carries its
		// connection's id as its database id, so no other context is needed. Connections without
		// triggers add nothing, and an empty input gives an empty list.
		final List<DsConnectionTrigger> dsConnectionTriggers = new ArrayList<>();

		for (final Connection connection : connections)
		{
			connection.getConnectionTriggers().forEach(connectionTrigger ->
			{
				final DsConnectionTrigger dsConnectionTrigger = new DsConnectionTrigger();

				// the connection id is both of the element "triggers" and the connection in the table
				dsConnectionTrigger.setDatabaseId(connection.getId());
				// Trigger and statement set names are copied unchanged.
				dsConnectionTrigger.setTriggerName(connectionTrigger.getTriggerName());
				dsConnectionTrigger.setStatementSetName(connectionTrigger.getStatementSetName());
				dsConnectionTriggers.add(dsConnectionTrigger);
			});
		}

		return dsConnectionTriggers;
	}

	/**
	 * Maps the connection schemas to connection schema database entities {@link DsConnectionSchema}.
	 * The parent connection take it id from {@link Connection} which is the identifier between these two entities..
	 * Because of that no additional context is needed to map the schemas correctly.
	 *
	 * @param connections of which the schemas are mapped into {@link DsConnectionSchema}
	 * @return list of database connection schema {@link DsConnectionSchema}
	 */
	public static List<DsConnectionSchema> createConnectionSchemas(final List<Connection> connections)
	{
		// Schemas from all connections are flattened into one list, each keyed by its connection's
		// id. An empty input gives an empty list.
		final List<DsConnectionSchema> dsConnectionSchemas = new ArrayList<>();

		for (final Connection connection : connections)
		{
			connection.getConnectionSchemas().forEach(connectionSchema ->
			{
				final DsConnectionSchema dsConnectionSchema = new DsConnectionSchema();

				// the connection id is both of the element "schemas" and the connection in the table
				dsConnectionSchema.setConnectionId(connection.getId());
				dsConnectionSchema.setSchemaName(connectionSchema.getName());
				// Every schema is written with grant allowed set to "Y".
				dsConnectionSchema.setGrantAllowed("Y");
				dsConnectionSchemas.add(dsConnectionSchema);
			});
		}

		return dsConnectionSchemas;
	}
}
