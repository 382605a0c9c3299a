package de.galvevel.workbench.gui.editor.tabs.connections.connections.schemas;

import de.galvevel.workbench.gui.editor.tabs.connections.connections.ConnectionsCTL;
import de.galvevel.workbench.gui.frame.FXMLView;

/**
 *  View representing the Transdb connection schemas.
 */
public class ConnectionSchemaView extends FXMLView<ConnectionSchemasCTL> {

    /**
     * C'tor calling super to set the fxml source and initializing the presenter with the connections controller
     *
     */
    public ConnectionSchemaView(ConnectionsCTL connectionsCTL) {
        super("connectionschemas.fxml");
        // During init the controller takes the transdb connection and the owner tab from
        // connectionsCTL.
        getPresenter().init(connectionsCTL);
    }
}
