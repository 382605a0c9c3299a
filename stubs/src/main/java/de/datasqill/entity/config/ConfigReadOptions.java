/* Stand-in for the maker's library class de.datasqill.entity.config.ConfigReadOptions (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.config;

/**
 * The four keys of a configuration value (CONFIG_KEY1..CONFIG_KEY4).
 */
public record ConfigReadOptions(String key1, String key2, String key3, String key4) {
}
