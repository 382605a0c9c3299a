package de.galvevel.workbench.gui.status;

import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reads the current JVM class histogram.
 */
public final class UsedObjectsHistogram
{

    /**
     * Instance count up to which application classes stay visible in the class table.
     */
    public static final int APPLICATION_MINIMUM_COUNT = 10;

    /**
     * Matches numbered rows such as " 1:  120  4800  java.lang.String (java.base)". Groups are
     * rank, instances, bytes and class name, and trailing text is ignored. Header and total lines
     * have no "N:" prefix, so they are skipped.
     */
    private static final Pattern HISTOGRAM_LINE = Pattern.compile(
            "^\\s*(\\d+):\\s+(\\d+)\\s+(\\d+)\\s+(\\S+).*$");

    private UsedObjectsHistogram() {
        super();
    }

    /**
     * Loads and sorts the current HotSpot class histogram.
     *
     * @return histogram rows sorted by bytes, then instances, then class name
     * @throws DatasqillException when the diagnostic command fails
     */
    public static List<UsedClassCount> load() throws DatasqillException {
        try {
            var objectName = new ObjectName("com.sun.management:type=DiagnosticCommand");
            var server = ManagementFactory.getPlatformMBeanServer();
            // Without the HotSpot DiagnosticCommand MBean no histogram can be read.
            if (!server.isRegistered(objectName)) {
                throw new DatasqillException(DatasqillErrorID.ERR_GUI_CLASS_HISTOGRAM,
                        "gui", "Show used objects", "UsedObjectsHistogram.load");
            }
            // The option array must be wrapped in an Object[] so the MBean receives one String[]
            // parameter instead of treating it as the argument list. An empty array requests the
            // histogram with default options.
            var response = server.invoke(objectName, "gcClassHistogram", new Object[]{new String[0]},
                    new String[]{String[].class.getName()});
            if (!(response instanceof String histogram)) {
                throw new DatasqillException(DatasqillErrorID.ERR_GUI_CLASS_HISTOGRAM,
                        "gui", "Show used objects", "UsedObjectsHistogram.load");
            }
            return parse(histogram);
        } catch (final DatasqillException e) {
            throw e;
        } catch (final Exception e) {
            throw new DatasqillException(DatasqillErrorID.ERR_GUI_CLASS_HISTOGRAM,
                    "gui", "Show used objects", "UsedObjectsHistogram.load", e);
        }
    }

    /**
     * Parses an OpenJDK Jcmd {@code GC.class_histogram} response.
     *
     * @param histogram raw histogram text
     * @return sorted class sizes and instance counts
     */
    public static List<UsedClassCount> parse(final String histogram) {
        var result = new ArrayList<UsedClassCount>();
        if (histogram == null) {
            return result;
        }
        // \R splits on any line break, including "\r\n".
        for (final String line : histogram.split("\\R")) {
            var matcher = HISTOGRAM_LINE.matcher(line);
            if (matcher.matches()) {
                // Group 2 is the instance count and group 3 the byte size, following the column
                // order of the histogram.
                result.add(new UsedClassCount(matcher.group(4),
                        Long.parseLong(matcher.group(2)),
                        Long.parseLong(matcher.group(3))));
            }
        }
        // Only the inner comparators are reversed, so bytes and instances sort descending while
        // the class name tie-break stays ascending. Calling reversed() on the whole chain would
        // flip the name order too.
        result.sort(Comparator.comparingLong(UsedClassCount::bytes).reversed()
                .thenComparing(Comparator.comparingLong(UsedClassCount::instances).reversed())
                .thenComparing(UsedClassCount::className));
        return result;
    }

    /**
     * Returns rows with at least the requested instance count.
     *
     * @param rows source histogram rows
     * @param minimumInstances inclusive instance lower bound
     * @return rows at or above the threshold
     */
    public static List<UsedClassCount> atLeast(final List<UsedClassCount> rows, final long minimumInstances) {
        var result = new ArrayList<UsedClassCount>();
        if (rows == null) {
            return result;
        }
        for (final UsedClassCount row : rows) {
            if (row.instances() >= minimumInstances) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Returns the readable Java package name extracted from a histogram class name.
     *
     * @param className readable class name or JVM descriptor-style name
     * @return package name, or an empty string for default-package classes
     */
    public static String packageName(final String className) {
        var name = toReadableName(className);
        var lastDot = name.lastIndexOf('.');
        // For "[Ljava.lang.String;" this gives "java.lang", while simpleClassName gives
        // "String[]". Nested-class '$' suffixes are kept.
        return lastDot < 0 ? "" : name.substring(0, lastDot);
    }

    /**
     * Returns the readable simple class name without its package.
     *
     * @param className readable class name or JVM descriptor-style name
     * @return simple class name, including nested-class suffixes
     */
    public static String simpleClassName(final String className) {
        var name = toReadableName(className);
        var lastDot = name.lastIndexOf('.');
        return lastDot < 0 ? name : name.substring(lastDot + 1);
    }

    /**
     * Returns the report area for a class or array descriptor.
     *
     * @param className readable histogram label or JVM descriptor
     * @return {@code de.datasqill}, {@code de.galvevel}, {@code com.sun.javafx},
     * {@code javafx}, {@code java}, {@code java.util}, {@code arrays}, or {@code other}
     */
    public static String areaOf(final String className) {
        // Object arrays are classified by their element type, and primitive arrays (null) form
        // their own area.
        var elementType = elementName(className);
        if (elementType == null) {
            return "arrays";
        }
        // The trailing dot in each prefix keeps names like "de.datasqillx.Foo" out of the area.
        if (elementType.startsWith("de.datasqill.") || "de.datasqill".equals(elementType)) {
            return "de.datasqill";
        }
        if (elementType.startsWith("de.galvevel.") || "de.galvevel".equals(elementType)) {
            return "de.galvevel";
        }
        if (elementType.startsWith("com.sun.javafx.") || "com.sun.javafx".equals(elementType)) {
            return "com.sun.javafx";
        }
        if (elementType.startsWith("javafx.") || "javafx".equals(elementType)) {
            return "javafx";
        }
        // This check must stay before the plain "java." check, because every java.util name also
        // starts with "java.".
        if (elementType.startsWith("java.util.") || "java.util".equals(elementType)) {
            return "java.util";
        }
        if (elementType.startsWith("java.") || "java".equals(elementType)) {
            return "java";
        }
        return "other";
    }

    /**
     * Builds an exact area summary over the given histogram rows.
     *
     * @param rows current filtered histogram rows
     * @return area totals with shares of all counted instances and bytes
     */
    public static UsedObjectReport report(final List<UsedClassCount> rows) {
        long instances = 0L;
        long bytes = 0L;
        // Each long[2] holds {instances, bytes}. Insertion order is irrelevant because the areas
        // are sorted afterwards.
        var totals = new LinkedHashMap<String, long[]>();
        if (rows != null) {
            for (final UsedClassCount row : rows) {
                instances += row.instances();
                bytes += row.bytes();
                var total = totals.computeIfAbsent(areaOf(row.className()), ignored -> new long[2]);
                total[0] += row.instances();
                total[1] += row.bytes();
            }
        }
        var areas = new ArrayList<UsedObjectArea>();
        for (var entry : totals.entrySet()) {
            areas.add(new UsedObjectArea(entry.getKey(), entry.getValue()[0], entry.getValue()[1],
                    percent(entry.getValue()[0], instances), percent(entry.getValue()[1], bytes)));
        }
        // Areas are ordered by bytes descending, then by area name ascending.
        areas.sort(Comparator.comparingLong(UsedObjectArea::bytes).reversed()
                .thenComparing(UsedObjectArea::area));
        return new UsedObjectReport(instances, bytes, List.copyOf(areas));
    }

    /**
     * Returns the rows displayed in the class table for a count limit.
     *
     * @param rows current histogram rows
     * @param minimumInstances lower-bound instance count selected by the user
     * @return Galvevel and Datasqill rows with at least the smaller of ten and the limit, followed by all other
     * rows at or above the limit
     */
    public static List<UsedClassCount> visibleClasses(final List<UsedClassCount> rows, final long minimumInstances) {
        var application = new ArrayList<UsedClassCount>();
        var other = new ArrayList<UsedClassCount>();
        if (rows == null) {
            return application;
        }
        // Application classes stay visible down to at most ten instances. With a limit of 1000
        // they need only 10, and with a limit of 3 they need only 3.
        var applicationMinimum = Math.min(APPLICATION_MINIMUM_COUNT, minimumInstances);
        for (final var row : rows) {
            if (isApplicationArea(areaOf(row.className()))) {
                if (row.instances() >= applicationMinimum) {
                    application.add(row);
                }
            } else if (row.instances() >= minimumInstances) {
                other.add(row);
            }
        }
        // Application rows come first, grouped by area name, then by bytes descending.
        application.sort(applicationOrder());
        other.sort(Comparator.comparingLong(UsedClassCount::bytes).reversed()
                .thenComparing(UsedClassCount::className));
        var result = new ArrayList<UsedClassCount>(application.size() + other.size());
        result.addAll(application);
        result.addAll(other);
        return result;
    }

    /**
     * Returns the class-table projection for the currently visible report areas.
     *
     * @param rows current histogram rows
     * @param minimumInstances lower-bound instance count selected by the user
     * @param selectedAreas currently enabled report areas, or an empty set to show every area
     * @return class-table rows belonging to the selected areas, preserving {@link #visibleClasses(List, long)} order
     */
    public static List<UsedClassCount> visibleClasses(final List<UsedClassCount> rows, final long minimumInstances,
            final Set<String> selectedAreas) {
        var result = visibleClasses(rows, minimumInstances);
        // A null or empty selection means no area filter.
        if (selectedAreas == null || selectedAreas.isEmpty()) {
            return result;
        }
        var filtered = new ArrayList<UsedClassCount>();
        for (final var row : result) {
            if (selectedAreas.contains(areaOf(row.className()))) {
                filtered.add(row);
            }
        }
        return filtered;
    }

    /**
     * Identifies the class-table column used for a within-area sort.
     */
    public enum ClassSort {
        /** Sort by simple class name. */
        NAME,
        /** Sort by instance count. */
        INSTANCES,
        /** Sort by retained byte size. */
        BYTES
    }

    /**
     * Keeps class rows grouped in report-area order while sorting each group by the requested column and direction.
     *
     * <p>
     * The grouping order is independent of the sort direction. Rows in areas that are not part of {@code areaOrder}
     * are appended after those groups.
     * </p>
     *
     * @param rows filtered class-table rows
     * @param areaOrder canonical report-area order
     * @param sort selected class-table sort column
     * @param ascending requested sort direction
     * @return newly ordered rows
     */
    public static List<UsedClassCount> orderLikeAreas(final List<UsedClassCount> rows, final List<String> areaOrder,
            final ClassSort sort, final boolean ascending) {
        var ordered = new ArrayList<UsedClassCount>();
        if (rows == null) {
            return ordered;
        }
        var rowComparator = classComparator(sort, ascending);
        var grouped = new HashMap<String, List<UsedClassCount>>();
        for (final var row : rows) {
            grouped.computeIfAbsent(areaOf(row.className()), ignored -> new ArrayList<>()).add(row);
        }
        var emittedAreas = new HashSet<String>();
        if (areaOrder != null) {
            for (final var area : areaOrder) {
                if (!emittedAreas.add(area)) {
                    continue;
                }
                // remove() lets each area be emitted once. Duplicate entries in areaOrder are
                // skipped, and areas without rows yield null, which appendSorted ignores.
                appendSorted(ordered, grouped.remove(area), rowComparator);
            }
        }
        // Areas not named in areaOrder follow in HashMap iteration order, which is unspecified.
        for (final var remainingRows : grouped.values()) {
            appendSorted(ordered, remainingRows, rowComparator);
        }
        return ordered;
    }

    /**
     * Formats the current histogram view as JSON.
     *
     * @param minimumInstances current lower-bound instance count
     * @param allRows rows summed into the totals and area shares
     * @param visibleRows rows listed in the classes array
     * @return JSON representation with stable fields and numeric arrays
     */
    public static String toJson(final long minimumInstances, final List<UsedClassCount> allRows,
            final List<UsedClassCount> visibleRows) {
        // Totals and percentages come from allRows, so each class bytePercent is its share of all
        // rows, not only the visible ones. For example, 250 of 1000 bytes gives "25.0".
        var report = report(allRows);
        var json = new StringBuilder();
        json.append("{\n");
        json.append("  \"minimumCount\": ").append(minimumInstances).append(",\n");
        json.append("  \"totals\": {\"instances\": ").append(report.instances())
                .append(", \"bytes\": ").append(report.bytes()).append("},\n");
        json.append("  \"areas\": [");
        appendAreas(json, report.areas());
        json.append("  ],\n");
        json.append("  \"classes\": [");
        if (visibleRows != null) {
            for (int i = 0; i < visibleRows.size(); i++) {
                if (i > 0) {
                    json.append(',');
                }
                var row = visibleRows.get(i);
                json.append("\n    {\"area\": \"").append(escapeJson(areaOf(row.className()))).append('"');
                json.append(", \"packageName\": \"").append(escapeJson(packageName(row.className()))).append('"');
                json.append(", \"className\": \"").append(escapeJson(simpleClassName(row.className()))).append('"');
                json.append(", \"instances\": ").append(row.instances());
                json.append(", \"bytes\": ").append(row.bytes());
                json.append(", \"bytePercent\": ").append(percentText(percent(row.bytes(), report.bytes())));
                json.append('}');
            }
        }
        // The closing newline is written only when classes were listed, so an empty array stays on
        // one line.
        if (visibleRows != null && !visibleRows.isEmpty()) {
            json.append('\n');
        }
        json.append("  ]\n");
        json.append("}\n");
        return json.toString();
    }

    /**
     * Calculates a share of a total without creating undefined values for empty snapshots.
     *
     * @param value area value
     * @param total total value
     * @return percentage from zero to one hundred
     */
    public static double percent(final long value, final long total) {
        // A zero or negative total yields 0.0 instead of NaN or Infinity, neither of which is
        // valid JSON. For example, 1 of 3 gives 33.33..., printed as "33.3".
        return total <= 0L ? 0.0d : value * 100.0d / total;
    }

    private static java.util.Comparator<UsedClassCount> classComparator(final ClassSort sort,
            final boolean ascending) {
        // A null sort falls back to bytes.
        var selectedSort = sort == null ? ClassSort.BYTES : sort;
        java.util.Comparator<UsedClassCount> comparator = switch (selectedSort) {
            case INSTANCES -> Comparator.comparingLong(UsedClassCount::instances);
            case NAME -> Comparator.comparing(row -> simpleClassName(row.className()),
                    String.CASE_INSENSITIVE_ORDER);
            case BYTES -> Comparator.comparingLong(UsedClassCount::bytes);
        };
        if (!ascending) {
            comparator = comparator.reversed();
        }
        // The direction only affects the primary column. The simple-name tie-break always stays
        // ascending and ignores case.
        return comparator.thenComparing(row -> simpleClassName(row.className()),
                String.CASE_INSENSITIVE_ORDER);
    }

    private static void appendSorted(final List<UsedClassCount> target, final List<UsedClassCount> rows,
            final java.util.Comparator<UsedClassCount> comparator) {
        if (rows == null) {
            return;
        }
        rows.sort(comparator);
        target.addAll(rows);
    }

    private static boolean isApplicationArea(final String area) {
        return "de.galvevel".equals(area) || "de.datasqill".equals(area);
    }

    private static java.util.Comparator<UsedClassCount> applicationOrder() {
        return Comparator.comparing((UsedClassCount row) -> areaOf(row.className()))
                .thenComparing(Comparator.comparingLong(UsedClassCount::bytes).reversed())
                .thenComparing(UsedClassCount::className);
    }

    private static String toReadableName(final String className) {
        if (className == null || className.isEmpty()) {
            return "";
        }
        int dimensions = 0;
        while (dimensions < className.length() && className.charAt(dimensions) == '[') {
            dimensions += 1;
        }
        var base = className.substring(dimensions);
        // Array descriptors become source-style names, for example "[[Ljava.lang.String;" becomes
        // "java.lang.String[][]" and "[I" becomes "int[]". The length check rejects a bare "L;",
        // which then stays as written.
        var name = dimensions > 0 && base.startsWith("L") && base.endsWith(";") && base.length() > 2
                ? stripLambdaIdentity(base.substring(1, base.length() - 1))
                : dimensions > 0 && base.length() == 1
                ? primitiveName(base.charAt(0))
                : stripLambdaIdentity(base);
        var result = new StringBuilder(name);
        for (int i = 0; i < dimensions; i++) {
            result.append("[]");
        }
        return result.toString();
    }

    private static String stripLambdaIdentity(final String className) {
        // Everything from the first '/' is cut off, so "Foo$$Lambda/123" and "Foo$$Lambda/456"
        // both read as "Foo$$Lambda".
        var lambdaIdentity = className.indexOf('/');
        return lambdaIdentity < 0 ? className : className.substring(0, lambdaIdentity);
    }

    private static String primitiveName(final char descriptor) {
        return switch (descriptor) {
            case 'B' -> "byte";
            case 'C' -> "char";
            case 'D' -> "double";
            case 'F' -> "float";
            case 'I' -> "int";
            case 'J' -> "long";
            case 'S' -> "short";
            case 'Z' -> "boolean";
            // Unknown descriptor characters are returned unchanged.
            default -> String.valueOf(descriptor);
        };
    }

    private static String elementName(final String className) {
        if (className == null) {
            // A null name yields "other", which matches no known prefix and so ends up in the
            // "other" area.
            return "other";
        }
        var current = className;
        while (current.startsWith("[")) {
            current = current.substring(1);
        }
        // Reference comparison is deliberate: current is still the same object only when no
        // leading '[' was stripped, so non-array names are returned unchanged. Primitive arrays
        // such as "[I" fall through to null, which areaOf reports as "arrays".
        if (current == className) {
            return className;
        }
        if (current.startsWith("L") && current.endsWith(";") && current.length() > 2) {
            return current.substring(1, current.length() - 1);
        }
        return null;
    }

    private static void appendAreas(final StringBuilder json, final List<UsedObjectArea> areas) {
        for (int i = 0; i < areas.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            var area = areas.get(i);
            json.append("\n    {\"area\": \"").append(escapeJson(area.area())).append('"');
            json.append(", \"instances\": ").append(area.instances());
            json.append(", \"instancePercent\": ").append(percentText(area.instancePercent()));
            json.append(", \"bytes\": ").append(area.bytes());
            json.append(", \"bytePercent\": ").append(percentText(area.bytePercent())).append('}');
        }
        if (!areas.isEmpty()) {
            json.append('\n');
        }
    }

    private static String percentText(final double value) {
        // Locale.US keeps '.' as the decimal separator, so a comma-decimal default locale cannot
        // break the JSON numbers.
        return String.format(Locale.US, "%.1f", value);
    }

    private static String escapeJson(final String value) {
        if (value == null) {
            return "";
        }
        var result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '"' || ch == '\\') {
                result.append('\\').append(ch);
            } else if (ch == '\n') {
                result.append("\\n");
            } else if (ch == '\r') {
                result.append("\\r");
            } else if (ch == '\t') {
                result.append("\\t");
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }

}
