/*
 * Shared Save, Discard and Cancel button types for dialogs; their YES, NO and CANCEL_CLOSE data
 * decide button bar placement and which one answers a window close.
 */
package de.galvevel.workbench.gui.controls.dialog;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class SaveDiscardCancelButtonType {
    public static final ButtonType SAVE = new ButtonType("Save", ButtonBar.ButtonData.YES);
    public static final ButtonType DISCARD = new ButtonType("Discard", ButtonBar.ButtonData.NO);
    public static final ButtonType CANCEL = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
}
