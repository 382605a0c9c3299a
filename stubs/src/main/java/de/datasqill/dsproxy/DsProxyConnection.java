/* Stand-in for the maker's library class de.datasqill.dsproxy.DsProxyConnection (not served by any registry): written from its callers in this project. */
package de.datasqill.dsproxy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Wrapper of a plain JDBC connection: hands out wrapped statements and metadata and adds the
 * session helpers the workbench uses (current schema, product name, escaping of pattern characters).
 */
public class DsProxyConnection {

    private static final Logger LOGGER = Logger.getLogger(DsProxyConnection.class.getName());

    private final Connection connection;

    private final String databaseProductName;

    DsProxyConnection(Connection connection) throws SQLException {
        this.connection = connection;
        this.databaseProductName = connection.getMetaData().getDatabaseProductName();
    }

    /**
     * Opens a JDBC connection through the {@link DriverManager}.
     *
     * @param url JDBC URL
     * @param user database user, {@code null} to take it from the properties or the URL
     * @param password password, {@code null} to take it from the properties or the URL
     * @param properties further JDBC properties, may be {@code null}
     * @return the wrapped connection
     * @throws SQLException if the connection cannot be opened
     */
    public static DsProxyConnection createConnection(String url, String user, String password, Properties properties)
            throws SQLException {
        Properties props = new Properties();
        if (properties != null) {
            props.putAll(properties);
        }
        if (user != null) {
            props.setProperty("user", user);
        }
        if (password != null) {
            props.setProperty("password", password);
        }
        LOGGER.fine("Opening JDBC connection to " + url);
        return new DsProxyConnection(DriverManager.getConnection(url, props));
    }

    public DsProxyStatement createStatement() throws SQLException {
        return new DsProxyStatement(connection.createStatement());
    }

    public DsProxyPreparedStatement prepareStatement(String sql) throws SQLException {
        return new DsProxyPreparedStatement(connection.prepareStatement(sql));
    }

    public DsProxyDatabaseMetaData getMetaData() throws SQLException {
        return new DsProxyDatabaseMetaData(connection.getMetaData());
    }

    /**
     * @return the current schema of the session
     * @throws SQLException if the schema cannot be read
     */
    public String getCurrentSchema() throws SQLException {
        return connection.getSchema();
    }

    /**
     * @return the database product name as the driver reports it, e.g. "H2", "Oracle", "PostgreSQL"
     */
    public String getDatabaseProductName() {
        return databaseProductName;
    }

    /**
     * Escapes the pattern characters {@code _} and {@code %} of a name with the search string escape of
     * the database, so the name can be passed as a {@link java.sql.DatabaseMetaData} pattern.
     *
     * @param name the name, may be {@code null}
     * @return the escaped name
     * @throws SQLException if the metadata cannot be read
     */
    public String escapeUnderline(String name) throws SQLException {
        return DsProxyDatabaseMetaData.escapeWildcards(name, connection.getMetaData().getSearchStringEscape());
    }

    public boolean getAutoCommit() throws SQLException {
        return connection.getAutoCommit();
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }

    public boolean isClosed() throws SQLException {
        return connection.isClosed();
    }

    public void close() throws SQLException {
        connection.close();
    }
}
