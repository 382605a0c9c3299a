package de.galvevel.workbench.db.jdbc;

import de.datasqill.dsproxy.DsProxyConnection;
import de.datasqill.dsproxy.DsProxyPreparedStatement;
import de.datasqill.dsproxy.DsProxyResultSet;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.property.MappedProperty;
import de.galvevel.workbench.log.LogUtilities;

import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.Property;

import org.springframework.stereotype.Component;

/**
 * Handle statements and resultsets for the given connection
 *
 */
@Component
public class Statements {

  /** Logger */
  private final static Logger LOGGER = Logger.getLogger(Statements.class.getName());

  /**
   * Constructor
   */
  public Statements() {
    LOGGER.config("Constructor called");
  }


  /**
   * Start Transaction on Connection.
   *
   * @param db the database connection
   */
  public synchronized void transactionBegin(DbConnection db) throws Exception {
    // Make sure the connection is open, reconnect once if it is broken.
    try {
      // Only opens the connection, retrying once after a broken session. Auto-commit is off, so no
      // explicit begin statement is needed.
      withReconnectRetry(db, () -> {
        db.getConnectionForceOpen();
        return null;
      });
    } catch(Exception e) {
      throw e;
    }
  }


  /**
   * End Transaction on Connection.
   *
   * @param db the database connection
   */
  public synchronized void transactionCommit(DbConnection db) throws Exception {

    try {
      DsProxyConnection connection = db.getConnectionForceOpen();
      connection.commit();
      LOGGER.config("after commit: AutoCommit = " + connection.getAutoCommit() + " on " + db);
    } catch(Exception e) {
      // Commit is not retried. A new session would have nothing to commit. The reconnect only
      // prepares the next transaction, and the original error still propagates.
      reconnectIfBroken(db, e);
      throw e;
    }
  }


  /**
   * Cancel current transaction on Connection
   * 
   * @param db the database connection
   */
  public synchronized void transactionRollback(DbConnection db) throws Exception {
    try {
      DsProxyConnection connection = db.getConnectionForceOpen();
      connection.rollback();
      LOGGER.config("after rollback: AutoCommit = " + connection.getAutoCommit() + " on " + db);
    } catch(Exception e) {
      // On a broken session the rollback is treated as done, because the uncommitted work is gone
      // with the session. Only a failed reconnect is reported.
      if (!isBrokenConnection(e)) throw e;
      LOGGER.warning("Rollback skipped; JDBC session already closed: " + e.getMessage());
      try {
        db.reConnect();
      } catch(Exception recon) {
        throw new DatasqillException(DatasqillErrorID.ERR_LOAD_CONNECTIONS_BY_GUI,
            "gui", "Rollback", "Statements.transactionRollback", recon);
      }
    }
  }


  /**
   * Execute a preparedStatement which is an DELETE/INSERT or UPDATE statement
   *
   * @param db the database connection
   * @param preparedDML to be executed
   * @param parameter the parameter on the statementString
   * @return Number of affected rows
   * @throws Exception in case of problems
   */
  public synchronized int preparedDML(DbConnection db, String preparedDML, MappedProperty <?, ?, ? extends Property<?>>... parameter) throws Exception {
    LOGGER.config("start " + db + " " + preparedDML + " " + MappedProperty.mappedPropstoString(parameter));
    // try-with-resources closes the statement on success and on failure.
    try (DsProxyPreparedStatement statement = db.getConnectionForceOpen().prepareStatement(preparedDML)) {
      setParameters(statement, parameter);

      int rowsUpdated = statement.executeUpdate();
      LOGGER.config("%d row(s) updated: %s".formatted(rowsUpdated, preparedDML));

      return rowsUpdated;
    } catch(Exception e) {
      // Do not retry: earlier uncommitted work of the transaction is lost with the session.
      reconnectIfBroken(db, e);
      throw e;
    }
  }


  /**
   * Execute a preparedStatement which is an SELECT statement. In case of an Error, log the SQL-Error.
   *
   * @param db the database connection
   * @param preparedSelect to be executed
   * @param parameter the parameter on the statementString
   * @return Result of the Statement
   * @throws DatasqillException in case of problems
   */
  public DsProxyResultSet preparedQuery(DbConnection db, String preparedSelect, MappedProperty <?, ?, ? extends Property<?>>... parameter)
      throws DatasqillException, SQLException {
    return preparedQuery(db, preparedSelect, true, parameter);
  }


  /**
   * Execute a preparedStatement which is an SELECT statement.
   * 
   * <p>
   * Important: The underlying statement will be closed if you close the returned {@link DsProxyResultSet} object.
   * </p>
   *
   * @param dbConnection the database connection
   * @param preparedSelect to be executed
   * @param sqlErrorLogging Should SQL Exceptions be logged?
   * @param parameter the parameter on the statementString
   * @return Result of the Statement
   * @throws SQLException in case of problems
   */
  public synchronized DsProxyResultSet preparedQuery(DbConnection dbConnection, String preparedSelect, boolean sqlErrorLogging, MappedProperty <?, ?, ? extends Property<?>>... parameter)
      throws SQLException, DatasqillException {
    try {
      // Only queries are retried after a reconnect. A SELECT can run again on a new session
      // without repeating any writes.
      return withReconnectRetry(dbConnection, () -> preparedQueryExecute(dbConnection, preparedSelect, sqlErrorLogging, parameter));
    } catch(SQLException | DatasqillException e) {
      throw e;
    } catch(RuntimeException e) {
      throw e;
    } catch(Exception e) {
      // SqlAction.run declares Exception, so checked exceptions of any other type are wrapped here
      // to match this method's throws clause.
      throw new SQLException("Unexpected error during preparedQuery", e);
    }
  }


  private DsProxyResultSet preparedQueryExecute(DbConnection dbConnection, String preparedSelect,
      boolean sqlErrorLogging, MappedProperty <?, ?, ? extends Property<?>>... parameter)
      throws SQLException, DatasqillException {
    LOGGER.config("start " + dbConnection + " " + preparedSelect + " " + MappedProperty.mappedPropstoString(parameter));
    DsProxyPreparedStatement statement = null;

    try {
      statement = dbConnection.getConnectionForceOpen().prepareStatement(preparedSelect);

      // Do not change the FetchSize - Do this only after intensive testing at this point ;)
      statement.setFetchSize(5000);
      setParameters(statement, parameter);

      String timerActivity = "execute query: " + preparedSelect;
      long start = LogUtilities.startPerformanceLog(LOGGER, Statements.class.getName(), timerActivity);
      DsProxyResultSet results = statement.executeQuery();
      LogUtilities.stopPerformanceLog(LOGGER, Statements.class.getName(), timerActivity, start);

      // On success the result set owns the statement, so the caller must close the result set to
      // release both.
      results.setCloseStatementOnClose();

      return results;
    } catch(SQLException e) {
      // On failure the statement is closed here, since no result set exists to close it. Errors
      // from closing are dropped so the original SQLException surfaces.
      if (statement != null) {

        try {
          statement.close();
        } catch(SQLException ex2) {
          // At this point we can do nothing else...
        }
      }

      // Log SQL errors only if requested
      if (sqlErrorLogging) {
        LOGGER.log(Level.SEVERE, e.getMessage(), e);
      }
      throw e;
    }
  }


  private void setParameters(DsProxyPreparedStatement statement, MappedProperty <?, ?, ? extends Property<?>>... parameter) throws SQLException {
    for(int i = 0; i < parameter.length; i++) {
      MappedProperty <?, ?, ? extends Property<?>> p = parameter[i];
      // JDBC parameter indexes start at 1. The varargs order must match the order of the ?
      // placeholders.
      p.setQueryParameter(statement, i + 1);
    }
  }

  @FunctionalInterface
  private interface SqlAction<T> {
    T run() throws Exception;
  }

  /**
   * Retries exactly once, and only for a broken connection. A second failure propagates even if it
   * is again a broken connection. The action must be safe to run twice.
   */
  private <T> T withReconnectRetry(DbConnection db, SqlAction<T> action) throws Exception {
    try {
      return action.run();
    } catch(Exception first) {
      if (!isBrokenConnection(first)) throw first;
      LOGGER.warning("Broken JDBC connection, reconnecting once: " + first.getMessage());
      // If reconnecting throws, that exception replaces the first one.
      db.reConnect();
      return action.run();
    }
  }


  /**
   * A failed reconnect is only logged, so the caller can still rethrow the original error.
   */
  private void reconnectIfBroken(DbConnection db, Exception error) {
    if (!isBrokenConnection(error)) return;
    LOGGER.warning("Broken JDBC connection after commit/rollback, reconnecting: " + error.getMessage());
    try {
      db.reConnect();
    } catch(Exception recon) {
      LOGGER.log(Level.WARNING, "Reconnect after broken commit/rollback failed", recon);
    }
  }


  /**
   * Walks the whole cause chain. For example, a RuntimeException wrapping an SQLException with
   * state "08006" counts as broken, because SQLSTATE class 08 is the standard connection-exception
   * class.
   */
  static boolean isBrokenConnection(Throwable throwable) {
    for(Throwable t = throwable; t != null; t = t.getCause()) {
      if (t instanceof SQLRecoverableException) return true;
      if (t instanceof SQLNonTransientConnectionException) return true;
      if (t instanceof SQLException sql) {
        String state = sql.getSQLState();
        if (state != null && state.startsWith("08")) return true;
        // This driver-specific error code is also treated as a lost connection.
        if (sql.getErrorCode() == 90067) return true;
        String msg = sql.getMessage();
        // The message test is case-insensitive, so "Session Closed" matches too.
        if (msg != null && msg.toLowerCase().contains("session closed")) return true;
      }
    }
    return false;
  }

}
