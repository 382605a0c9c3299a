package de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.triggers;

import de.galvevel.workbench.gui.editor.tabs.connections.connections.ConnectionsCTL;
import de.galvevel.workbench.gui.frame.FXMLView;

/**
 * View for showing the {@link ConnectionTypeTrigger}s
 */
public class ConnectionTypeTriggerView extends FXMLView<ConnectionTypeTriggerCTL>
{
	/**
	 * Constructor creates a view for the {@link ConnectionTypeTrigger}s
	 *
	 * @param connectionsCTL The parent presenter
	 * @throws Exception Is thrown if fetching data not possible
	 */
	public ConnectionTypeTriggerView(ConnectionsCTL connectionsCTL) throws Exception
	{
		// The FXML is loaded first. Exceptions from init, such as a failed repository load, reach
		// the caller of this constructor.
		super("connectiontypetriggers.fxml");
		getPresenter().init(connectionsCTL);
	}
}
