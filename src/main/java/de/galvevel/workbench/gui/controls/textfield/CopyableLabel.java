package de.galvevel.workbench.gui.controls.textfield;

import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;

/**
 * A label that can be copied to the clipboard
 */
public class CopyableLabel extends javafx.scene.control.TextField {

    /**
     * A read-only TextField, so the text can be selected and copied by keyboard. A null text
     * throws at text.length().
     */
    public CopyableLabel(String text) {
        super(text);
        setPrefColumnCount(text.length()/2);
        setAlignment(Pos.CENTER_LEFT);
        setEditable(false);
        // Hide the background of the input field
        setStyle("-fx-background-color: transparent ; -fx-background-insets: 0px ;");
        // Disable the context menu
        addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            // With the context menu suppressed, copying works only through keyboard shortcuts.
            event.consume();
        });
        // Width is estimated at 6.8 px per character: 20 characters give 136 px.
        setPrefWidth(text.length()*6.8);
    }
}
