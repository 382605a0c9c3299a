/* Stand-in for the maker's library class de.galvevel.datasqill.json.JsonMapper (not served by any registry): written from its callers in this project. */
package de.galvevel.datasqill.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * The shared Jackson {@link ObjectMapper} of the workbench: java.time values as ISO strings, unknown
 * properties are ignored.
 */
public final class JsonMapper {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private JsonMapper() {
    }

    /**
     * @return the shared mapper
     */
    public static ObjectMapper objectMapper() {
        return OBJECT_MAPPER;
    }

    /**
     * Reads a JSON text into an object.
     *
     * @param json the JSON text
     * @param type the class of the result
     * @return the object
     * @throws JsonProcessingException if the text is no valid JSON of that type
     */
    public static <T> T fromJson(String json, Class<T> type) throws JsonProcessingException {
        return OBJECT_MAPPER.readValue(json, type);
    }

    /**
     * Writes an object as indented JSON.
     *
     * @param value the object
     * @return the JSON text
     * @throws JsonProcessingException if the object cannot be written
     */
    public static String toPrettyJson(Object value) throws JsonProcessingException {
        return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    }
}
