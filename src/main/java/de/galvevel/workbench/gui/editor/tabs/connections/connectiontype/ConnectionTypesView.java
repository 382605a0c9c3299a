package de.galvevel.workbench.gui.editor.tabs.connections.connectiontype;

import de.galvevel.workbench.gui.frame.FXMLView;

import java.util.List;

/**
 * View for showing {@link ConnectionType}s
 */
public class ConnectionTypesView extends FXMLView<ConnectionTypesCTL>
{
	/**
	 * Constructor creates a view for {@link ConnectionType}s
	 *
	 * @param connectionTypes A list of {@link ConnectionType}s that will be shown
	 */
	public ConnectionTypesView(List<ConnectionType> connectionTypes)
	{
		// The FXML must be loaded before init, because the presenter's @FXML fields are null until
		// then.
		super("connectiontypes.fxml");
		getPresenter().init(connectionTypes);
	}
}
