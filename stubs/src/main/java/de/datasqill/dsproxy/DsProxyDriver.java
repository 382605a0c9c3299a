/* Stand-in for the maker's library class de.datasqill.dsproxy.DsProxyDriver (not served by any registry): written from its callers in this project. */
package de.datasqill.dsproxy;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens wrapped JDBC connections.
 */
public final class DsProxyDriver {

    private DsProxyDriver() {
    }

    /**
     * Opens a JDBC connection through the {@link java.sql.DriverManager}.
     *
     * @param url JDBC URL
     * @param properties JDBC properties (user, password and further driver properties)
     * @return the wrapped connection
     * @throws SQLException if the connection cannot be opened
     */
    public static DsProxyConnection createConnection(String url, Properties properties) throws SQLException {
        return DsProxyConnection.createConnection(url, null, null, properties);
    }
}
