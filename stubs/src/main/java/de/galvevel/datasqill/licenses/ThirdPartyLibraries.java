/* Stand-in for the maker's library class de.galvevel.datasqill.licenses.ThirdPartyLibraries (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.licenses;

import com.fasterxml.jackson.core.type.TypeReference;

import de.galvevel.datasqill.json.JsonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the list of third-party libraries and their licences from the class path resource
 * {@value #RESOURCE} (a JSON list of {@link Dependency}).
 */
public class ThirdPartyLibraries {

    private static final Logger LOGGER = Logger.getLogger(ThirdPartyLibraries.class.getName());

    static final String RESOURCE = "/de/galvevel/datasqill/licenses/dependencies.json";

    /**
     * @return the dependencies, empty if the list cannot be read
     */
    public List<Dependency> readDependencies() {
        try (InputStream in = ThirdPartyLibraries.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                LOGGER.warning("Dependency list " + RESOURCE + " not found");
                return List.of();
            }
            return JsonMapper.objectMapper().readValue(in, new TypeReference<List<Dependency>>() {
            });
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot read the dependency list " + RESOURCE, e);
            return List.of();
        }
    }
}
