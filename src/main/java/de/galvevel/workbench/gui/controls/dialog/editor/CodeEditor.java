package de.galvevel.workbench.gui.controls.dialog.editor;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.gui.controls.sqlarea.SqlArea;
import de.galvevel.workbench.gui.util.Formatter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.util.Callback;

import org.fxmisc.flowless.VirtualizedScrollPane;

/**
 * A code editor with line numbers and syntax highlighting for the languages "sql", "ddl-sql", "markdown", "yaml",
 * "shell" and "freemarker-square" ("" = plain text), built on {@link SqlArea}. Its context menu holds the editing
 * commands and the added {@link EditorAction}s; Ctrl+Space suggests words of the text (and, for "ddl-sql", the
 * extra identifiers); Escape calls the close callback if one is set.
 */
public class CodeEditor extends StackPane {

    private static final String SEARCH = "search";
    private static final int SEARCH_PRIO = 2;
    private static final int MAX_SUGGESTIONS = 30;
    private static final double PREF_WIDTH = 600;
    private static final double PREF_HEIGHT = 300;
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}_]{3,}");
    private static final List<String> SYNTAX_CLASSES = List.of("keyword", "number", "string", "comment", "identifier",
            "key", "heading", "emphasis", "code", "link", "variable", "directive", "interpolation");
    private static final String[] SHELL_KEYWORDS = {
        "case", "do", "done", "elif", "else", "esac", "exit", "export", "fi", "for", "function", "if", "in", "local",
        "return", "then", "until", "while"
    };

    private final SqlArea area;
    private final BooleanProperty editable = new SimpleBooleanProperty(this, "editable", true);
    private final BooleanProperty readonly = new SimpleBooleanProperty(this, "readonly", false);
    private final StringProperty text = new SimpleStringProperty(this, "text", "");
    private final IntegerProperty scrollPosition = new SimpleIntegerProperty(this, "scrollPosition", 0);
    private final List<EditorAction> actions = new ArrayList<>();
    private final ContextMenu contextMenu = new ContextMenu();
    private final ContextMenu suggestions = new ContextMenu();
    private String currentLanguage = "";
    private List<String> ddlSqlExtraIdentifiers = List.of();
    private boolean wordBasedSuggestions = true;
    private Callback<Void, Void> closeCallback;
    private boolean syncingText;
    private boolean syncingScroll;

    public CodeEditor() {
        area = new SqlArea(getStylesheets(), "");
        area.setParagraphGraphicFactory(CodeEditor::lineNumber);
        area.editableProperty().bind(editable.and(readonly.not()));
        area.setContextMenu(contextMenu);

        area.textProperty().addListener((observable, oldText, newText) -> syncText(() -> text.set(newText)));
        text.addListener((observable, oldText, newText) -> syncText(() -> area.replaceText(newText == null ? "" : newText)));
        area.estimatedScrollYProperty().addListener((observable, oldY, newY) ->
                syncScroll(() -> scrollPosition.set((int) Math.round(newY))));
        scrollPosition.addListener((observable, oldPosition, newPosition) ->
                syncScroll(() -> area.scrollYToPixel(newPosition.doubleValue())));
        area.addEventHandler(KeyEvent.KEY_PRESSED, this::onKeyPressed);

        setCurrentLanguage("");
        rebuildContextMenu();
        setPrefSize(PREF_WIDTH, PREF_HEIGHT);
        getChildren().add(new VirtualizedScrollPane<>(area));
    }

    /**
     * The line number beside a paragraph (a Text in a pane: a Label would look up colours of the scene root while
     * the area measures paragraphs outside the scene).
     */
    private static Node lineNumber(int paragraph) {
        Text number = new Text(String.format("%4d", paragraph + 1));
        number.getStyleClass().add("lineno-text");
        StackPane pane = new StackPane(number);
        pane.getStyleClass().add("lineno");
        return pane;
    }

    private void syncText(Runnable update) {
        if (!syncingText) {
            syncingText = true;
            try {
                update.run();
            } finally {
                syncingText = false;
            }
        }
    }

    private void syncScroll(Runnable update) {
        if (!syncingScroll) {
            syncingScroll = true;
            try {
                update.run();
            } finally {
                syncingScroll = false;
            }
        }
    }

    private void onKeyPressed(KeyEvent event) {
        if (event.getCode() == KeyCode.ESCAPE && closeCallback != null) {
            // the editor consumes Escape, so the owner closes its dialog through the callback, once the key is handled
            event.consume();
            Platform.runLater(() -> closeCallback.call(null));
        } else if (event.getCode() == KeyCode.SPACE && event.isControlDown()) {
            event.consume();
            showSuggestions();
        }
    }

    /**
     * @return whether the user may change the text (also false while {@link #setReadonly(boolean) read-only})
     */
    public BooleanProperty editableProperty() {
        return editable;
    }

    /**
     * @return the text of the editor
     */
    public StringProperty textProperty() {
        return text;
    }

    public String getText() {
        return text.get();
    }

    public void setText(String value) {
        text.set(value == null ? "" : value);
    }

    /**
     * @return the vertical scroll position in pixels
     */
    public IntegerProperty scrollPositionProperty() {
        return scrollPosition;
    }

    /**
     * @param readonly true to make the editor read-only regardless of {@link #editableProperty()}
     */
    public void setReadonly(boolean readonly) {
        this.readonly.set(readonly);
    }

    /**
     * (Re)initialises the editor actions: rebuilds the context menu and forgets the undo history, so that the text
     * loaded so far cannot be undone.
     */
    public void initActions() {
        rebuildContextMenu();
        area.getUndoManager().forgetHistory();
    }

    /**
     * Sets the language of the syntax highlighting.
     *
     * @param lang "sql", "ddl-sql", "markdown", "yaml", "shell", "freemarker-square" or "" for plain text
     */
    public void setCurrentLanguage(String lang) {
        currentLanguage = lang == null ? "" : lang;
        SYNTAX_CLASSES.forEach(area::removeStyle);
        switch (currentLanguage) {
            case "sql" -> area.addSqlStyles();
            case "ddl-sql" -> {
                area.addSqlStyles();
                addIdentifierStyle();
            }
            case "markdown" -> {
                area.addStyleRegex("heading", "(?m)^#{1,6}\\s.*$", 0);
                area.addStyleRegex("emphasis", "\\*\\*[^*\\n]+\\*\\*|\\*[^*\\s][^*\\n]*\\*|__[^_\\n]+__", 0);
                area.addStyleRegex("link", "!?\\[[^\\]\\n]*\\]\\([^)\\n]*\\)", 0);
                area.addStyleRegex("code", "```[\\s\\S]*?(?:```|$)|`[^`\\n]+`", 1);
            }
            case "yaml" -> {
                area.addStyleRegex("key", "(?m)^[ \\t]*(?:- )?[^#:\\s][^:\\n]*(?=:(?:\\s|$))", 0);
                area.addStyleRegex("number", "\\b\\d+(\\.\\d+)?\\b", 0);
                area.addStyleRegex("string", "\"(?:[^\"\\\\\\n]|\\\\.)*\"|'[^'\\n]*'", 1);
                area.addStyleRegex("comment", "(?m)(?:^|\\s)#.*$", 1);
            }
            case "shell" -> {
                area.addStyleWord("keyword", SHELL_KEYWORDS);
                area.addStyleRegex("variable", "\\$\\{[^}\\n]*\\}|\\$(?:\\w+|[@#?*!$-])", 0);
                area.addStyleRegex("string", "\"(?:[^\"\\\\]|\\\\.)*\"|'[^']*'", 1);
                area.addStyleRegex("comment", "(?m)(?:^|\\s)#.*$", 1);
            }
            case "freemarker-square" -> {
                area.addStyleRegex("directive", "\\[/?[#@][^\\]]*\\]", 0);
                area.addStyleRegex("interpolation", "\\$\\{[^}]*\\}|\\[=[^\\]]*\\]", 0);
                area.addStyleRegex("comment", "\\[#--[\\s\\S]*?(?:--\\]|$)", 1);
            }
            default -> {
                // plain text
            }
        }
        area.redraw();
    }

    /**
     * Sets identifiers that are highlighted (and suggested) in the "ddl-sql" language, e.g. the name of the object
     * a DDL statement creates.
     *
     * @param identifiers the identifiers
     */
    public void setDdlSqlExtraIdentifiers(List<String> identifiers) {
        ddlSqlExtraIdentifiers = identifiers == null ? List.of() : List.copyOf(identifiers);
        if ("ddl-sql".equals(currentLanguage)) {
            area.removeStyle("identifier");
            addIdentifierStyle();
            area.redraw();
        }
    }

    private void addIdentifierStyle() {
        area.addStyleWord("identifier", ddlSqlExtraIdentifiers.stream().map(Pattern::quote).toArray(String[]::new));
    }

    /**
     * Stops suggesting the words of the text on Ctrl+Space.
     */
    public void disableWordBasedSuggestions() {
        wordBasedSuggestions = false;
    }

    private void showSuggestions() {
        if (!area.isEditable()) {
            return;
        }
        String content = area.getText();
        int caret = area.getCaretPosition();
        int start = caret;
        while (start > 0 && (Character.isLetterOrDigit(content.charAt(start - 1)) || content.charAt(start - 1) == '_')) {
            start--;
        }
        String prefix = content.substring(start, caret).toLowerCase(Locale.ROOT);

        Set<String> words = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if ("ddl-sql".equals(currentLanguage)) {
            words.addAll(ddlSqlExtraIdentifiers);
        }
        if (wordBasedSuggestions) {
            Matcher matcher = WORD.matcher(content);
            while (matcher.find()) {
                words.add(matcher.group());
            }
        }
        int from = start;
        List<MenuItem> items = words.stream()
                .filter(word -> word.length() > prefix.length() && word.toLowerCase(Locale.ROOT).startsWith(prefix))
                .limit(MAX_SUGGESTIONS)
                .map(word -> {
                    MenuItem item = new MenuItem(word);
                    item.setMnemonicParsing(false);
                    item.setOnAction(event -> area.replaceText(from, caret, word));
                    return item;
                })
                .toList();
        if (!items.isEmpty()) {
            suggestions.getItems().setAll(items);
            area.getCaretBounds().ifPresent(bounds -> suggestions.show(area, bounds.getMinX(), bounds.getMaxY()));
        }
    }

    /**
     * Adds a context menu action that formats the code with the formatter.
     *
     * @param formatter the formatter
     * @return the added action (to remove it later)
     */
    public FormatEditorAction addSqlFormatterAction(Formatter formatter) {
        FormatEditorAction action = new FormatEditorAction(this, formatter);
        addContextMenuAction(action);
        return action;
    }

    /**
     * @param action the action to add to the context menu
     */
    public void addContextMenuAction(EditorAction action) {
        if (action != null && !actions.contains(action)) {
            actions.add(action);
            rebuildContextMenu();
        }
    }

    /**
     * @param action the action to remove from the context menu (null is ignored)
     */
    public void removeContextMenuAction(EditorAction action) {
        if (actions.remove(action)) {
            rebuildContextMenu();
        }
    }

    private void rebuildContextMenu() {
        MenuItem undo = menuItem("Undo", area::undo);
        undo.disableProperty().bind(Bindings.createBooleanBinding(() -> !area.isEditable() || !area.isUndoAvailable(),
                area.editableProperty(), area.undoAvailableProperty()));
        MenuItem redo = menuItem("Redo", area::redo);
        redo.disableProperty().bind(Bindings.createBooleanBinding(() -> !area.isEditable() || !area.isRedoAvailable(),
                area.editableProperty(), area.redoAvailableProperty()));
        MenuItem cut = menuItem("Cut", area::cut);
        cut.disableProperty().bind(area.editableProperty().not());
        MenuItem paste = menuItem("Paste", area::paste);
        paste.disableProperty().bind(area.editableProperty().not());

        List<MenuItem> items = new ArrayList<>(List.of(undo, redo, new SeparatorMenuItem(), cut,
                menuItem("Copy", area::copy), paste, new SeparatorMenuItem(), menuItem("Select All", area::selectAll)));
        if (!actions.isEmpty()) {
            items.add(new SeparatorMenuItem());
            actions.stream()
                    .sorted(Comparator.comparing(EditorAction::getOrder))
                    .forEach(action -> items.add(action.createMenuItem()));
        }
        contextMenu.getItems().setAll(items);
    }

    private static MenuItem menuItem(String label, Runnable command) {
        MenuItem item = new MenuItem(label);
        item.setOnAction(event -> command.run());
        return item;
    }

    /**
     * Inserts the line at the caret, on a line of its own.
     *
     * @param line the line to insert
     */
    public void addLineAtCurrentPosition(String line) {
        int caret = area.getCaretPosition();
        String prefix = caret > 0 && area.getText().charAt(caret - 1) != '\n' ? "\n" : "";
        area.insertText(caret, prefix + line + "\n");
    }

    /**
     * Highlights all occurrences of the search text and selects the first one; null or an empty query removes the
     * highlighting.
     *
     * @param searchQuery the query
     */
    public void highlightSearchText(SearchQuery searchQuery) {
        area.removeStyle(SEARCH);
        if (searchQuery != null && !searchQuery.isEmpty()) {
            String flags = searchQuery.isCaseSensitive() ? "(?-i)" : "(?iu)";
            area.addStyleRegex(SEARCH, flags + Pattern.quote(searchQuery.getSearchText()), SEARCH_PRIO);
            int start = searchQuery.indexOf(getText());
            if (start >= 0) {
                area.selectRange(start, start + searchQuery.length());
                area.requestFollowCaret();
            }
        }
        area.redraw();
    }

    /**
     * @param closeCallback called when Escape is pressed in the editor (which then consumes the key)
     */
    public void setCloseCallback(Callback<Void, Void> closeCallback) {
        this.closeCallback = closeCallback;
    }

    /**
     * Releases what ties the editor to its owner: hides the popups, drops the close callback and the actions and
     * unbinds {@link #editableProperty()}. The text stays readable.
     */
    public void cleanUp() {
        suggestions.hide();
        contextMenu.hide();
        closeCallback = null;
        actions.clear();
        editable.unbind();
    }

    /**
     * Closes the editor: {@link #cleanUp()} and releases the highlighting of the area.
     */
    public void close() {
        cleanUp();
        area.clearReferences();
    }

    @Override
    public void requestFocus() {
        area.requestFocus();
    }

    SqlArea area() {
        return area;
    }
}
