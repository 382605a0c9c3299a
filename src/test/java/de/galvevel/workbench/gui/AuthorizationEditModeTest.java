/*
 * Builds an AuthorizationTab on the FX thread around the shared ConfigDbConnectionEditState bean,
 * loads it and fires its toolbar buttons. After each click the test polls the state's
 * editAuthorization flag instead of reading it at once, and only then checks whether Save is
 * enabled.
 */
package de.galvevel.workbench.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import de.galvevel.workbench.gui.editor.model.entity.ConfigDbConnectionEditState;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.AuthorizationTab;
import de.galvevel.workbench.testsupport.Workbench;

import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.VBox;

/**
 * The Authorization tab's Edit button takes the permissions lock and puts the tab into edit mode (save enabled);
 * Save commits and leaves edit mode.
 */
class AuthorizationEditModeTest {

	@Test
	void editEntersAndSaveLeavesEditMode() throws Exception {
		Workbench.start();
		ConfigDbConnectionEditState state = Workbench.bean(ConfigDbConnectionEditState.class);
		ToolBar toolbar = Workbench.fx(() -> {
			AuthorizationTab tab = new AuthorizationTab(state);
			tab.load();
			return (ToolBar) ((VBox) tab.getContent()).getChildren().get(0);
		});
		// The toolbar order is relied on, with Edit at index 0 and Save at index 2; a reordered
		// toolbar breaks these casts.
		Button edit = (Button) toolbar.getItems().get(0);
		Button save = (Button) toolbar.getItems().get(2);
		Workbench.fx(() -> {
			edit.fire();
			return null;
		});
		Workbench.waitFor(state::editAuthorization);
		// Save is checked only once the state reports edit mode, so its enabled state is tested
		// against that flag.
		assertFalse(save.isDisabled());
		Workbench.fx(() -> {
			save.fire();
			return null;
		});
		Workbench.waitFor(() -> !state.editAuthorization());
		assertTrue(save.isDisabled());
	}
}
