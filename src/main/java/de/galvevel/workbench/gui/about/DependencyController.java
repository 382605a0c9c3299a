package de.galvevel.workbench.gui.about;

import javafx.fxml.FXML;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

/**
 * Controller of dependencyPanel.fxml: the third-party libraries and their licenses.
 * The {@link AboutDialog} fills the content; the close button (handler {@code #close}) closes the stage.
 */
public class DependencyController {

    @FXML
    private GridPane licenseGrid;

    private Stage stage;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * @return the grid of the dependencies (row 0 = header, one row per dependency from row 1)
     */
    public GridPane getLicenseGrid() {
        return licenseGrid;
    }

    @FXML
    private void close() {
        if (stage != null) {
            stage.close();
        }
    }
}
