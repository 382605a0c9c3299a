package de.galvevel.workbench.gui.about;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * Controller of licenseContentPanel.fxml: the text of one license.
 * The {@link AboutDialog} fills the content; the close button (handler {@code #close}) closes the stage.
 */
public class LicenseContentController {

    @FXML
    private TextArea licenseArea;

    private Stage stage;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * @return the text area for the license text
     */
    public TextArea getLicenseArea() {
        return licenseArea;
    }

    @FXML
    private void close() {
        if (stage != null) {
            stage.close();
        }
    }
}
