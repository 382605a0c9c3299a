package de.galvevel.workbench.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.testsupport.Workbench;

import javafx.scene.control.MenuBar;

/**
 * The start from Launcher through the preloader (settings, config catalog, Spring) to the main window
 * with the environment of the config DB in the tree and the menus.
 */
class StartTest {

	@Test
	void startShowsMainWindowWithEnvironmentAndMenus() throws Exception {
		Workbench.start();
		// Names of the connection items directly below the tree root, other items ignored; read on
		// the FX thread through Workbench.fx.
		Callable<List<String>> environments = () -> Workbench.bean(EditorCTL.class).getLeftTree().getRoot().getChildren()
				.stream().filter(ConnectionItem.class::isInstance)
				.map(item -> ((ConnectionItem) item).getTransDbConnection().getName()).toList();
		// The tree fills after the main window shows, so wait until at least one environment is
		// there.
		Workbench.waitFor(() -> !environments.call().isEmpty());
		assertEquals(List.of("TransDB", "ProdDB"), Workbench.fx(environments));
		// Mnemonic underscores are stripped, so "_File" compares as "File".
		List<String> menus = Workbench.fx(() -> ((MenuBar) Workbench.primaryStage().getScene().lookup(".menu-bar"))
				.getMenus().stream().map(m -> m.getText().replace("_", "")).toList());
		assertTrue(menus.containsAll(List.of("File", "View", "Help")), menus.toString());
	}
}
