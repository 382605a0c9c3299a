/*
 * Converts the rows of a deployment object into INSERT statement text and reads such text back
 * into a deployment data entry. parseDataEntry builds one statement per row from tableName and
 * toSqlLiteral. parseInsertStatements drives the nested Scanner, which keeps a single read
 * position over the text and skips white space and comments before each token. The first statement
 * read fixes schema, table and columns. Every later statement must name the same table (ignoring
 * case) and the same column list, and every row must have as many values as there are columns.
 * Read errors are IllegalArgumentExceptions that carry the line number of the scanner's position.
 */
package de.galvevel.workbench.gui.editor.tabs.artifact.deploymentobject;

import de.datasqill.entity.deployment.DeploymentDataEntry;
import de.datasqill.entity.deployment.DeploymentObjectSpec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Converts the data of a deployment object to SQL INSERT statements and back (clipboard export and import).
 * <p>
 * Understood: {@code INSERT INTO [schema.]table (col, ...) VALUES (value, ...)[, (value, ...)]...;} with string
 * literals in single quotes, numbers, {@code NULL}, {@code TRUE}/{@code FALSE}; any other value (e.g. a
 * function call) is kept as its SQL text. All statements must fill the same table and columns.
 * </p>
 */
public final class InsertStatementParser {

    private static final String TABLE_TYPE = "table";

    private InsertStatementParser() {
    }

    /**
     * @param dataEntry data of a deployment object
     * @return one INSERT statement per row, empty if there are no columns
     */
    public static String parseDataEntry(DeploymentDataEntry dataEntry) {
        List<String> columns = dataEntry.getColumns();
        // A null row list also yields the empty string, so callers never get a partial header
        // without rows.
        if (columns == null || columns.isEmpty() || dataEntry.getRows() == null) {
            return "";
        }
        // Built once and shared by all rows; column names are written as given, without quoting.
        // For example, schema "s", name "t" and columns [a, b] give "INSERT INTO s.t (a, b) VALUES
        // (".
        String prefix = "INSERT INTO " + tableName(dataEntry.getObject()) + " (" + String.join(", ", columns) + ") VALUES (";
        StringBuilder sql = new StringBuilder();
        for (List<Object> row : dataEntry.getRows()) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < columns.size(); i++) {
                // Rows that are null or shorter than the column list are padded with NULL, and
                // values beyond the column count are dropped. For example, row [1] with two
                // columns becomes "(1, NULL);".
                values.add(toSqlLiteral(row != null && i < row.size() ? row.get(i) : null));
            }
            sql.append(prefix).append(String.join(", ", values)).append(");\n");
        }
        return sql.toString();
    }

    /**
     * Falls back to the placeholder TABLE_NAME when the name is missing or blank; the schema and
     * its dot are written only when the schema is not blank.
     */
    private static String tableName(DeploymentObjectSpec object) {
        if (object == null || object.getName() == null || object.getName().isBlank()) {
            return "TABLE_NAME";
        }
        String schema = object.getSchema();
        return (schema == null || schema.isBlank() ? "" : schema + ".") + object.getName();
    }

    private static String toSqlLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        // Numbers and booleans stay unquoted; uppercasing turns true into TRUE, which
        // parseInsertStatements reads back as a Boolean.
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString().toUpperCase(Locale.ROOT);
        }
        // Any other value is written as its toString in single quotes with inner quotes doubled,
        // so O'Brien becomes 'O''Brien'.
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * @param sql INSERT statements
     * @return the data: table (type "table", schema, name), columns and rows
     * @throws IllegalArgumentException if the text holds no INSERT statement or one that cannot be read
     */
    public static DeploymentDataEntry parseInsertStatements(String sql) {
        // A null text is read as empty, which ends in the "No INSERT statement found" error.
        Scanner scanner = new Scanner(sql == null ? "" : sql);
        String schema = null;
        String table = null;
        List<String> columns = null;
        List<List<Object>> rows = new ArrayList<>();

        // Each pass reads one complete statement; the loop ends once only white space or comments
        // remain.
        while (scanner.skipSpace()) {
            scanner.expectWord("INSERT");
            scanner.expectWord("INTO");
            // The dot between schema and table must follow the first name directly, because
            // qualifiedName looks at the next character without skipping space.
            String[] name = scanner.qualifiedName();
            List<String> statementColumns = new ArrayList<>();
            scanner.expect('(');
            do {
                statementColumns.add(scanner.identifier());
            } while (scanner.accept(','));
            scanner.expect(')');
            // Column lists are compared with List.equals, so order and case of the names must
            // match exactly.
            if (table == null) {
                schema = name[0];
                table = name[1];
                columns = statementColumns;
            } else if (!table.equalsIgnoreCase(name[1]) || !columns.equals(statementColumns)) {
                throw new IllegalArgumentException("All INSERT statements must fill the same table and columns");
            }
            scanner.expectWord("VALUES");
            // A statement may carry several value tuples separated by commas, and each tuple
            // becomes one row.
            do {
                scanner.expect('(');
                List<Object> row = new ArrayList<>();
                do {
                    row.add(scanner.value());
                } while (scanner.accept(','));
                scanner.expect(')');
                if (row.size() != columns.size()) {
                    throw new IllegalArgumentException("Row " + (rows.size() + 1) + " has " + row.size() + " values for "
                            + columns.size() + " columns");
                }
                rows.add(row);
            } while (scanner.accept(','));
            // The semicolon is optional, so statements may also be separated only by white space.
            scanner.accept(';');
        }
        if (table == null) {
            throw new IllegalArgumentException("No INSERT statement found");
        }

        DeploymentObjectSpec object = new DeploymentObjectSpec();
        object.setType(TABLE_TYPE);
        object.setSchema(schema);
        object.setName(table);
        DeploymentDataEntry dataEntry = new DeploymentDataEntry();
        dataEntry.setObject(object);
        dataEntry.setColumns(columns);
        dataEntry.setRows(rows);
        return dataEntry;
    }

    /** Reads the tokens of the INSERT statements. */
    private static final class Scanner {
        private final String text;
        private int pos;

        Scanner(String text) {
            this.text = text;
        }

        /** Skips white space and comments; returns false at the end of the text. */
        boolean skipSpace() {
            // An unterminated block comment or a line comment without a newline consumes the rest
            // of the text.
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (Character.isWhitespace(c)) {
                    pos++;
                } else if (text.startsWith("--", pos)) {
                    int end = text.indexOf('\n', pos);
                    pos = end < 0 ? text.length() : end + 1;
                } else if (text.startsWith("/*", pos)) {
                    int end = text.indexOf("*/", pos + 2);
                    pos = end < 0 ? text.length() : end + 2;
                } else {
                    return true;
                }
            }
            return false;
        }

        boolean accept(char c) {
            // White space is skipped even when the character does not match, so the position can
            // advance without a token being consumed.
            if (skipSpace() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!accept(c)) {
                throw error("'" + c + "' expected");
            }
        }

        void expectWord(String word) {
            // Because word() reads a whole run of letters, digits, _, $ and #, a run such as
            // INSERTINTO is read as one word and fails the comparison.
            if (!skipSpace() || !word.equalsIgnoreCase(word())) {
                throw error(word + " expected");
            }
        }

        private String word() {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
                    || text.charAt(pos) == '$' || text.charAt(pos) == '#')) {
                pos++;
            }
            return text.substring(start, pos);
        }

        String identifier() {
            if (!skipSpace()) {
                throw error("name expected");
            }
            // A double-quoted name is returned without its quotes and keeps its case and any
            // characters inside.
            if (text.charAt(pos) == '"') {
                int end = text.indexOf('"', pos + 1);
                if (end < 0) {
                    throw error("unterminated quoted name");
                }
                String name = text.substring(pos + 1, end);
                pos = end + 1;
                return name;
            }
            String name = word();
            if (name.isEmpty()) {
                throw error("name expected");
            }
            return name;
        }

        /** Returns {schema or null, table}. */
        String[] qualifiedName() {
            String first = identifier();
            if (pos < text.length() && text.charAt(pos) == '.') {
                pos++;
                return new String[] { first, identifier() };
            }
            return new String[] { null, first };
        }

        Object value() {
            if (!skipSpace()) {
                throw error("value expected");
            }
            char c = text.charAt(pos);
            // Inside a string literal, two quotes in a row stand for one quote; the literal is
            // returned as a String.
            if (c == '\'') {
                StringBuilder value = new StringBuilder();
                pos++;
                while (true) {
                    if (pos >= text.length()) {
                        throw error("unterminated string");
                    }
                    char ch = text.charAt(pos++);
                    if (ch == '\'') {
                        if (pos < text.length() && text.charAt(pos) == '\'') {
                            value.append('\'');
                            pos++;
                        } else {
                            return value.toString();
                        }
                    } else {
                        value.append(ch);
                    }
                }
            }
            // An unquoted value runs up to the next comma or closing parenthesis outside nested
            // parentheses, and quoted parts are skipped, so "NOW(), 3" yields the raw text
            // "NOW()".
            int start = pos;
            int depth = 0;
            while (pos < text.length()) {
                char ch = text.charAt(pos);
                if (ch == '(') {
                    depth++;
                } else if (ch == ')' && depth == 0 || ch == ',' && depth == 0) {
                    break;
                } else if (ch == ')') {
                    depth--;
                } else if (ch == '\'') {
                    int end = text.indexOf('\'', pos + 1);
                    // With no closing quote, the position is set to the last character so that the
                    // increment below ends the loop at the end of the text.
                    pos = end < 0 ? text.length() - 1 : end;
                }
                pos++;
            }
            String raw = text.substring(start, pos).trim();
            if (raw.isEmpty()) {
                throw error("value expected");
            }
            // NULL becomes a Java null and TRUE/FALSE become Booleans, in either letter case.
            if (raw.equalsIgnoreCase("NULL")) {
                return null;
            }
            if (raw.equalsIgnoreCase("TRUE") || raw.equalsIgnoreCase("FALSE")) {
                return Boolean.valueOf(raw);
            }
            try {
                // Numbers that are exactly integral and fit a long become Long, so "42" and "2.0"
                // both give 2-style Longs (42L, 2L), while "1.5" stays a BigDecimal; text that is
                // not a number, such as NOW(), is kept as its SQL text.
                BigDecimal number = new BigDecimal(raw);
                try {
                    return number.longValueExact();
                } catch (ArithmeticException e) {
                    return number;
                }
            } catch (NumberFormatException e) {
                return raw;
            }
        }

        private IllegalArgumentException error(String message) {
            int line = 1;
            for (int i = 0; i < Math.min(pos, text.length()); i++) {
                if (text.charAt(i) == '\n') {
                    line++;
                }
            }
            return new IllegalArgumentException("Cannot read INSERT statements: " + message + " (line " + line + ")");
        }
    }
}
