/* Stand-in for the maker's library class de.datasqill.entity.deployment.DsdbConverter (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.deployment;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Locale;

import org.hjson.JsonValue;
import org.hjson.ParseException;
import org.hjson.Stringify;

/**
 * Converts the text of a .dsdb deployment document (HJSON or JSON) into a {@link DeploymentEntity} that the
 * deployment editor can show: the object and the current version are always present, a missing object name is
 * taken from the artifact or file name, a missing current version number is "1".
 */
public final class DsdbConverter {

    private static final String DSDB_EXTENSION = ".dsdb";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private DsdbConverter() {
    }

    /**
     * @param dsdbText the content of the .dsdb document
     * @param name     the artifact name or the file name (a ".dsdb" ending is dropped); used when the document
     *                 names no object
     * @return the deployment document
     * @throws IOException if the text is no valid HJSON/JSON document of a deployment object
     */
    public static DeploymentEntity convertDsdb(String dsdbText, String name) throws IOException {
        String json;
        try {
            json = JsonValue.readHjson(dsdbText).toString(Stringify.PLAIN);
        } catch (ParseException e) {
            throw new IOException("Invalid dsdb document: " + e.getMessage(), e);
        }
        DeploymentEntity deploymentEntity = MAPPER.readValue(json, DeploymentEntity.class);
        if (deploymentEntity == null) {
            throw new IOException("Empty dsdb document");
        }
        if (deploymentEntity.getObject() == null) {
            deploymentEntity.setObject(new DeploymentObjectSpec());
        }
        String objectName = deploymentEntity.getObject().getName();
        if ((objectName == null || objectName.isBlank()) && name != null) {
            deploymentEntity.getObject().setName(withoutDsdbExtension(name));
        }
        if (deploymentEntity.getCurrent() == null) {
            deploymentEntity.setCurrent(new DeploymentVersionEntry());
        }
        if (deploymentEntity.getCurrent().getVersion() == null) {
            deploymentEntity.getCurrent().setVersion("1");
        }
        return deploymentEntity;
    }

    private static String withoutDsdbExtension(String name) {
        if (name.toLowerCase(Locale.ROOT).endsWith(DSDB_EXTENSION)) {
            return name.substring(0, name.length() - DSDB_EXTENSION.length());
        }
        return name;
    }
}
