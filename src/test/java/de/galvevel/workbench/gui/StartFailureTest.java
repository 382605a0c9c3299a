package de.galvevel.workbench.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.ConfigJson;
import de.galvevel.workbench.testsupport.Workbench;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Window;

/**
 * A start whose config DB cannot be reached shows the error and the settings dialog; "Save and connect"
 * saves the new URL and retries, and the main window shows. Runs in a JVM of its own (see the pom).
 */
class StartFailureTest {

	@Test
	void unreachableConfigDbShowsSettingsDialogAndRetriesWithNewUrl() throws Exception {
		// the settings dialog requires a password: the stand-ins give their database user one
		System.setProperty("standin.db.password", "secret");
		String goodUrl = Workbench.jdbcUrl();
		int closedPort;
		// Binding port 0 gets a free port; once the socket is closed nothing listens there, so a
		// URL on it cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Path settings = Files.createTempDirectory("start-failure").resolve("settings.json");
		ConfigJson json = ConfigJson.defaults();
		// Only host:port is replaced; database name and parameters stay as in the reachable URL.
		json.getConfigurationDB().setUrl(goodUrl.replaceFirst("localhost:\\d+", "localhost:" + closedPort));
		ConfigJson.save(settings, json);

		// Launcher.main does not return while the application runs, so it runs on a daemon thread
		// that cannot keep the JVM alive after the test.
		Thread launcher = new Thread(() -> Launcher.main(new String[] { "--settings=" + settings }), "test-launcher");
		launcher.setDaemon(true);
		launcher.start();
		// Workbench.fx throws IllegalStateException until the JavaFX toolkit is up; poll every 100
		// ms until it answers.
		while (true) {
			try {
				Workbench.fx(() -> null);
				break;
			} catch (IllegalStateException toolkitNotYetStarted) {
				Thread.sleep(100);
			}
		}

		// the error dialog comes first: acknowledge it
		Button ok = waitForButton("OK");
		// While the error dialog shows, the settings dialog is not open yet.
		assertTrue(Workbench.fx(() -> urlField() == null));
		Workbench.fx(() -> { ok.fire(); return null; });

		// then the settings dialog: the reachable URL with a wrong password first, then the right one
		for (String password : List.of("wrong", "secret")) {
			// Each round waits up to 60 seconds for the settings dialog to show, again after a
			// failed attempt.
			long until = System.currentTimeMillis() + 60_000;
			while (Workbench.fx(() -> urlField() == null)) {
				assertTrue(System.currentTimeMillis() < until, "No settings dialog");
				Thread.sleep(250);
			}
			Workbench.fx(() -> {
				urlField().setText(goodUrl);
				// The first password field among the showing windows is taken as the dialog's.
				lookupAll(PasswordField.class).get(0).setText(password);
				return null;
			});
			Button save = waitForButton("Save and connect");
			Workbench.fx(() -> { save.fire(); return null; });
			if (password.equals("wrong")) {
				// its error shows (it froze the start when no window had the focus)
				Button again = waitForButton("OK");
				Workbench.fx(() -> { again.fire(); return null; });
			}
		}

		long end = System.currentTimeMillis() + 60_000;
		// primaryStage stays null until the main window is created, so check it before asking
		// whether it shows.
		while (Workbench.primaryStage() == null || !Workbench.fx(() -> Workbench.primaryStage().isShowing())) {
			assertTrue(System.currentTimeMillis() < end, "The main window did not show");
			Thread.sleep(250);
		}
		// The URL that connected has been written back into the settings file.
		assertEquals(goodUrl, ConfigJson.loadIfExists(settings).getConfigurationDB().getUrl());
		// the environments of the seed carry the password as the program reads it
		TransDbModel model = Workbench.bean(TransDbModel.class);
		assertTrue(model.testConnection(model.getTransDbConnections().get(0)));
	}

	private static TextField urlField() {
		// Finds the URL field by its id across all showing windows; null while no showing dialog
		// has it.
		return lookupAll(TextField.class).stream().filter(f -> "txtDBUrl".equals(f.getId())).findFirst().orElse(null);
	}

	/**
	 * Polls every 250 ms for up to 60 seconds for an enabled button with exactly this text, then
	 * throws IllegalStateException; with several matches the first found is returned.
	 */
	private static Button waitForButton(String text) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			Button button = Workbench.fx(() -> lookupAll(Button.class).stream()
					.filter(b -> text.equals(b.getText()) && !b.isDisabled()).findFirst().orElse(null));
			if (button != null) {
				return button;
			}
			Thread.sleep(250);
		}
		throw new IllegalStateException("No button " + text);
	}

	private static <T extends Node> List<T> lookupAll(Class<T> type) {
		// Windows without a scene are skipped; lookupAll("*") includes each root node itself.
		return Window.getWindows().stream().filter(Window::isShowing).filter(w -> w.getScene() != null)
				.flatMap(w -> w.getScene().getRoot().lookupAll("*").stream())
				.filter(type::isInstance).map(type::cast).toList();
	}
}
