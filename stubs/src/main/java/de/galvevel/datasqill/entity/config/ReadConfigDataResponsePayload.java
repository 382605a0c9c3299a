/* Stand-in for the maker's library class de.galvevel.datasqill.entity.config.ReadConfigDataResponsePayload (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.entity.config;

import java.util.List;

/**
 * Response payload of READ_CONFIG_DATA: the matching rows of the global configuration.
 */
public class ReadConfigDataResponsePayload {

    /**
     * One row of the global configuration (vv_sqts_config_global).
     */
    public record ConfigValues(String config_key1, String config_key2, String config_key3, String config_key4,
            String config_value, String config_sort, String config_comment) {
    }

    private List<ConfigValues> configValues;

    public ReadConfigDataResponsePayload() {
    }

    public ReadConfigDataResponsePayload(List<ConfigValues> configValues) {
        this.configValues = configValues;
    }

    public List<ConfigValues> getConfigValues() {
        return configValues;
    }

    public void setConfigValues(List<ConfigValues> configValues) {
        this.configValues = configValues;
    }
}
