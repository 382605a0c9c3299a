/* Stand-in for the maker's library class de.datasqill.security.properties.DatasqillProperties (not served by any registry): written from its callers in this project. */
package de.datasqill.security.properties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Applies the SSL settings of the datasqill Auth client.
 */
public final class DatasqillProperties {

    private static final Logger LOGGER = Logger.getLogger(DatasqillProperties.class.getName());

    private static final String SSL_PREFIX = "javax.net.ssl.";

    private DatasqillProperties() {
    }

    /**
     * Reads a properties file (e.g. {@code datasqill-auth.properties}) and sets each of its
     * {@code javax.net.ssl.*} entries (trustStore, trustStorePassword, keyStore ...) as system property.
     *
     * @param path the properties file
     * @throws IOException if the file cannot be read
     */
    public static void loadDatasqillProperties(String path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            properties.load(in);
        }
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(SSL_PREFIX)) {
                System.setProperty(name, properties.getProperty(name).trim());
                LOGGER.config("Set " + name + " from " + path);
            }
        }
    }
}
