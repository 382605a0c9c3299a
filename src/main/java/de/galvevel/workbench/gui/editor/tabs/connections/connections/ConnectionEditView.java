/*
 * Loads the connection edit form from its FXML and hands the connection and owning controller to
 * its controller.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.connections;

import de.galvevel.workbench.gui.frame.FXMLView;

public class ConnectionEditView extends FXMLView<ConnectionEditCTL> {

    public ConnectionEditView(Connection connection, ConnectionsCTL connectionsCTL) {
        super("connectionedit.fxml");
        getPresenter().init(connection, connectionsCTL);
    }

}
