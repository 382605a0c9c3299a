/* Stand-in for the maker's library class de.galvevel.datasqill.repository.DsRepository (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.repository;

import de.galvevel.datasqill.json.JsonMapper;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionData;

import java.io.IOException;

/**
 * The connections repository document: exported by EXPORT_CONNECTIONS_SCRIPT, written by DEPLOY_REPOSITORY.
 */
public class DsRepository {

    private DsConnectionData connectionData;

    public DsRepository() {
    }

    /**
     * Reads a repository from its JSON text.
     *
     * @param json the JSON document
     * @return the repository
     * @throws IOException if the text is no repository document
     */
    public static DsRepository fromJSONString(String json) throws IOException {
        return JsonMapper.objectMapper().readValue(json, DsRepository.class);
    }

    public DsConnectionData getConnectionData() {
        return connectionData;
    }

    public void setConnectionData(DsConnectionData connectionData) {
        this.connectionData = connectionData;
    }
}
