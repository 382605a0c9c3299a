package de.galvevel.workbench.db.jdbc;

import de.datasqill.dsproxy.DsProxyConnection;
import de.datasqill.dsproxy.DsProxyDriver;
import de.datasqill.dsproxy.DsProxyStatement;
import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.crypto.AES;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;

import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

/**
 * Handle the Connections to the Database.
 *
 */
public class Connections {

  /** Logger */
  private final static Logger LOGGER = Logger.getLogger(Connections.class.getName());

  /**
   * Used only to decrypt passwords of connections that have an id.
   */
  @Inject
  private AES aes;

  /** List of DbConnections */
  private final List <DbConnection> dbConnectionList = new LinkedList <> ();


  /**
   * Constructor
   */
  public Connections() {
    LOGGER.config("Constructor called");
  }


  /**
   * @return the connection to the configuration database (the local settings), opened on first use
   */
  public DbConnection getConfigDB() {
    return ConfigModel.getInstance().getConfig();
  }


  /**
   * Close all opened Connections (called on PreDestroy).
   * 
   * @throws SQLException In case of problems...
   * @see #closeConnection(DbConnection)
   */
  @PreDestroy
  public void closeConnections() throws SQLException {
    // The iterator's remove is used because calling closeConnection inside this loop would change
    // the list while it is being iterated.
    for (Iterator <DbConnection> i = dbConnectionList.iterator(); i.hasNext(); ) {
      DbConnection db = i.next();
      // If closing throws, the loop stops there. The failing entry and all later ones stay in the
      // list.
      closeConnectionWoRemove(db);
      i.remove();
    }
  }


  /**
   * Close a Connection to the Database
   * 
   * @param db DbConnection to be Closed
   * @throws SQLException In case of problems
   */
  public void closeConnection(DbConnection db) throws SQLException {
    closeConnectionWoRemove(db);
    // Reached only when closing did not throw. On an SQLException the entry stays listed, but its
    // connection is already set to null.
    dbConnectionList.remove(db);
  }


  /**
   * Close a Connection to the Database without removing it from the list of connections
   * 
   * @param db DbConnection to be Closed
   * @throws SQLException In case of problems
   */
  private void closeConnectionWoRemove(DbConnection db) throws SQLException {
    if (db == null) return;
    LOGGER.info("Closing connection \"" + db + "\" ...");

    DsProxyConnection conn = db.getConnection();

    try {
      if (conn != null && !conn.isClosed()) {
        conn.close();
        LOGGER.info("Connection \"" + db + "\" closed");
      }
    } finally {
      // The handle is cleared even when close fails, so the DbConnection never keeps a connection
      // that failed to close.
      db.setConnection(null);
    }
  }


  /**
   * Create the Connection to the Database.
   * 
   * <b>In Case of Errors opening the Connection it will raise an Alert with the Error Message</b>
   * 
   * @param db The DbConnection to be created
   * @return The param
   * @throws DatasqillException In case of problems
   */
  public DbConnection createConnection(DbConnection db) throws DatasqillException {
    return createConnection(db, true);
  }


  /**
   * Create the Connection to the Database.
   * 
   * <b>In Case of Errors opening the Connection it will raise an Alert with the Error Message<br/>
   * excpet the parameter is set to FALSE</b>
   * 
   * @param db The DbConnection to be created
   * @param showDialog <b>TRUE :</b>In case of Error raise an Alert. <b>FALSE :</b>In case of Error do <b>NOT</b> raise an Alert. The Exception will happen in all cases...
   * @return The param
   * @throws DatasqillException In case of problems
   */
  public DbConnection createConnection(DbConnection db, boolean showDialog) throws DatasqillException {
    DsProxyConnection connection = null;
    // The login timeout is a process-wide DriverManager setting. It is saved here and restored in
    // finally, so other callers keep their value.
    int previousLoginTimeout = DriverManager.getLoginTimeout();

    try {
      DriverManager.setLoginTimeout(5);

      String pwdPlainText = null;
      // Connections with an id keep an AES-encrypted password. Only the id-less config database
      // holds its password as given.
      if (db.getMappedPK().getIdMappedProperty().isValueNull()) {
        // this is the case if the config db is used
        pwdPlainText = db.getPwd();
      } else {
        pwdPlainText = aes.decrypt(db.getPwd());
      }

      // Set JDBC connection properties
      Properties props = connectionProperties(db.getUsr(), pwdPlainText);

      // Building JDBC connection ...
      connection = DsProxyDriver.createConnection(db.getUrl(), props);

      // Auto-commit is off, so work on this connection becomes permanent only through an explicit
      // commit.
      connection.setAutoCommit(false);

      // Set the current user in the database connection if the user already exists
      if (!db.getMappedPK().getIdMappedProperty().isValueNull()) {
        // Note: this is done only for connections with an id (not for the config database)
        Authorization auth = BeanProvider.getBean(Authorization.class);
        User user = auth.getUser();
        // With no logged-in user the session variables are not set. Failures inside setUser are
        // only logged and do not stop the opening.
        if (user != null) setUser(connection, db.getName(), user);
      }

      // Log the database and driver metadata
      checkMetadata(showDialog, connection);

    } catch (SQLException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      String target = connectionTarget(db);
      DatasqillError datasqillError = new DatasqillError(
          DatasqillErrorID.ERR_LOAD_CONNECTIONS_BY_GUI,
          "gui",
          "Open database connection",
          Connections.class.getName(),
          e);
      datasqillError.setErrorMessage(unreachableDatabaseMessage(db));
      DatasqillException datasqillException = new DatasqillException(datasqillError);
      if (showDialog) {
        // The dialog is queued on the JavaFX thread, while the exception is thrown right away. The
        // caller sees the exception before the dialog appears.
        Platform.runLater(() -> DialogDefault.errorDialog("Open database connection", target, datasqillException));
      }
      throw datasqillException;
    } catch (UnsatisfiedLinkError e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      // UnsatisfiedLinkError is an Error, not an Exception. It is caught here so a missing native
      // driver library reaches callers as a DatasqillException.
      if (showDialog) Platform.runLater(() -> DialogDefault.errorDialog("Load database driver", connectionTarget(db), new Exception(e)));
      DatasqillError datasqillError = new DatasqillError(
          DatasqillErrorID.ERR_UNKNOWN,
          "gui",
          "Load connections during Start-up.",
          Connections.class.getName(),
          e);
      throw new DatasqillException(datasqillError);
    } finally {
      // Runs on success and on every failure, so the 5-second limit applies only while this
      // connection opens.
      DriverManager.setLoginTimeout(previousLoginTimeout);
    }

    // ----------------------------
    // Return DbConnection
    // ----------------------------

    db.setConnection(connection);
    // Only reached on success. On failure the db keeps its previous connection and open flag.
    db.setOpen(true);
    LOGGER.config("Connection " + db + " built. Talk to the db ...");

    // Checked with DbConnection.equals, so reopening the same db does not list it twice.
    if (!dbConnectionList.contains(db)) dbConnectionList.add(db);

    return db;
  }


  /**
   * Read the Metadata of the Connection and log the database and driver versions.
   * 
   * @param showDialog <b>TRUE :</b>In case of Error raise an Alert. <b>FALSE :</b>In case of Error do <b>NOT</b> raise an Alert. The Exception will happen in all cases...
   * @param connection The Connection to be checked
   * @throws SQLException In case of any Database related Problems
   */
  private static void checkMetadata(boolean showDialog, DsProxyConnection connection) throws SQLException {
    try {
      DatabaseMetaData databaseMetaData = connection.getMetaData();
      LOGGER.info("Connecting to DB: database = '"
          + databaseMetaData.getDatabaseProductName()
          + "', version = '"
          + databaseMetaData.getDatabaseProductVersion()
          + "' driver = '"
          + databaseMetaData.getDriverName()
          + "', version = '"
          + databaseMetaData.getDriverMajorVersion()
          + "."
          + databaseMetaData.getDriverMinorVersion()
          + "', versionDetail = '"
          + databaseMetaData.getDriverVersion()
          + "'");
    } catch (SQLException e) {
      String activity = "Read database metadata";
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
      if (showDialog) {
        Platform.runLater(() -> DialogDefault.errorDialog(activity, e));
      }
      // The exception is rethrown, so createConnection's own SQLException handler also runs. With
      // showDialog true a second dialog is queued there.
      throw e;
    }
  }


  /**
   * Test the Connection to the Database.<br/>
   * 
   * This opens the Connection and closes it again, it only tests if we are able to open a Connection.
   * 
   * <b>In Case of Errors no Alert is raised</b>
   * 
   * @param db The DbConnection to be tested
   * @return TRUE - the connection is fully functional, otherwise raise the Exception with error stack trace...
   * @throws Exception In case of Error opening the connection.
   */
  public boolean testConnection(DbConnection db) throws Exception {
    // No dialog is shown. On failure the exception propagates before closeConnection and the db is
    // not added to the list. On success it is added and then removed again.
    createConnection(db, false);
    closeConnection(db);
    return true;
  }


  /**
   * Set the user in the Database connection. This can be used to track database activity.
   * TODO: Adjust this section if more or less databases must be supported.
   * 
   * @param connection DB connection
   * @param dbName the databases name
   * @param user the user to set
   */
  private void setUser(DsProxyConnection connection, String dbName, User user) {
    String setUser = null;
    String setUserId = null;
    // Escape single quotes, the name is put into SQL string literals
    String userName = (user.getFirstName() + " " + user.getLastName()).replace("'", "''");
    // The product name selects the SQL dialect. Any other database gets no user set.
    if ("Oracle".equals(connection.getDatabaseProductName())) {
      setUser = "BEGIN pg_sqtx_transaction.username := '" + userName + "'; END;";
    } else if ("H2".equals(connection.getDatabaseProductName())) {
      setUser = "SET @DS_USER='" + userName + "'";
      // H2 also receives the user id, as a second statement on the same Statement after the name.
      setUserId = "SET @DS_USER_ID=" + user.getMappedPK().getId();
    } else if ("PostgreSQL".equals(connection.getDatabaseProductName())) {
      // The parameters are set directly in the statement instead of using a prepared statement.
      setUser = "CALL pr_sqdv_add_or_replace_var('user', " + user.getMappedPK().getId() + ", '" + userName + "')";
    }

    if (setUser != null) {
      try (DsProxyStatement st = connection.createStatement()) {
        st.execute(setUser);
        if (setUserId != null) {
          st.execute(setUserId);
        }
      } catch (SQLException ignored) {
        // The failure is logged only at config level, and opening the connection continues.
        LOGGER.config("Could not SET @DS_USER, @DS_USER_ID on db \"" + dbName + "\": " + ignored.getMessage());
      }

    }
  }


  /**
   * Build the connection Properties for JDBC, considering the additional JDBC properties of the configuration.
   * 
   * @param user The database user
   * @param password The user password
   * @return Connection properties
   */
  private Properties connectionProperties(String user, String password) {
    Properties props = new Properties();

    // Set standard JDBC properties for password access if provided
    if (user != null && password != null) {
      // Credentials are set only when both are present. Otherwise the driver must get them from
      // the URL or other properties.
      props.setProperty("user", user);
      props.setProperty("password", password);
    }

    // Set additional JDBC properties from configuration file
    Map <String, String> jdbcProperties = ConfigModel.getInstance().getJdbcProperties();
    if (jdbcProperties == null || jdbcProperties.isEmpty()) return props;

    for (Map.Entry <String, String> property : jdbcProperties.entrySet()) {
      String key = property.getKey();
      if (key == null || key.isBlank()) continue;

      // Keys are trimmed, so " fetchSize " is stored as "fetchSize".
      String trimmedKey = key.trim();
      // Skipped case-insensitively, so configured extra properties can never replace the
      // credentials set above.
      if ("user".equalsIgnoreCase(trimmedKey) || "password".equalsIgnoreCase(trimmedKey)) continue;

      // Properties extends Hashtable, which rejects null values, so a null value is stored as an
      // empty string.
      String value = property.getValue() == null ? "" : property.getValue();
      props.setProperty(trimmedKey, value);
    }

    return props;
  }


  /**
   * Build a user readable connection target label for dialogs.
   *
   * @param db Database connection for which the connection is being opened
   * @return Readable connection target with the connection name and, if present, its id
   */
  private static String connectionTarget(DbConnection db) {
    // A null db gives a null label.
    if (db == null) return null;

    StringBuilder target = new StringBuilder();
    target.append(db.getName());

    if (db.getMappedPK() != null
        && !db.getMappedPK().getIdMappedProperty().isValueNull()) {
      // For example, name "Sales" with id 12 gives "Sales (12)". The id-less config database shows
      // the name only.
      target.append(" (").append(db.getId()).append(")");
    }

    return target.toString();
  }


  /**
   * Build a user friendly error message for JDBC connection problems.
   *
   * @param db Database connection for which the connection | authentication has failed
   * @return user friendly error message
   */
  private static String unreachableDatabaseMessage(DbConnection db) {
    if (db == null) {
      return DatasqillErrorID.ERR_LOAD_CONNECTIONS_BY_GUI.getErrorMessage();
    }

    String database = "Config database";
    if (db.getMappedPK() != null && !db.getMappedPK().getIdMappedProperty().isValueNull()) {
      database = "Database \"" + db.getName() + "\" (" + db.getId() + ")";
    }

    return database + " is not reachable or wrong connection parameters are used.";
  }

}
