package de.galvevel.workbench.testsupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.App;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.Launcher;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.ConfigJson;
import de.galvevel.workbench.os.OSInfo;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import standin.StandIns;

/**
 * Starts the stand-ins on free localhost ports and the program against them, as a user does
 * (Launcher with a settings file), once per test JVM. The OS user is made a user with the admin role
 * on the config DB and all rights on TransDB 1 and ProdDB 2 before the program starts, so no first-user dialog shows.
 */
public final class Workbench {

	/**
	 * Set once under the class lock by the synchronized standIns() and start().
	 */
	private static StandIns standIns;
	private static Path settingsFile;
	private static boolean started;

	private Workbench() {
	}

	/** @return the running stand-ins (started on first use) */
	public static synchronized StandIns standIns() throws Exception {
		if (standIns == null) {
			Path dir = Files.createTempDirectory("workbench-test");
			// Port 0 lets each service take a free port; jdbcUrl() reads the H2 port back.
			standIns = StandIns.start("--h2-port=0", "--server-port=0", "--auth-port=0", "--data-dir=" + dir.resolve("data"));
			settingsFile = dir.resolve("settings.json");
			// The settings file points the program's configuration DB at this H2 and its logs into
			// the temp folder.
			ConfigJson json = ConfigJson.defaults();
			json.getConfigurationDB().setUrl(jdbcUrl());
			json.getLogging().setLogPath(dir.toString());
			ConfigJson.save(settingsFile, json);
		}
		return standIns;
	}

	/** @return the program's JDBC URL of the stand-ins' repository database */
	public static String jdbcUrl() throws Exception {
		// The program works with AUTOCOMMIT=false. repository() strips this part, so its replace
		// depends on this exact text.
		return "jdbc:h2:tcp:localhost:" + standIns().getH2Port() + "/datasqill;AUTOCOMMIT=false;SCHEMA=DATASQILL_REPOSITORY";
	}

	/** @return a new JDBC connection (auto commit) to the repository database */
	public static Connection repository() throws Exception {
		// Auto-commit, so rows written here are visible to the program at once.
		return DriverManager.getConnection(jdbcUrl().replace("AUTOCOMMIT=false;", ""), StandIns.DB_USER, StandIns.DB_PASSWORD);
	}

	/** Starts the program (once) and waits until its main window shows. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		standIns();
		try (Connection conn = repository(); Statement st = conn.createStatement()) {
			// These rows must exist before the launch, or the first-user dialog shows.
			st.execute("INSERT INTO VV_SQTS_USER (USER_ID, FIRST_NAME, LAST_NAME) VALUES (1, 'Test', '" + OSInfo.getUserName() + "')");
			st.execute("INSERT INTO VV_SQTS_USER_LOGIN (USER_ID, SYSTEM, USER_NAME) VALUES (1, '" + OSInfo.getSystem() + "', '"
					+ OSInfo.getUserName() + "')");
			// TRANS_DATABASE_ID 0 is the config DB: role 1 there, role 2 on TransDB 1 and ProdDB
			// 2.
			st.execute("INSERT INTO VV_SQTS_USER2ROLE (USER_ID, ROLE_ID, TRANS_DATABASE_ID) VALUES (1, 1, 0), (1, 2, 1), (1, 2, 2)");
		}
		// A daemon thread, so the JVM can end without closing the program.
		Thread launcher = new Thread(() -> Launcher.main(new String[] { "--settings=" + settingsFile }), "test-launcher");
		launcher.setDaemon(true);
		launcher.start();
		// Startup gets 90 s, longer than the 30 s of waitFor.
		long end = System.currentTimeMillis() + 90_000;
		while (System.currentTimeMillis() < end) {
			// isReady comes first because primaryStage() needs the beans. A null from fx counts as
			// not shown.
			if (BeanProvider.isReady() && Boolean.TRUE.equals(fx(() -> primaryStage() != null && primaryStage().isShowing()))) {
				started = true;
				return;
			}
			Thread.sleep(250);
		}
		throw new IllegalStateException("The main window did not show");
	}

	/** Connects the environment TransDB in the tree (as the context menu "Connect" does) and returns it. */
	public static TransDbConnection transDb() throws Exception {
		start();
		// A Callable, so the tree is searched anew on each call.
		Callable<ConnectionItem> item = () -> bean(EditorCTL.class).getLeftTree().getRoot().getChildren().stream()
				.filter(ConnectionItem.class::isInstance).map(ConnectionItem.class::cast).findFirst().orElse(null);
		waitFor(() -> item.call() != null);
		TransDbConnection transDb = fx(() -> {
			item.call().setExpanded(true);
			return item.call().getTransDbConnection();
		});
		// Expanding connects; the connection is ready once it is open and its domain instance is
		// set.
		waitFor(() -> transDb.isOpen() && transDb.getDomainInstance() != null);
		return transDb;
	}

	/** @return the program's Spring bean of the type */
	public static <T> T bean(Class<T> type) {
		return BeanProvider.getBean(type);
	}

	/** @return the main window */
	public static Stage primaryStage() {
		return BeanProvider.isReady() ? ((App) BeanProvider.getBean(Application.class)).getPrimaryStage() : null;
	}

	/** Presses the hot key in the main window: runs what is registered for it there, once it is (tabs register late). */
	public static void key(HotKey key) throws Exception {
		// Waits until the accelerator is registered, since tabs register theirs after they show.
		waitFor(() -> primaryStage().getScene().getAccelerators().containsKey(key.getKeyCodeCombination()));
		fx(() -> {
			primaryStage().getScene().getAccelerators().get(key.getKeyCodeCombination()).run();
			return null;
		});
	}

	/** Waits (up to 30 s) until the condition, checked on the FX thread, holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		// A null result counts as false. An exception in the condition is thrown by fx() and ends
		// the wait at once.
		while (!Boolean.TRUE.equals(fx(condition))) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("Timed out waiting for the program");
			}
			Thread.sleep(200);
		}
	}

	/**
	 * Picks the items of a filter combo box as a user does: opens its popup, types the text into its search field and
	 * presses Enter, once per text. @return the items its selection went through
	 */
	public static <T> List<T> pick(ComboBox<T> box, String... texts) throws Exception {
		List<T> seen = new ArrayList<>();
		fx(() -> {
			box.getSelectionModel().selectedItemProperty().addListener((_, _, item) -> seen.add(item));
			for (String text : texts) {
				box.show();
				((TextField) box.lookup("#search")).setText(text);
				box.lookup("#search").fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			}
			return null;
		});
		return seen;
	}

	/** Runs the call on the FX thread and waits for its result. */
	public static <T> T fx(Callable<T> call) throws Exception {
		// Must not be called on the FX thread: the task queued by runLater could not run while
		// get() blocks that thread, so the call would time out after 30 s.
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				// Any Throwable is passed on, so errors reach the caller from get() as an
				// ExecutionException.
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}
}
