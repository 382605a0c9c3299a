/*
 * Answers server requests, falling back to direct repository SQL for three read commands when the
 * connected server does not advertise them. execute lets SERVER_VERSION and SERVER_INFO through
 * untouched. For any other command it first negotiates the version, then checks the server's
 * service list. Unsupported config-data, icon and batch-instance reads are answered from database
 * views over the JDBC connection of the shared TransDbConnection. Every other unsupported command
 * fails, and supported commands go to the inherited client.
 */
package de.galvevel.workbench.datasource;

import de.datasqill.dsproxy.DsProxyPreparedStatement;
import de.datasqill.dsproxy.DsProxyResultSet;
import de.datasqill.entity.tree.ElementIcon;
import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.serverinterface.ServiceClient;
import de.galvevel.datasqill.entity.batchinstance.ReadBatchInstanceRequestPayload;
import de.galvevel.datasqill.entity.batchinstance.ReadBatchInstanceResponsePayload;
import de.galvevel.datasqill.entity.batchinstance.RunQueue;
import de.galvevel.datasqill.entity.batchinstance.RunQueueEntry;
import de.galvevel.datasqill.entity.config.ReadConfigDataRequestPayload;
import de.galvevel.datasqill.entity.config.ReadConfigDataResponsePayload;
import de.galvevel.datasqill.entity.serverinfo.ServerInfoResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;

import java.io.IOException;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Provides GUI read services directly from the repository connection if the server does not offer them.
 */
public class ServiceClientBridge extends ServiceClient
{
  /**
   * Source of both the domain instance and the JDBC connection used by every fallback query; it is
   * never replaced after construction.
   */
  private final TransDbConnection connection;

  /**
   * Only the first returned row is read, so one row per batch instance is expected.
   */
  private final static String SQL_BATCH_INSTANCE_HEADER = """
      SELECT sqts_batch_instance_id, batch_name, batch_status, total_cnt, category, ref_date, conf_order, conf_icon
        FROM vw_sqts_gui_monitor_tree
       WHERE sqts_batch_instance_id = ?
      """;
  private final static String SQL_BATCH_INSTANCE_STATISTICS = """
      SELECT statistics
        FROM vw_sqts_gui_monitor_batches
       WHERE sqts_batch_instance_id = ?
      """;
  /**
   * SELECT * lets the queue columns follow the view; loadBatchInstanceQueue builds its type map
   * from the result metadata. The conf_sort ordering decides which row isQueueFinal inspects.
   */
  private final static String SQL_BATCH_INSTANCE_QUEUE = """
      SELECT *
        FROM vw_sqts_gui_monitor_actions
       WHERE sqts_batch_instance_id = ?
       ORDER BY conf_sort
      """;


  /**
   * Constructor
   * @param urls      The service URLs (as an immutable list of string
   *                  objects).
   * @param layer     The peer class name.
   * @param connection   Connection containing the data
   */
  public ServiceClientBridge(List<String> urls, String layer, TransDbConnection connection)
  {
    // The inherited layer value set here is what every DatasqillError in this class reports.
    super(urls, layer);
    this.connection = Objects.requireNonNull(connection, "connection");
  }


  /**
   * Gets domain instance from repository connection
   */
  public DomainInstance getDomainInstance()
  {
    return connection.getDomainInstance();
  }

  /**
   * Executes special read-only handling and forwards all other requests to the normal service client
   */
  @Override
  public ServerResponse execute(ServerRequest serverRequest, String token) throws DatasqillException
  {
    String commandName = serverRequest.getCommand();
    ServerCommand command = ServerCommand.fromCommand(commandName);
    // Version and info commands are exempt because the checks below themselves rely on them;
    // checking them here would recurse into the negotiation.
    if (command != ServerCommand.SERVER_VERSION && command != ServerCommand.SERVER_INFO)
      {
        // Ensure that we have negotiated a version
        loadServerVersion(token);

        // A null result is treated like a server that offers no services, so every command takes
        // the fallback switch.
        ServerInfoResponsePayload serverInfo = getServerInfo(token);

        if (serverInfo == null || !serverInfo.hasService(commandName))
          {
            // Handle commands the server does not offer
            switch (command)
              {
                case READ_CONFIG_DATA -> { return retrieveConfigData(serverRequest); }
                case LOAD_ICONS -> { return retrieveIcons(serverRequest); }
                case READ_BATCH_INSTANCE -> { return retrieveBatchInstance(serverRequest); }
                // Commands the server lacks and that have no local fallback fail here instead of
                // being sent to the server.
                default -> throw new DatasqillException(
                    new DatasqillError(DatasqillErrorID.ERR_UNKNOWN_SERVICE_COMMAND, layer,
                        "datasqill service client", "execute", "Unknown command: " + commandName));
              }
          }
      }

    // Reached by version/info requests and by any command listed in the server's services.
    return super.execute(serverRequest, token);
  }


  /**
   * Loads config data from configuration tables
   */
  private ServerResponse retrieveConfigData(ServerRequest serverRequest) throws DatasqillException
  {
    // COALESCE(?, column) turns a null key into a wildcard: with key1 "A" and the other keys null,
    // every row whose config_key1 is "A" matches. Rows holding NULL in a column still fail that
    // column's test, because NULL = NULL is not true in SQL.
    final String SQL = """
        SELECT config_key1, config_key2, config_key3, config_key4, config_value, config_sort, config_comment
          FROM vv_sqts_config_global
         WHERE config_key1 = COALESCE(?, config_key1) AND config_key2 = COALESCE(?, config_key2)
           AND config_key3 = COALESCE(?, config_key3) AND config_key4 = COALESCE(?, config_key4)
        """;

    // Runs before getConnection() is dereferenced, so a missing connection reports
    // ERR_SERVICE_BRIDGE_NO_CONNECTION.
    checkConnection();

    // Get request data
    try
      {
        ReadConfigDataRequestPayload requestPayload = serverRequest.getPayload(ReadConfigDataRequestPayload.class);

        // Run query
        try (DsProxyPreparedStatement statement = connection.getConnection().prepareStatement(SQL))
          {
            statement.setString(1, requestPayload.getKey1());
            statement.setString(2, requestPayload.getKey2());
            statement.setString(3, requestPayload.getKey3());
            statement.setString(4, requestPayload.getKey4());
            try (DsProxyResultSet resultSet = statement.executeQuery())
              {
                List<ReadConfigDataResponsePayload.ConfigValues> configValues = new ArrayList<>();
                while (resultSet.next())
                  {
                    configValues.add(new ReadConfigDataResponsePayload.ConfigValues(
                        resultSet.getString("config_key1"),
                        resultSet.getString("config_key2"), resultSet.getString("config_key3"),
                        resultSet.getString("config_key4"), resultSet.getString("config_value"),
                        resultSet.getString("config_sort"), resultSet.getString("config_comment")));
                  }
                // The response reuses the request id so the caller can pair it with its request.
                return new ServerResponse(serverRequest.getRequestId(), new ReadConfigDataResponsePayload(configValues));
              }
          }
        catch (SQLException e)
          {
            // The wrapped exception leaves through the DatasqillException catch below unchanged.
            throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR, layer,
                "datasqill service client", "retrieveConfigData", e));
          }
      }
    catch (DatasqillException e)
      {
        // Listed before the IOException catch so DatasqillExceptions, including the SQL wrapper
        // above, keep their own error id.
        throw e;
      }
    catch(IOException e)
      {
        // Any IOException raised in the block is reported as a JSON processing error.
        throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_JSON_PROCESSING, layer,
            "datasqill service client", "retrieveConfigData", e));
      }
  }


  /**
   * Loads icons from the repository connection
   */
  private ServerResponse retrieveIcons(ServerRequest serverRequest) throws DatasqillException
  {
    final String SQL = "SELECT sqts_icon_id, icon_name, icon FROM vv_sqts_icon";

    checkConnection();
    // Run query
    try (DsProxyPreparedStatement statement = connection.getConnection().prepareStatement(SQL))
      {
        try (DsProxyResultSet resultSet = statement.executeQuery())
          {
            // Keyed by icon id; if two rows share an id, the later row wins. The map itself is the
            // response payload.
            Map<Long, ElementIcon> elementIconMap = new HashMap<>();
            while (resultSet.next())
              {
                long iconId = resultSet.getLong("sqts_icon_id");
                elementIconMap.put(iconId, new ElementIcon(iconId,
                    resultSet.getString("icon_name"), resultSet.getString("icon")));
              }

            return new ServerResponse(serverRequest.getRequestId(), elementIconMap);
          }
      }
    catch (SQLException e)
      {
        throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR, layer,
            "datasqill service client", "retrieveIcons", e));
      }
    catch (IOException e)
      {
        // Any IOException raised in this block is reported as a JSON processing error, as in
        // retrieveConfigData.
        throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_JSON_PROCESSING, layer,
            "datasqill service client", "retrieveIcons", e));
      }
  }


  /**
   * Loads batch instance monitor data directly from the monitor views.
   */
  private ServerResponse retrieveBatchInstance(ServerRequest serverRequest) throws DatasqillException
  {
    checkConnection();

    try
      {
        ReadBatchInstanceRequestPayload requestPayload = serverRequest.getPayload(ReadBatchInstanceRequestPayload.class);
        // Checked before the unboxing below, which would otherwise throw a NullPointerException.
        if (requestPayload.getBatchInstanceId() == null)
          {
            throw batchInstanceError(DatasqillErrorID.ERR_ILLEGAL_PAYLOD, "batchInstanceId is required", null);
          }

        long batchInstanceId = requestPayload.getBatchInstanceId();
        ReadBatchInstanceResponsePayload payload = new ReadBatchInstanceResponsePayload();
        if (!loadBatchInstanceHeader(payload, batchInstanceId))
          {
            // The existence check runs before the intention check, so a missing intention still
            // costs one header query.
            throw batchInstanceError(DatasqillErrorID.ERR_OBJECT_NOT_FOUND, "No batch instance " + batchInstanceId, null);
          }

        String intention = requestPayload.getIntention();
        if (intention == null)
          {
            throw batchInstanceError(DatasqillErrorID.ERR_ILLEGAL_PAYLOD, "intention is required", null);
          }

        // The comparison is case-sensitive. "ENTITY" gets only the header. Any other value gets
        // statistics, and "FULL" also gets the queue.
        if (!intention.equals("ENTITY"))
          {
            payload.setStatistics(loadBatchInstanceStatistics(batchInstanceId));
          }

        if (intention.equals("FULL"))
          {
            loadBatchInstanceQueue(payload, batchInstanceId);
            // Reload header and statistics if the queue already shows the batch as finished
            if (!payload.getBatchStatus().equals("F") && isQueueFinal(payload.getQueue()))
              {
                // Header and queue come from separate queries, so the queue can show a newer
                // state. Re-reading overwrites the same payload's header fields and statistics
                // while the queue stays as loaded.
                if (!loadBatchInstanceHeader(payload, batchInstanceId))
                  {
                    throw batchInstanceError(DatasqillErrorID.ERR_OBJECT_NOT_FOUND, "No batch instance " + batchInstanceId, null);
                  }
                payload.setStatistics(loadBatchInstanceStatistics(batchInstanceId));
              }
          }

        return new ServerResponse(serverRequest.getRequestId(), payload);
      }
    catch (DatasqillException e)
      {
        // Rethrown as is so the errors built above are not wrapped a second time.
        throw e;
      }
    catch (SQLException e)
      {
        throw batchInstanceError(DatasqillErrorID.ERR_UNEXPECTED_REPOSITORY_SQL_ERROR, null, e);
      }
    catch (IOException e)
      {
        throw batchInstanceError(DatasqillErrorID.ERR_JSON_PROCESSING, null, e);
      }
  }


  /**
   * Creates a normalized DataSQILL exception for batch monitor loading.
   */
  private DatasqillException batchInstanceError(DatasqillErrorID errorId, String message, Exception e)
  {
    // The message is null when wrapping a caught exception, and the method name is always
    // retrieveBatchInstance whichever helper failed.
    return new DatasqillException(errorId, layer, "datasqill service client", "retrieveBatchInstance", message, e);
  }


  /**
   * Loads the monitor tree element for one batch instance.
   */
  private boolean loadBatchInstanceHeader(ReadBatchInstanceResponsePayload payload, long batchInstanceId) throws SQLException
  {
    try (DsProxyPreparedStatement statement = connection.getConnection().prepareStatement(SQL_BATCH_INSTANCE_HEADER))
      {
        statement.setLong(1, batchInstanceId);
        try (DsProxyResultSet resultSet = statement.executeQuery())
          {
            // Without a row the payload is left untouched and the caller raises
            // ERR_OBJECT_NOT_FOUND.
            if (!resultSet.next())
              {
                return false;
              }

            // JDBC matches column labels case-insensitively, so these upper-case names find the
            // lower-case columns selected above.
            payload.setSqtsBatchInstanceId(getNullableLong(resultSet, "SQTS_BATCH_INSTANCE_ID"));
            payload.setBatchName(resultSet.getString("BATCH_NAME"));
            payload.setBatchStatus(resultSet.getString("BATCH_STATUS"));
            payload.setTotalCnt(getNullableLong(resultSet, "TOTAL_CNT"));
            payload.setCategory(resultSet.getString("CATEGORY"));
            Date refDate = resultSet.getDate("REF_DATE");
            if (refDate != null)
              {
                payload.setRefDate(refDate.toLocalDate());
              }
            else
              {
                // The explicit null matters on the reload at 611: it clears a reference date left
                // from the first header read.
                payload.setRefDate(null);
              }
            payload.setConfigOrder(getNullableLong(resultSet, "CONF_ORDER"));
            payload.setConfigIcon(resultSet.getString("CONF_ICON"));
            return true;
          }
      }
  }


  /**
   * Loads the statistics for one batch instance.
   */
  private String loadBatchInstanceStatistics(long batchInstanceId) throws SQLException
  {
    try (DsProxyPreparedStatement statement = connection.getConnection().prepareStatement(SQL_BATCH_INSTANCE_STATISTICS))
      {
        statement.setLong(1, batchInstanceId);
        try (DsProxyResultSet resultSet = statement.executeQuery())
          {
            if (!resultSet.next())
              {
                // A missing row and a NULL column both give an empty string, so this method never
                // returns null.
                return "";
              }

            String statistics = resultSet.getString("STATISTICS");
            return statistics == null ? "" : statistics;
          }
      }
  }


  /**
   * Loads all run-queue rows for one batch instance.
   */
  private void loadBatchInstanceQueue(ReadBatchInstanceResponsePayload payload, long batchInstanceId) throws SQLException
  {
    try (DsProxyPreparedStatement statement = connection.getConnection().prepareStatement(SQL_BATCH_INSTANCE_QUEUE))
      {
        statement.setLong(1, batchInstanceId);
        try (DsProxyResultSet resultSet = statement.executeQuery())
          {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            // Keyed by upper-cased label in column order; each RunQueueEntry below uses the same
            // keys.
            Map<String, String> columnTypes = new LinkedHashMap<>();
            for (int i = 1; i <= columnCount; i++)
              {
                columnTypes.put(metaData.getColumnLabel(i).toUpperCase(), queueColumnType(metaData.getColumnType(i)));
              }

            List<RunQueueEntry> entries = new ArrayList<>();
            while (resultSet.next())
              {
                Map<String, String> values = new LinkedHashMap<>();
                for (int i = 1; i <= columnCount; i++)
                  {
                    String value = null;

                    // Both DATE and TIMESTAMP columns are read as LocalDateTime and sent as ISO
                    // local date-time text, matching the "TIMESTAMP" type that queueColumnType
                    // gives them. A NULL stays null.
                    if ((metaData.getColumnType(i) == Types.DATE) || (metaData.getColumnType(i) == Types.TIMESTAMP))
                      {
                        LocalDateTime localDateTime = resultSet.getObject(i, LocalDateTime.class);
                        if (localDateTime != null)
                          {
                            value = localDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
                          }
                      }
                    else
                      {
                        // All other types, numbers included, travel as their string form. The
                        // column type map tells the client how to read them back.
                        value = resultSet.getString(i);
                      }
                    // Upper-casing here is what makes isQueueFinal's lookup of "BATCH_STATUS" work
                    // whatever case the database reports.
                    values.put(metaData.getColumnLabel(i).toUpperCase(), value);
                  }
                entries.add(new RunQueueEntry(values));
              }

            payload.setQueue(new RunQueue(columnTypes, entries));
          }
      }
  }


  /**
   * Maps jdbc queue columns to generic client field types.
   */
  private static String queueColumnType(int jdbcType)
  {
    return switch (jdbcType)
      {
        // Only these three integer-like JDBC types become "LONG". DECIMAL, SMALLINT or DOUBLE
        // columns, for example, fall to "STRING".
        case Types.NUMERIC, Types.INTEGER, Types.BIGINT -> "LONG";

        case Types.TIMESTAMP, Types.DATE -> "TIMESTAMP";

        default -> "STRING";
      };
  }


  /**
   * Returns true if the first queue row indicates the batch already finished.
   */
  private static boolean isQueueFinal(RunQueue queue)
  {
    // Only the first row is inspected, which is the lowest conf_sort row given the query's
    // ordering. The status match is case-insensitive, and a null or empty queue counts as not
    // final.
    return queue != null && queue.getEntries() != null && !queue.getEntries().isEmpty()
        && "F".equalsIgnoreCase(queue.getEntries().get(0).getValues().get("BATCH_STATUS"));
  }


  /**
   * Reads a long value with JDBC null semantics.
   */
  private static Long getNullableLong(DsProxyResultSet resultSet, String column) throws SQLException
  {
    // getLong returns 0 for SQL NULL, so wasNull must be asked right after this read to tell a
    // real 0 from a missing value.
    long value = resultSet.getLong(column);
    if (resultSet.wasNull())
      {
        return null;
      }
    return value;
  }


  /**
   * Checks if a JDBC connection is available for read-only repository handling.
   */
  private void checkConnection() throws DatasqillException
  {
    // A TransDbConnection without an open JDBC connection cannot serve any fallback, so each
    // retrieve method calls this first.
    if (connection.getConnection() == null)
      {
        throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_SERVICE_BRIDGE_NO_CONNECTION, layer,
            "datasqill service client", "checkConnection", "TransDbConnection has no open JDBC connection"));
      }
  }
}
