package de.galvevel.workbench.gui.controls.sqlarea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * A code area with SQL syntax highlighting and style layers. A layer gives a style class (of sqlpane.css) to the
 * matches of a regular expression (case-insensitive) or to a range of positions. Where layers overlap, only the
 * layers of the highest priority style the character. Regular expression layers follow the text as it changes;
 * after adding or removing layers {@link #redraw()} shows them.
 */
public class SqlArea extends CodeArea {

    private static final String STYLESHEET = "sqlpane.css";
    private static final String ERROR = "error";
    private static final int ERROR_PRIO = 3;

    private static final String[] SQL_KEYWORDS = {
        "add", "all", "alter", "and", "any", "as", "asc", "begin", "between", "by", "case", "cast", "check",
        "column", "comment", "commit", "constraint", "create", "cross", "current_date", "current_timestamp",
        "database", "declare", "default", "delete", "desc", "distinct", "drop", "else", "end", "escape", "except",
        "exists", "foreign", "from", "full", "function", "grant", "group", "having", "if", "in", "index", "inner",
        "insert", "intersect", "into", "is", "join", "key", "left", "like", "limit", "merge", "minus", "natural",
        "not", "null", "offset", "on", "or", "order", "outer", "over", "partition", "primary", "procedure",
        "references", "replace", "returning", "revoke", "right", "rollback", "schema", "select", "sequence", "set",
        "table", "then", "to", "trigger", "truncate", "union", "unique", "update", "using", "values", "view",
        "when", "where", "with"
    };

    private final List<StyleLayer> layers = new ArrayList<>();
    private final ChangeListener<String> textListener = (observable, oldText, newText) -> redraw();
    private int lastErrorStart = -1;

    /**
     * Creates the area, adds sqlpane.css to the given style sheets (if not there yet) and shows the SQL.
     *
     * @param parentStylesheets style sheets of the parent that shows the area
     * @param sql               the initial text
     */
    public SqlArea(ObservableList<String> parentStylesheets, String sql) {
        String stylesheet = SqlArea.class.getResource(STYLESHEET).toExternalForm();
        if (!parentStylesheets.contains(stylesheet)) {
            parentStylesheets.add(stylesheet);
        }
        getStyleClass().add("sql-area");
        addSqlStyles();
        textProperty().addListener(textListener);
        setText(sql);
    }

    /**
     * Adds the SQL syntax layers: style classes keyword, number (priority 0), string and comment (priority 1).
     */
    public void addSqlStyles() {
        addStyleWord("keyword", SQL_KEYWORDS);
        addStyleRegex("number", "\\b\\d+(\\.\\d+)?\\b", 0);
        addStyleRegex("string", "'(?:[^']|'')*'?", 1);
        addStyleRegex("comment", "--[^\\n]*|/\\*[\\s\\S]*?(?:\\*/|$)", 1);
    }

    /**
     * Removes all layers of the style class.
     *
     * @param cssClass the style class
     */
    public void removeStyle(String cssClass) {
        layers.removeIf(layer -> layer.cssClass.equals(cssClass));
    }

    /**
     * Gives the style class to every match of the regular expression (case-insensitive).
     *
     * @param cssClass the style class
     * @param regex    the regular expression
     * @param prio     the priority of the layer
     */
    public void addStyleRegex(String cssClass, String regex, int prio) {
        layers.add(new StyleLayer(cssClass, Pattern.compile(regex, Pattern.CASE_INSENSITIVE), 0, 0, prio));
    }

    /**
     * Gives the style class to the characters from start to end (both included).
     *
     * @param cssClass the style class
     * @param start    first position
     * @param end      last position
     * @param prio     the priority of the layer
     */
    public void addStylePos(String cssClass, int start, int end, int prio) {
        layers.add(new StyleLayer(cssClass, null, start, end, prio));
    }

    /**
     * Gives the style class (priority 0) to the whole words given as regular expressions (case-insensitive).
     *
     * @param cssClass the style class
     * @param words    the words
     */
    public void addStyleWord(String cssClass, String... words) {
        if (words.length > 0) {
            addStyleRegex(cssClass, "\\b(?:" + String.join("|", words) + ")\\b", 0);
        }
    }

    /**
     * Applies the layers to the text.
     */
    @SuppressWarnings("unchecked")
    public void redraw() {
        String text = getText();
        int length = text.length();
        if (length == 0) {
            return;
        }
        int[] prios = new int[length];
        Arrays.fill(prios, Integer.MIN_VALUE);
        Collection<String>[] styles = new Collection[length];
        for (StyleLayer layer : layers) {
            if (layer.pattern == null) {
                int start = Math.max(0, Math.min(layer.start, length - 1));
                int end = Math.min(layer.end, length - 1);
                applyLayer(layer, start, end + 1, prios, styles);
            } else {
                Matcher matcher = layer.pattern.matcher(text);
                while (matcher.find()) {
                    applyLayer(layer, matcher.start(), matcher.end(), prios, styles);
                }
            }
        }

        StyleSpansBuilder<Collection<String>> spans = new StyleSpansBuilder<>();
        int spanStart = 0;
        for (int i = 1; i <= length; i++) {
            if (i == length || !styleOf(styles[i]).equals(styleOf(styles[spanStart]))) {
                spans.add(styleOf(styles[spanStart]), i - spanStart);
                spanStart = i;
            }
        }
        setStyleSpans(0, spans.create());
    }

    private static void applyLayer(StyleLayer layer, int start, int end, int[] prios, Collection<String>[] styles) {
        for (int i = start; i < end; i++) {
            if (layer.prio > prios[i]) {
                prios[i] = layer.prio;
                styles[i] = layer.styles;
            } else if (layer.prio == prios[i] && !styles[i].contains(layer.cssClass)) {
                List<String> combined = new ArrayList<>(styles[i]);
                combined.add(layer.cssClass);
                combined.sort(null);
                styles[i] = combined;
            }
        }
    }

    private static Collection<String> styleOf(Collection<String> style) {
        return style == null ? List.of() : style;
    }

    /**
     * Replaces the whole text.
     *
     * @param sql the new text (null for none)
     */
    public void setText(String sql) {
        replaceText(sql == null ? "" : sql);
    }

    /**
     * Marks the word (up to the next white space) that starts at the position as an error.
     *
     * @param start the position of the error; ignored if negative
     */
    public void markError(int start) {
        markError(start, wordEnd(start));
    }

    /**
     * Marks the characters from start to end (both included) as an error.
     *
     * @param start first position; ignored if negative
     * @param end   last position
     */
    public void markError(int start, int end) {
        if (start < 0) {
            return;
        }
        addStylePos(ERROR, start, Math.max(start, end), ERROR_PRIO);
        lastErrorStart = start;
        redraw();
    }

    /**
     * Removes all error marks.
     */
    public void clearErrors() {
        removeStyle(ERROR);
        lastErrorStart = -1;
        redraw();
    }

    /**
     * Moves the caret to the error marked last and scrolls it into view.
     */
    public void positionToLastError() {
        if (lastErrorStart >= 0) {
            moveTo(Math.min(lastErrorStart, getLength()));
            requestFollowCaret();
        }
    }

    /**
     * Selects the word (up to the next white space) that starts at the position.
     *
     * @param start the position
     */
    public void selectRange(int start) {
        int from = Math.max(0, Math.min(start, getLength()));
        selectRange(from, Math.min(getLength(), wordEnd(from) + 1));
    }

    private int wordEnd(int start) {
        String text = getText();
        int i = Math.max(0, start);
        while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return Math.max(start, i - 1);
    }

    /**
     * Releases the layers and listeners of the area.
     */
    public void clearReferences() {
        textProperty().removeListener(textListener);
        layers.clear();
        setContextMenu(null);
    }

    private static final class StyleLayer {
        private final String cssClass;
        private final Collection<String> styles;
        private final Pattern pattern;
        private final int start;
        private final int end;
        private final int prio;

        private StyleLayer(String cssClass, Pattern pattern, int start, int end, int prio) {
            this.cssClass = cssClass;
            this.styles = List.of(cssClass);
            this.pattern = pattern;
            this.start = start;
            this.end = end;
            this.prio = prio;
        }
    }
}
