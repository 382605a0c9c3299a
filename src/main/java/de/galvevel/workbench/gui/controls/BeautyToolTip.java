package de.galvevel.workbench.gui.controls;

import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * The tooltip of the workbench: shown after a short delay, wraps long texts at a maximum width.
 */
public class BeautyToolTip extends Tooltip {

    private static final Duration SHOW_DELAY = Duration.millis(300);
    private static final double MAX_WIDTH = 600;

    /**
     * Creates a tooltip without text.
     */
    public BeautyToolTip() {
        this(null);
    }

    /**
     * Creates a tooltip with the given text.
     *
     * @param text the text of the tooltip
     */
    public BeautyToolTip(String text) {
        super(text);
        setShowDelay(SHOW_DELAY);
        setWrapText(true);
        setMaxWidth(MAX_WIDTH);
    }
}
