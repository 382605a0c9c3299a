package de.galvevel.workbench.gui.editor.tabs.connections.connections;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.connections.ConnectionsTabCTL;
import de.galvevel.workbench.gui.frame.FXMLView;

/**
 * View representing the Transdb connections.
 */
public class ConnectionsView extends FXMLView<ConnectionsCTL> {

    /**
     * C'tor calling super to set the fxml source and initializing the presenter with the connection
     *
     * @param transDb The connection to be set
     * @param connectionsTabCTL The connections Tab Controller that holds references to other tab controllers.
     * @throws Exception if initialization fails
     */
    public ConnectionsView(TransDbConnection transDb, ConnectionsTabCTL connectionsTabCTL) throws Exception {
        super("connections.fxml");
        // Runs after super has loaded connections.fxml, since the presenter's injected controls
        // exist only then.
        getPresenter().init(transDb, connectionsTabCTL);
    }
}
