package de.galvevel.workbench.gui.editor.tabs.settings.authorization;

import de.galvevel.workbench.gui.frame.FXMLView;

/**
 * View of the authorization tab, loaded from authtab.fxml
 */
public class AuthTabView extends FXMLView<AuthTabCTL> {
	/**
	 * Constructor
	 */
	public AuthTabView() {
		super("authtab.fxml");
		// Initialise the presenter only after super has loaded authtab.fxml.
		getPresenter().init();
	}
}
