/*
 * Shows a long read-only text in a wrapping area that fills page by page as the user scrolls down,
 * starting with 40 lines. The constructor splits the text into lines, loads the first page and
 * then installs the scroll listener, the Ctrl+A filter and the context menu. Each time the inner
 * scroll pane reaches its bottom, loadMoreText appends the next page and advances currentLine, the
 * shared cursor into the line list. Copy All works on the whole line list, not only on the lines
 * already shown.
 */
package de.galvevel.workbench.gui.controls.dialog;

import java.util.Arrays;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class LazyLoadTextArea extends TextArea {

    private static final int PAGE_SIZE = 40; // Number of lines to load at a time

    private final List<String> lines;
    private ScrollPane scrollPane;
    /**
     * Index of the next line not yet appended; it only grows and stops at lines.size().
     */
    private int currentLine;

    public LazyLoadTextArea(String errorText) {
        // Splitting on "\n" drops trailing empty lines, and each kept line gets its newline back
        // when appended, so "a\nb\n\n" is shown as "a\nb\n".
        this.lines = Arrays.asList(errorText.split("\n"));
        setEditable(false);
        setWrapText(true);

        // Initial load
        loadMoreText();

        // Lazy-loading logic
        addLazyLoadingListener();

        // disable built-in select all on "Ctrl + A"
        disableCtrlA();

        // Adjust context menu
        adjustContextMenu();

        // grow with the dialog
        setPrefHeight(440); // Set preferred height
        setMaxWidth(Double.MAX_VALUE);
        setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(this, Priority.ALWAYS);
        GridPane.setHgrow(this, Priority.ALWAYS);
    }

    private void addLazyLoadingListener() {
        // The inner scroll pane exists only once a skin is installed, so the lookup waits for the
        // skin change; the null check keeps the vvalue listener from being added twice.
        skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (scrollPane == null) {
                scrollPane = (ScrollPane) lookup(".scroll-pane");
                scrollPane.vvalueProperty().addListener((vsObs, oldVal, newVal) -> {
                    // The next page loads only when the scroll bar sits exactly at its maximum,
                    // that is, scrolled fully to the bottom.
                    if (newVal.doubleValue() == scrollPane.getVmax()) {
                        loadMoreText();
                    }
                });
            }
        });
    }

    private void adjustContextMenu() {
        MenuItem copyMenuItem = new MenuItem("Copy");
        copyMenuItem.setOnAction(e -> copy());
        copyMenuItem.setDisable(true);

        // enable copy if any text is selected
        selectedTextProperty().addListener((obs, oldValue, newValue) -> copyMenuItem.setDisable(newValue == null || newValue.isEmpty()));

        MenuItem copyAllMenuItem = new MenuItem("Copy All");
        copyAllMenuItem.setOnAction(e -> copyAll());
        KeyCombination copyAllCombination = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);
        copyAllMenuItem.setAccelerator(copyAllCombination);

        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(copyMenuItem, copyAllMenuItem);
        setContextMenu(contextMenu);
    }

    private void disableCtrlA() {
        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Ctrl+Shift+A is let through, which leaves that combination to the Copy All
            // accelerator.
            if (event.isControlDown() && event.getCode() == KeyCode.A && !event.isShiftDown()) {
                event.consume(); // Consume the event so it does not reach the default behavior.
            }
        });
    }

    private void copyAll() {
        String errorText = String.join("\n", lines);
        if (!errorText.isEmpty()) {
            ClipboardContent content = new ClipboardContent();
            content.putString(errorText);
            Clipboard.getSystemClipboard().setContent(content);
        }
        // The message is shown whether or not anything was put on the clipboard, and it counts all
        // lines, loaded or not.
        DialogDefault.infoDialog("%d lines copied!".formatted(lines.size()));
    }

    private void loadMoreText() {
        final StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < PAGE_SIZE; i++) {
            if (currentLine < lines.size()) {
                stringBuilder.append(lines.get(currentLine));
                stringBuilder.append("\n");
                currentLine++;
            }
        }
        if (currentLine <= lines.size()) {
            // The caret is saved and restored so that it stays where the user left it instead of
            // following the appended text.
            final int caretPosition = getCaretPosition();
            appendText(stringBuilder.toString());
            positionCaret(caretPosition);
        }
    }
}
