/* Stand-in for the maker's library class de.datasqill.security.client.TokenProvider (not served by any registry): written from its callers in this project. */
package de.datasqill.security.client;

import de.datasqill.errorhandling.DatasqillException;

/**
 * Gives the JWT the library sends when a caller passes none; the program implements it as a Spring bean.
 */
public interface TokenProvider {

    /**
     * @return the current JWT
     * @throws DatasqillException if no token can be had
     */
    String getToken() throws DatasqillException;
}
