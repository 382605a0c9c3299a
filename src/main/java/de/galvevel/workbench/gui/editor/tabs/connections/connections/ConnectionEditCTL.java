package de.galvevel.workbench.gui.editor.tabs.connections.connections;

import de.galvevel.workbench.gui.controls.NumberTextField;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.ConnectionType;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller for editing a connection
 *
 */
@Component
@Scope("prototype")
public class ConnectionEditCTL extends BaseCTL {

    @FXML
    private TextField idField;
    @FXML
    private TextField connectionNameField;
    @FXML
    private TextField sortingField;
    @FXML
    private NumberTextField prioField;
    @FXML
    private ColorPicker colorField;
    @FXML
    private ComboBox<String> connectionTypeField;
    @FXML
    private CheckBox autoRefreshMetadataBox;

    private ConnectionsCTL connectionsCTL;

    private Connection connection;

    /**
     * Initializes the Controller
     */
    public void init(Connection connection, ConnectionsCTL connectionsCTL) {
        this.connection = connection;
        this.connectionsCTL = connectionsCTL;
        // The id is shown only. onSave never writes it back.
        idField.setEditable(false);
        editableProperty().bind(connectionsCTL.editableProperty());
        setFields(connection);
        registerInput(connectionNameField);
        registerInput(sortingField);
        registerInput(prioField, false);
        registerInput(autoRefreshMetadataBox, false);
        registerInput(connectionTypeField);
        registerInput(colorField);
        setOnSaveOrOK(this::onSave);
        setOnCancelOrClose(this::onCancelOrClose);
    }

    /**
     * Can be called when the Dialog is cancelled or closed without saving. This method removes the bindings
     * from the observableProperties.
     */
    private void onCancelOrClose() {
        // Unbind first, because JavaFX refuses to set a bound property, so the set(false) below
        // would fail.
        editableProperty().unbind();
        isDirty().unbind();
        isDirty().set(false);
    }

    /**
     * Initializes the fields with the connection information
     *
     * @param connection the connection object that holds the settings data
     */
    private void  setFields(Connection connection) {
        idField.setText(String.valueOf(connection.getId()));
        connectionNameField.setText(connection.getName());
        sortingField.setText(connection.getSorting());
        prioField.setText(String.valueOf(connection.getPrio()));
        String colorString = connection.getColor();
        Color color = Color.BLACK;
        // A null or empty color shows as black. This mirrors toHexString, which stores black as an
        // empty string, so "no color" survives an edit unchanged.
        if (colorString != null && !colorString.isEmpty()) {
            color = Color.valueOf(colorString);
        }
        colorField.setValue(color);

        // The choices are the distinct type names from the type map, sorted alphabetically.
        connectionTypeField.setItems(FXCollections.observableArrayList(connectionsCTL.getConnectionTypeMap().values()
                .stream().map(ConnectionType::getType).sorted().toList()));
        connectionTypeField.setValue(connection.getConnectionType());
        autoRefreshMetadataBox.setSelected(connection.getAutoRefresh());
    }

    /**
     * Converts a JavaFX color to a html color hex string
     *
     * @param color JavaFX color
     * @return Converted html color hex string
     */
    private static String toHexString(Color color) {
        String hexString = "";
        if (color != null && !color.equals(Color.BLACK)) {
            int r = ((int) Math.round(color.getRed() * 255)) << 16;
            int g = ((int) Math.round(color.getGreen() * 255)) << 8;
            int b = ((int) Math.round(color.getBlue() * 255));
            // The channels sit in separate bits, so adding equals OR. %06X keeps leading zeros, so
            // pure blue becomes "0000FF".
            hexString = (String.format("%06X", r + g + b));
        }
        return hexString;
    }

    /**
     * Delegate method that is called from the Dialog so that the data can be set to the settings object.
     */
    private void onSave() {
        connection.setName(connectionNameField.getText());
        connection.setSorting(sortingField.getText());
        connection.setAutoRefresh(autoRefreshMetadataBox.isSelected());
        connection.setConnectionType(connectionTypeField.getValue());
        connection.setColor(toHexString(colorField.getValue()));
        connection.setPrio(prioField.getLongValue());
        connectionsCTL.getConnectionsTable().refresh();
        connectionsCTL.setDirty();
    }

    public Connection getConnection() {
        return connection;
    }
}
