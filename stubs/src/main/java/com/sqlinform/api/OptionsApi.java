/* Stand-in for the commercial formatter class com.sqlinform.api.OptionsApi (SQLinForm, not served by any registry): written from its callers in this project; the formatting is done by com.github.vertical-blank:sql-formatter. */
package com.sqlinform.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.vertical_blank.sqlformatter.core.FormatConfig;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

import java.util.logging.Logger;

/**
 * Options of the SQL formatter. Defaults: dialect {@code StandardSql}, indent of two spaces, keywords as
 * written, lines of at most 50 characters, one empty line between queries.
 */
public class OptionsApi {

    private static final Logger LOGGER = Logger.getLogger(OptionsApi.class.getName());

    private Dialect dialect = Dialect.StandardSql;

    private String indent = FormatConfig.DEFAULT_INDENT;

    private boolean uppercase;

    private int maxColumnLength = FormatConfig.DEFAULT_COLUMN_MAX_LENGTH;

    private int linesBetweenQueries = 1;

    /**
     * Reads the options from a JSON object with the optional fields {@code dialect} (e.g. "PlSql",
     * "PostgreSql", "StandardSql", any case, or an alias like "pl/sql"), {@code indent} (text or number of
     * spaces), {@code uppercase}, {@code maxColumnLength} and {@code linesBetweenQueries}. Fields that are not
     * given keep their value.
     *
     * @param json the options as JSON
     * @return {@code null} if the options were read, otherwise an error text
     */
    public String json2Table(String json) {
        JsonNode root;
        try {
            root = new ObjectMapper().readTree(json);
        } catch (JsonProcessingException e) {
            return "INVALID_JSON: " + e.getOriginalMessage();
        }
        if (root == null || !root.isObject()) {
            return "INVALID_JSON: no JSON object";
        }
        if (root.hasNonNull("dialect")) {
            String name = root.get("dialect").asText();
            Dialect found = Dialect.nameOf(name).orElse(null);
            if (found == null) {
                return "UNKNOWN_DIALECT: " + name;
            }
            dialect = found;
        }
        if (root.hasNonNull("indent")) {
            JsonNode node = root.get("indent");
            indent = node.isNumber() ? " ".repeat(node.asInt()) : node.asText();
        }
        if (root.hasNonNull("uppercase")) {
            uppercase = root.get("uppercase").asBoolean();
        }
        if (root.hasNonNull("maxColumnLength")) {
            maxColumnLength = root.get("maxColumnLength").asInt(maxColumnLength);
        }
        if (root.hasNonNull("linesBetweenQueries")) {
            linesBetweenQueries = root.get("linesBetweenQueries").asInt(linesBetweenQueries);
        }
        LOGGER.config("SQL formatter options: dialect " + dialect + ", uppercase " + uppercase);
        return null;
    }

    Dialect dialect() {
        return dialect;
    }

    FormatConfig formatConfig() {
        return FormatConfig.builder()
                .indent(indent)
                .uppercase(uppercase)
                .maxColumnLength(maxColumnLength)
                .linesBetweenQueries(linesBetweenQueries)
                .build();
    }
}
