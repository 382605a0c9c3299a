/*
 * Loads the schema edit form from its FXML and initialises its controller with the schema, the
 * owning list controller and whether the schema is new.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.connections.schemas;

import de.galvevel.workbench.gui.frame.FXMLView;

public class ConnectionSchemaEditView extends FXMLView<ConnectionSchemaEditCTL> {

    public ConnectionSchemaEditView(ConnectionSchema connectionSchema, ConnectionSchemasCTL connectionSchemasCTL, boolean isNew) {
        super("connectionschemaedit.fxml");
        getPresenter().init(connectionSchema, connectionSchemasCTL, isNew);
    }
}
