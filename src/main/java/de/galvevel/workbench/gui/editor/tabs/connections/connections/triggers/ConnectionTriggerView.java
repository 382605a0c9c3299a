/*
 * Loads the connection-triggers FXML layout and hands the parent connections controller to its
 * controller.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.connections.triggers;

import de.galvevel.workbench.gui.editor.tabs.connections.connections.ConnectionsCTL;
import de.galvevel.workbench.gui.frame.FXMLView;

public class ConnectionTriggerView extends FXMLView<ConnectionTriggersCTL> {

    /**
     * Creates the view.
     *
     * @param connectionsCTL the parent controller
     */
    public ConnectionTriggerView(ConnectionsCTL connectionsCTL) {
        super("connectiontriggers.fxml");
        getPresenter().init(connectionsCTL);
    }

}
