/*
 * Names each keyboard shortcut of the workbench with a display text and a JavaFX key combination,
 * both fixed when the constant is created. The combination is what gets bound to actions in a
 * scene's accelerator map, and the label joins the text with the key's display form.
 */
package de.galvevel.workbench.gui.keyboard;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

/**
 * List of available hot keys
 */
public enum HotKey {
    HELP("Help", new KeyCodeCombination(KeyCode.F1)),
    EDIT("Edit", new KeyCodeCombination(KeyCode.F4)),
    /**
     * SHORTCUT_DOWN resolves to Ctrl on Windows and Linux and to Command on macOS, so Save, Copy,
     * Paste, Select All, Find and Close Tab follow each platform's convention.
     */
    SAVE("Save", new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN)),
    CANCEL("Cancel", new KeyCodeCombination(KeyCode.ESCAPE)),
    CANCEL_RELOAD("Cancel/Reload", new KeyCodeCombination(KeyCode.F5)),
    DELETE("Delete", new KeyCodeCombination(KeyCode.DELETE)),
    COPY("Copy", new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN)),
    PASTE("Paste", new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN)),
    SELECT_ALL("Select All", new KeyCodeCombination(KeyCode.A, KeyCombination.SHORTCUT_DOWN)),
    /**
     * Shares Escape with CANCEL, just as the F5, F7 and F12 entries share keys; since
     * HotKeyManager keys the accelerator map by combination, binding two of them on one scene
     * keeps only the later action.
     */
    DESELECT_ALL("Deselect All", new KeyCodeCombination(KeyCode.ESCAPE)),
    FIND("Find", new KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN)),
    RUN("Run", new KeyCodeCombination(KeyCode.F8)),
    EXPORT_CONNECTIONS("Export Connections", new KeyCodeCombination(KeyCode.F12)),
    EXPORT_LOCALSETTINGS("Export Local Settings", new KeyCodeCombination(KeyCode.F12)),
    VALIDATE_SHEET("Validate Sheet", new KeyCodeCombination(KeyCode.F7)),
    VALIDATE_ACTIVE_BATCHES("Validate active Batches", new KeyCodeCombination(KeyCode.F7)),
    VALIDATE_BATCH("Validate Batch", new KeyCodeCombination(KeyCode.F7)),
    VALIDATE("Validate Action", new KeyCodeCombination(KeyCode.F7)),
    REFRESH_OBJECTS("Refresh Objects", new KeyCodeCombination(KeyCode.F5)),
    EXPORT_SHEET("Export Sheet", new KeyCodeCombination(KeyCode.F12)),
    /**
     * Uses CONTROL_DOWN rather than SHORTCUT_DOWN, so tab switching needs Ctrl on every platform,
     * macOS included.
     */
    PREVIOUS_TAB("Previous Tab", new KeyCodeCombination(KeyCode.TAB, KeyCombination.SHIFT_DOWN, KeyCombination.CONTROL_DOWN)),
    NEXT_TAB("Next Tab", new KeyCodeCombination(KeyCode.TAB, KeyCombination.CONTROL_DOWN)),
    CLOSE_TAB("Close Tab", new KeyCodeCombination(KeyCode.W, KeyCombination.SHORTCUT_DOWN)),
    ARTIFACT_IMPORT("Import Artifact", new KeyCodeCombination(KeyCode.F11)),
    ARTIFACT_EXPORT("Export Artifact", new KeyCodeCombination(KeyCode.F12)),
    RUN_GC("Run Garbage Collection", new KeyCodeCombination(KeyCode.G, KeyCombination.ALT_DOWN));

    private KeyCodeCombination kcc;
    private String text;
    private String label;

    /**
     * Constructor
     *
     * @param text the description of the Hot Key action
     * @param kcc  initial parameter with the key combination
     */
    HotKey(String text, KeyCodeCombination kcc) {
        this.kcc = kcc;
        this.text = text;
        // Built once from the text and the display text, e.g. HELP gives "Help (F1)"; the label
        // never changes because both parts are fixed per constant.
        this.label = text + " (" + kcc.getDisplayText() + ")";
    }

    /**
     * Serialize the combination
     *
     * @return the serialized key combination
     */
    public String getKeysToString() {
        return kcc.getDisplayText();
    }

    public String getText() {
        return text;
    }

    public String getLabel() {
        return label;
    }

    public KeyCodeCombination getKeyCodeCombination() {
        return kcc;
    }
}
