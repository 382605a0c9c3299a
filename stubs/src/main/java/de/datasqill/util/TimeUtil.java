/* Stand-in for the maker's library class de.datasqill.util.TimeUtil (not served by any registry): written from its callers in this project. */
package de.datasqill.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Formats points in time for display.
 */
public final class TimeUtil {

    private static final DateTimeFormatter DISPLAY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private TimeUtil() {
    }

    /**
     * @param dateTime the point in time, may be {@code null}
     * @return the text {@code yyyy-MM-dd HH:mm:ss}, or an empty text for {@code null}
     */
    public static String format(LocalDateTime dateTime) {
        return dateTime == null ? "" : DISPLAY_FORMAT.format(dateTime);
    }
}
