package de.galvevel.workbench.gui.util;

import java.io.File;

/**
 * Utility class for filename operations.
 * <p>
 * Provides common file-related utility methods that are useful across
 * the codebase, such as extension extraction.
 * </p>
 */
public class FilenameUtils {

    /**
     * Private constructor to prevent instantiation.
     */
    private FilenameUtils() {
    }

    /**
     * Extracts the file extension from a filename.
     * <p>
     * Returns the text after the last dot in the filename, or an empty string
     * if no valid extension can be found. A valid extension must have at
     * least one character before the dot.
     * </p>
     *
     * @param fileName The filename to extract the extension from.
     * @return The file extension without the leading dot, or empty string.
     */
    public static String getExtension(final String fileName) {

        // A null fileName throws NullPointerException; no null check is made here.
        final String fileExtension;
        final int dotIndex;

        dotIndex = fileName.lastIndexOf('.');

        // Index 0 means the only dot leads the name, so ".bashrc" yields "". "archive.tar.gz"
        // yields "gz", and "name." yields "" because nothing follows the dot.
        if (dotIndex > 0) {
            fileExtension = fileName.substring(dotIndex + 1);
        } else {
            fileExtension = "";
        }

        return fileExtension;
    }

    /**
     * Removes the given extension (case-insensitive) from the end of a filename.
     * <p>
     * The filename is returned unchanged if the extension is null or empty,
     * if the filename does not end with it, or if nothing would remain.
     * </p>
     *
     * @param fileName  The filename to strip.
     * @param extension The extension without the leading dot.
     * @return The filename without the extension suffix.
     */
    public static String removeExtensionSuffix(final String fileName, final String extension) {

        if (extension == null || extension.isEmpty()) {
            return fileName;
        }

        final String suffix = "." + extension;
        // The strict length check keeps at least one character, so ".sql" with extension "sql" is
        // returned unchanged, while "query.SQL" becomes "query".
        if (fileName.length() > suffix.length()
                && fileName.regionMatches(true, fileName.length() - suffix.length(), suffix, 0, suffix.length())) {
            return fileName.substring(0, fileName.length() - suffix.length());
        }
        return fileName;
    }

    /**
     * Removes one occurrence of a doubled extension (e.g. "name.ext.ext")
     * from the end of a file name, compared case-insensitively.
     *
     * @param file      The file to check.
     * @param extension The extension without the leading dot.
     * @return A file with a single extension, or the given file if unchanged.
     */
    public static File fixDuplicateExtension(final File file, final String extension) {

        if (file == null || extension == null || extension.isEmpty()) {
            return file;
        }

        // Only a doubled suffix qualifies: "a.sql.sql" becomes "a.sql", and "a.sql" or ".sql.sql"
        // are left as they are.
        final String duplicateSuffix = "." + extension + "." + extension;
        final String name = file.getName();
        if (name.length() > duplicateSuffix.length() && name.regionMatches(true,
                name.length() - duplicateSuffix.length(), duplicateSuffix, 0, duplicateSuffix.length())) {
            // Only one copy of the extension is removed. A bare name has a null parent, and File
            // then resolves the child name on its own.
            return new File(file.getParent(), name.substring(0, name.length() - ("." + extension).length()));
        }
        return file;
    }
}
