/*
 * Wraps a graphic node in a ControlsFX decoration pane that shows an LED indicator at its
 * bottom-left corner.
 */
package de.galvevel.workbench.gui.util;

import de.galvevel.workbench.gui.controls.indicator.LedIndicator;

import impl.org.controlsfx.skin.DecorationPane;

import java.util.logging.Logger;

import javafx.geometry.Pos;
import javafx.scene.Node;

import org.controlsfx.control.decoration.GraphicDecoration;

public class IconDecorationUtil {


    private static final Logger LOGGER = Logger.getLogger(IconDecorationUtil.class.getName());

    public static Node applyLedDecoration(Node graphic, LedIndicator statusLed) {

        try {
            // A graphic that is already a decoration pane is returned unchanged, so a second call
            // does not nest panes or add another LED.
            if (graphic instanceof DecorationPane) {
                return graphic;
            } else if (graphic != null) {
                DecorationPane decorationPane = new DecorationPane();
                decorationPane.getChildren().add(graphic);

                // The LED sits 16 pixels right and 1 pixel up from the bottom-left anchor. If any
                // step throws, the warning is logged and the graphic is returned without the
                // decoration pane; null input returns null.
                GraphicDecoration decoration = new GraphicDecoration(statusLed, Pos.BOTTOM_LEFT, 16, -1);
                decoration.applyDecoration(decorationPane);

                graphic = decorationPane;
            }
        } catch (Exception e) {
            LOGGER.warning("LED decoration didn't work. " + e.getMessage());
        }
        return graphic;
    }
}
