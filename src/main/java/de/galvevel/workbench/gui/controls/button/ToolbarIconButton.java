/*
 * Toolbar button that shows a scaled icon and a BeautyToolTip. The static styleButton methods set
 * the icon and tooltip on any Button, and both constructors call them after installing the action
 * handler; setIcon later swaps only the icon, at the fixed 32-pixel size.
 */
package de.galvevel.workbench.gui.controls.button;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.util.AsyncLoadService;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;

/**
 * Button mit Icon, der in Toolbars genutzt wird
 *
 * die beiden Konstruktoren dienen dem vielfältigeren Einsatz
 *
 */
public class ToolbarIconButton extends Button {


    public ToolbarIconButton(EventHandler<ActionEvent> event, Icon icon, String tooltip) {
        // The handler is wrapped so that each click runs it through runWithWaitCursorInFx of the
        // AsyncLoadService bean, which is looked up again on every click.
        setOnAction(actionEvent -> {
            // Aktion mit Warte-Cursor ausführen
            AsyncLoadService asyncLoadService = BeanProvider.getBean(AsyncLoadService.class);
            asyncLoadService.runWithWaitCursorInFx(() -> event.handle(actionEvent));
        });
        styleButton(ToolbarIconButton.this, icon, tooltip, IconSize.PIX32, 32, 32);
    }

    public ToolbarIconButton(EventHandler<ActionEvent> event, Icon icon, String tooltip, IconSize iconSize, int height, int width) {
        // Unlike the first constructor, the handler is installed as is, with no wait-cursor
        // wrapper.
        setOnAction(event);
        styleButton(ToolbarIconButton.this, icon, tooltip, iconSize, height, width);
    }


    //allgemeine static methode um Button zu stylen
    public static void styleButton(Button button, Icon icon, String tooltip) {
        // Defaults are the 32-pixel icon set and a 32 by 32 fit box.
        styleButton(button, icon, tooltip, IconSize.PIX32, 32, 32);
    }

    public static void styleButton(Button button, Icon icon, String tooltip, IconSize iconSize, int height, int width) {
        ImageView imgView = new ImageView();
        imgView.setImage(IconService.getIconAsImage(iconSize, icon));
        imgView.setFitHeight(height);
        imgView.setFitWidth(width);
        // Clicks on transparent icon pixels still hit the image, because picking uses its bounds.
        imgView.setPickOnBounds(true);
        // With the ratio preserved, the image is scaled to fit inside height by width, so a
        // non-square icon keeps its shape.
        imgView.setPreserveRatio(true);
        button.setGraphic(imgView);
        button.setTooltip(new BeautyToolTip(tooltip));
    }

    public void setIcon(Icon icon) {
        // Replaces only the graphic, always at 32 pixels; the tooltip stays as it was.
        ImageView imgView = new ImageView();
        imgView.setImage(IconService.getIconAsImage(IconSize.PIX32, icon));
        imgView.setFitHeight(32);
        imgView.setFitWidth(32);
        imgView.setPickOnBounds(true);
        imgView.setPreserveRatio(true);
        ToolbarIconButton.this.setGraphic(imgView);
    }

}
