package de.galvevel.workbench.gui.editor.tabs.connections;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.frame.FXMLView;

public class ConnectionsTabView extends FXMLView<ConnectionsTabCTL> {

  /**
   * Creates the connections tab view
   *
   * @param transDb the live Transdb Connection
   * @throws Exception if the GUI cannot be initialized
   */
  public ConnectionsTabView(TransDbConnection transDb) throws Exception {

    super("connectionstab.fxml");

    // init runs right after the FXML loads, because it fills the panes and tabs injected from it.
    this.getPresenter().init(transDb);
  }
}
