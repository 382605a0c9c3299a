package de.galvevel.workbench.gui.editor.toolbar;

import de.galvevel.workbench.gui.controls.spacer.HFixedSpace;
import de.galvevel.workbench.gui.util.UserInputUtil;

import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.paint.Color;

import org.springframework.stereotype.Component;

/**
 * Main ToolBar for the Workbench-Editor
 *
 */
@Component
public class EditorToolBar
{
    private static final Logger LOGGER = Logger.getLogger(EditorToolBar.class.getName());

    // slider/combobox data
    private final double MIN_ZOOM = 0.0;
    private final double MAX_ZOOM = 2.0;
    private final double DEFAULT_ZOOM = 1.0;


    // Zoom
    private DoubleProperty zoomLevelAllSheets;

    // color picker
    private final Color DEFAULT_COLOR = Color.rgb(242, 242, 242, 1.00);
    private final ColorPicker colorPicker;


    public EditorToolBar()
    {
        LOGGER.config("Constructor called");

        // One zoom level is shared by every control that getZoom creates.
        this.zoomLevelAllSheets = new SimpleDoubleProperty(DEFAULT_ZOOM);
        this.colorPicker = new ColorPicker(DEFAULT_COLOR);
    }

    // region Getter/Setter

    /**
     * Creates and returns a Slider and ComboBox to adjust the Zoom.
     */
    public Node[] getZoom()
    {
        final double zoomComboBoxWidth = 90d;// 90 pixels
        final double sliderWidth = 100d;// 100 pixels
        // Each call builds new controls. All of them are bound to the same zoom property and stay
        // in sync.
        Slider zoomSlider = new Slider(MIN_ZOOM, MAX_ZOOM, zoomLevelAllSheets.getValue());
        zoomSlider.setPrefWidth(sliderWidth);
        zoomSlider.setOnMouseClicked(e ->
                                     {
                                         // A primary double click resets the zoom to 100%.
                                         if (UserInputUtil.isPrimaryDoubleClick(e))
                                         {
                                             zoomSlider.setValue(DEFAULT_ZOOM);
                                         }
                                     });

        ComboBox<String> zoomComboBox = new ComboBox<>();
        zoomComboBox.getItems().addAll("10%", "25%", "50%", "75%", "100%", "125%", "150%", "175%", "200%");
        zoomComboBox.setPrefWidth(zoomComboBoxWidth);
        zoomComboBox.setValue(sliderValueToPercentageString(zoomSlider.getValue()));

        // A combo selection moves the slider, and slider moves update the combo text. The round
        // trip ends because setting the slider to its current value does not notify listeners.
        zoomComboBox
        .getSelectionModel()
        .selectedItemProperty()
        .addListener(
        (InvalidationListener)event -> zoomSlider.setValue(zoomComboBoxToDouble(zoomComboBox.getSelectionModel().getSelectedItem())));
        zoomSlider.valueProperty().addListener((InvalidationListener)event -> zoomComboBox.setValue(sliderValueToPercentageString(zoomSlider.getValue())));

        // The two-way binding makes every slider from getZoom both follow and drive the shared
        // zoom level.
        zoomSlider.valueProperty().bindBidirectional(zoomLevelAllSheets);

        return new Node[]{zoomSlider, zoomComboBox, new HFixedSpace(0.0)};
    }

    /**
     * Parse Zoom value of ComboBox.
     *
     * @param selectedItem String: "number"+"%" (example: "100%")
     * @return double: between 0.0 and 2.0 (example: 1.0)
     */
    private double zoomComboBoxToDouble(String selectedItem)
    {
        // Drops the trailing percent sign, so "125%" gives 1.25.
        return Double.parseDouble(selectedItem.substring(0, selectedItem.length() - 1)) / 100;
    }

    /**
     * Parse Zoom value of Slider.
     *
     * @param z double: should be between 0.0 and 2.0 (example: 1.0)
     * @return String: "number"+"%" (example: "100%")
     */
    private String sliderValueToPercentageString(double z)
    {
        // The cast truncates: 0.999 gives "99%", and 100 * 0.29 evaluates slightly below 29,
        // giving "28%".
        return Integer.toString((int)(100 * z)) + "%";
    }

    /**
     * Get Editor-Color
     */
    public Color getEditorColor()
    {
        return colorPicker.valueProperty().getValue();
    }

    /**
     * Set Editor-Color
     */
    public void setEditorColor(Color color)
    {
        colorPicker.valueProperty().setValue(color);
    }


    /**
     * Get the Zoomlevel-Property of the Toolbar.
     */
    public DoubleProperty editorZoomProperty()
    {
        return zoomLevelAllSheets;
    }

    /**
     * Get current Zoomlevel from the Toolbar.
     */
    public Double getEditorZoom()
    {
        return zoomLevelAllSheets.getValue();
    }

    /**
     * Set the Zoomlevel on the Toolbar.
     */
    public void setEditorZoom(Double zoom)
    {
        // A null zoom is stored as 0.0, as DoubleProperty does for null.
        this.zoomLevelAllSheets.setValue(zoom);
    }

    // endregion
}
