package de.galvevel.workbench.gui.frame;

/**
 * The main window of the program, loaded from frame.fxml.
 */
public class FrameView extends FXMLView<FrameCTL> {
    public FrameView() {
        super("frame.fxml");
    }
}
