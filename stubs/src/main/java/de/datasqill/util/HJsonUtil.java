/* Stand-in for the maker's library class de.datasqill.util.HJsonUtil (not served by any registry): written from its callers in this project. */
package de.datasqill.util;

import com.fasterxml.jackson.core.type.TypeReference;

import de.galvevel.datasqill.json.JsonMapper;

import java.io.IOException;
import java.util.List;

import org.hjson.JsonArray;
import org.hjson.JsonValue;
import org.hjson.ParseException;
import org.hjson.Stringify;

/**
 * Reads and writes objects as HJSON (through JSON and the shared Jackson mapper).
 */
public final class HJsonUtil {

    private static final String INDENT = "  ";

    private HJsonUtil() {
    }

    /**
     * @param hjson the HJSON text
     * @param type the class of the result
     * @return the object
     * @throws IOException if the text is no valid HJSON of that type
     */
    public static <T> T read(String hjson, Class<T> type) throws IOException {
        return JsonMapper.objectMapper().readValue(toJson(hjson), type);
    }

    /**
     * @param hjson the HJSON text
     * @param type the type of the result
     * @return the object
     * @throws IOException if the text is no valid HJSON of that type
     */
    public static <T> T read(String hjson, TypeReference<T> type) throws IOException {
        return JsonMapper.objectMapper().readValue(toJson(hjson), type);
    }

    /**
     * @param value the object
     * @return the object as HJSON
     * @throws IOException if the object cannot be written
     */
    public static String write(Object value) throws IOException {
        String json = JsonMapper.objectMapper().writeValueAsString(value);
        return JsonValue.readJSON(json).toString(Stringify.HJSON);
    }

    /**
     * Writes texts as the body of an HJSON list, without the brackets: one entry a line, texts with
     * several lines as {@code '''} blocks. Reading {@code "[\n" + body + "\n]"} gives the texts back.
     *
     * @param texts the texts
     * @return the list body
     * @throws IOException never for texts; declared like the other writers
     */
    public static String writeToReadableList(List<String> texts) throws IOException {
        JsonArray array = new JsonArray();
        for (String text : texts) {
            array.add(text);
        }
        String[] lines = array.toString(Stringify.HJSON).split("\n", -1);
        StringBuilder body = new StringBuilder();
        // the first and the last line are the brackets
        for (int i = 1; i < lines.length - 1; i++) {
            String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
            if (i > 1) {
                body.append('\n');
            }
            body.append(line.startsWith(INDENT) ? line.substring(INDENT.length()) : line);
        }
        return body.toString();
    }

    private static String toJson(String hjson) throws IOException {
        try {
            return JsonValue.readHjson(hjson).toString();
        } catch (ParseException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
