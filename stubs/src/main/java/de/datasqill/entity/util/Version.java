/* Stand-in for the maker's library class de.datasqill.entity.util.Version (not served by any registry): written from its callers in this project. */
package de.datasqill.entity.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;

/**
 * A dotted version number such as {@code 1.2.10}. Versions compare part by part: numeric parts as
 * numbers, other parts as text, missing parts count as 0 (so {@code 1.2} equals {@code 1.2.0}).
 */
public class Version implements Comparable<Version> {

    private final String version;

    private final List<String> parts;

    @JsonCreator
    public Version(String version) {
        this.version = version == null ? "" : version.trim();
        this.parts = List.of(this.version.split("[.\\-]"));
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.size(), other.parts.size());
        for (int i = 0; i < length; i++) {
            int result = comparePart(part(i), other.part(i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * @param other the version to compare with
     * @return {@code true} if this version comes after the other
     */
    public boolean isHigherThan(Version other) {
        return compareTo(other) > 0;
    }

    /**
     * @return the next version: the last numeric part raised by one (e.g. {@code 1.2.9 -> 1.2.10}), or
     *         {@code .1} appended when there is no numeric part
     */
    public String incrementVersion() {
        String[] split = version.split("\\.", -1);
        for (int i = split.length - 1; i >= 0; i--) {
            if (isNumber(split[i])) {
                split[i] = Long.toString(Long.parseLong(split[i]) + 1);
                return String.join(".", split);
            }
        }
        return version.isEmpty() ? "1" : version + ".1";
    }

    private String part(int index) {
        return index < parts.size() ? parts.get(index) : "0";
    }

    private static int comparePart(String a, String b) {
        if (isNumber(a) && isNumber(b)) {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        }
        if (isNumber(a) != isNumber(b)) {
            // a release number comes after a qualifier such as "SNAPSHOT"
            return isNumber(a) ? 1 : -1;
        }
        return a.compareToIgnoreCase(b);
    }

    private static boolean isNumber(String part) {
        return !part.isEmpty() && part.length() < 19 && part.chars().allMatch(Character::isDigit);
    }

    @JsonValue
    @Override
    public String toString() {
        return version;
    }
}
