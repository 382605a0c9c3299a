package de.galvevel.workbench.gui.about;

import javafx.fxml.FXML;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

/**
 * Controller of javaDetailsPanel.fxml: details of the Java runtime.
 * The {@link AboutDialog} fills the content; the close button (handler {@code #close}) closes the stage.
 */
public class JavaDetailsController {

    @FXML
    private GridPane detailsGrid;

    private Stage stage;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * @return the grid of the Java details (label, value)
     */
    public GridPane getDetailsGrid() {
        return detailsGrid;
    }

    @FXML
    private void close() {
        if (stage != null) {
            stage.close();
        }
    }
}
