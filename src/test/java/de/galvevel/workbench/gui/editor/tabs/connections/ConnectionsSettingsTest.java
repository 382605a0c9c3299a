/*
 * Exercises the Connections settings tab of the first connected TransDB. One setup in
 * openConnectionsTab starts the workbench, connects the tree's first ConnectionItem if needed and
 * waits for the update right. It then seeds connections 101 and 102 plus two schemas straight into
 * the repository tables and builds the tab view. The tab controller and its inner ConnectionsCTL
 * are kept in static fields and shared by every test, so leaveEditMode discards edits after each
 * one, while saved changes stay visible to later tests. Private controller fields are reached by
 * reflection through field, and repository state is checked with direct SQL through query.
 */
package de.galvevel.workbench.gui.editor.tabs.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.galvevel.datasqill.repository.DsRepository;
import de.galvevel.datasqill.repository.dsconnection.DsConnectionData;
import de.galvevel.datasqill.repository.dsconnection.DsStatementSet;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.ConnectionsCTL;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.schemas.ConnectionSchema;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.triggers.ConnectionTrigger;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.ConnectionType;
import de.galvevel.workbench.gui.editor.tabs.connections.connectiontype.triggers.ConnectionTypeTrigger;
import de.galvevel.workbench.gui.editor.tabs.connections.statementsets.StatementSet;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.ObjectDialogModel;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.testsupport.Workbench;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.text.Text;
import javafx.stage.Window;

/**
 * The Connections settings of TransDB 1, opened as the tab does (ConnectionsTabView) against the stand-ins:
 * the data read with EXPORT_CONNECTIONS_SCRIPT, edit under the server lock, save with DEPLOY_REPOSITORY.
 */
class ConnectionsSettingsTest {

	/**
	 * Shared by all tests and set once in openConnectionsTab.
	 */
	private static TransDbConnection transDb;
	private static ConnectionsTabCTL tabCTL;
	private static ConnectionsCTL ctl;

	/**
	 * Runs once for the class, so all tests work on one tab and one controller.
	 */
	@BeforeAll
	static void openConnectionsTab() throws Exception {
		Workbench.start();
		// The tree root fills asynchronously; waiting for a ConnectionItem keeps the lookup below
		// from finding nothing.
		Workbench.waitFor(() -> Workbench.bean(EditorCTL.class).getLeftTree().getRoot().getChildren().stream()
				.anyMatch(ConnectionItem.class::isInstance));
		ConnectionItem item = Workbench.fx(() -> Workbench.bean(EditorCTL.class).getLeftTree().getRoot().getChildren()
				.stream().filter(ConnectionItem.class::isInstance).map(ConnectionItem.class::cast).findFirst().orElseThrow());
		transDb = item.getTransDbConnection();
		Workbench.fx(() -> {
			// Connect is fired only when the item is not yet loaded, so an already connected item
			// is not connected again.
			if (!item.isLoadedProperty().get()) {
				item.getContextMenu().getItems().stream().filter(m -> "Connect".equals(m.getText())).findFirst()
						.ifPresent(MenuItem::fire);
			}
			return null;
		});
		// Both the loaded flag and the EDITOR_SETTINGS_CONNECTIONS_UPDATE right must be present,
		// since the tests edit and save.
		Workbench.waitFor(() -> item.isLoadedProperty().get()
				&& Workbench.bean(Authorization.class).isAuthorized(transDb, Right.EDITOR_SETTINGS_CONNECTIONS_UPDATE));
		try (Connection conn = Workbench.repository(); Statement st = conn.createStatement()) {
			// MERGE with KEY (DATABASE_ID) upserts, so running the setup again on the same
			// repository does not fail on existing keys. Row 101 gets type 2 and colour 0000FF,
			// row 102 gets type 3 and no colour.
			st.execute("MERGE INTO VV_SQTS_DATABASE (DATABASE_ID, DATABASE_NAME, DATABASE_TYPE_ID, PRIORITY, FIXED_SCHEMA,"
					+ " AUTO_REFRESH_METADATA, SORTING, COLOR) KEY (DATABASE_ID) VALUES"
					+ " (101, 'M Warehouse', 2, 2, 'N', 'Y', '101', '0000FF'), (102, 'M Staging', 3, 3, 'N', 'N', '102', NULL)");
			// Only connection 101 gets schemas, in the order DWH, MART that the first test
			// expects.
			st.execute("MERGE INTO VV_SQTS_DATABASE_SCHEMA (DATABASE_ID, SCHEMA_NAME, GRANT_ALLOWED) KEY (DATABASE_ID,"
					+ " SCHEMA_NAME) VALUES (101, 'DWH', 'Y'), (101, 'MART', 'Y')");
		}
		// The view is created after the merge, so its first load already includes the seeded rows.
		ConnectionsTabView view = Workbench.fx(() -> new ConnectionsTabView(transDb));
		tabCTL = view.getPresenter();
		// ConnectionsCTL is a private field of the tab controller and is reached through
		// reflection.
		ctl = (ConnectionsCTL) field(tabCTL, "connectionsCTL");
	}

	/**
	 * Runs after every test. If edit mode is still on, the dirty flag is cleared first so cancel
	 * treats the tab as unchanged, and the edit is then cancelled.
	 */
	@AfterEach
	void leaveEditMode() throws Exception {
		if (transDb.editSettingsConnections()) {
			Workbench.fx(() -> {
				ctl.setDirty(false);
				ctl.onCancelOrClose(null);
				return null;
			});
		}
	}

	/** The tab lists the repository's connections, the schemas of the selected one and the types. */
	@Test
	void opensWithConnectionsSchemasAndTypesOfTheRepository() throws Exception {
		// Names come from each row's current value, so unsaved edits would show here too.
		List<String> names = Workbench.fx(() -> ctl.getConnectionsTable().getItems().stream()
				.map(i -> i.getCurrentValue().getName()).toList());
		assertTrue(names.containsAll(List.of("Repository", "M Warehouse")), names.toString());
		Workbench.fx(() -> {
			// Selecting M Warehouse makes the schemas tab show that connection's schemas.
			ctl.getConnectionsTable().getSelectionModel().select(row("M Warehouse"));
			return null;
		});
		// The schemas table sits in the content of the private schemasTab and is found by its id
		// #table.
		TableView<?> schemas = Workbench.fx(() -> (TableView<?>) ((Parent) ((Tab) field(tabCTL, "schemasTab")).getContent())
				.lookup("#table"));
		assertEquals(List.of("DWH", "MART"), Workbench.fx(() -> schemas.getItems().stream()
				.map(i -> ((RevertibleItem<?>) i).getCurrentValue().toString()).toList()));
		// The list is compared in order, so the types must come back as H2, Oracle, PostgreSQL.
		assertEquals(List.of("H2", "Oracle", "PostgreSQL"), ctl.getConnectionTypes().stream().map(ConnectionType::getType).toList());
		// The seeded type id 2 must be shown by its type name.
		assertEquals("Oracle", row("M Warehouse").getCurrentValue().getConnectionType());
		assertEquals("0000FF", row("M Warehouse").getCurrentValue().getColor());
	}

	/**
	 * Edit takes the server lock (a second holder is refused); the changed connection, its new schema and
	 * trigger, a type trigger and a new statement set are written by Save, which gives the lock back and shows the
	 * save's edit info in the toolbar; the action and object dialogs then offer the saved connections.
	 */
	@Test
	void editTakesTheLockAndSaveWritesAllPartsBack() throws Exception {
		RepositoryService repositoryService = Workbench.bean(RepositoryService.class);
		ObjectDialogModel dialogs = Workbench.bean(ObjectDialogModel.class);
		assertFalse(dialogs.getExtDatabases(transDb).isEmpty());
		// The last toolbar item holds the edit info. It is kept to prove that save replaces the
		// node, not just its text.
		Node editInfoBefore = Workbench.fx(() -> tabCTL.getToolbar().getItems().getLast());
		Workbench.fx(() -> {
			ctl.onEdit();
			return null;
		});
		assertTrue(transDb.editSettingsConnections());
		// While the tab holds the lock, a second lockConnections call returns null.
		assertNull(repositoryService.lockConnections(transDb), "a second holder must be refused");
		Workbench.fx(() -> {
			// All edits and the save run in one FX task on the rows' current values.
			var staging = row("M Staging").getCurrentValue();
			staging.setName("M Staging Area");
			// The schema list is copied, extended with LANDING and set back through the setter.
			List<ConnectionSchema> schemas = new ArrayList<>(staging.getConnectionSchemas());
			ConnectionSchema schema = new ConnectionSchema();
			schema.setName("LANDING");
			schemas.add(schema);
			staging.setConnectionSchemas(schemas);
			ConnectionTrigger trigger = new ConnectionTrigger();
			trigger.setTriggerName("AFTER_CONNECT");
			// Both this trigger and the type trigger below name M_SESSION, which is created later
			// in the same task, before the save.
			trigger.setStatementSetName("M_SESSION");
			staging.getConnectionTriggers().add(trigger);
			ConnectionTypeTrigger typeTrigger = new ConnectionTypeTrigger();
			typeTrigger.setTriggerName("BEFORE_WRITE");
			typeTrigger.setStatementSetName("M_SESSION");
			// The type trigger goes on PostgreSQL, and the SQL below looks for it under
			// DATABASE_TYPE_ID 3, the type of M Staging.
			ctl.getConnectionTypes().stream().filter(t -> "PostgreSQL".equals(t.getType())).findFirst().orElseThrow()
					.getConnectionTypeTriggers().add(typeTrigger);
			List<StatementSet> statementSets = new ArrayList<>(ctl.getStatementSets());
			StatementSet statementSet = new StatementSet();
			statementSet.setName("M_SESSION");
			statementSet.setSorting(1L);
			statementSet.setMethod("SQL");
			statementSet.setIgnoreErrors(false);
			statementSet.setStatement("SET TIME ZONE 'UTC'");
			statementSets.add(statementSet);
			ctl.setStatementSets(statementSets);
			ctl.onSave(null);
			return null;
		});
		// Save left edit mode.
		assertFalse(transDb.editSettingsConnections());
		// Builds one '|'-joined row: the name, type id 3, and the aggregated schemas of 102, where
		// only LANDING is expected since none were seeded. Then come the currently valid
		// AFTER_CONNECT and BEFORE_WRITE statement sets, the method of M_SESSION, and the lock row
		// count. A count of 0 shows the lock was released. The SQDV_VALID_TO_DT > LOCALTIMESTAMP
		// filter keeps only currently valid trigger rows.
		assertEquals("M Staging Area|3|LANDING|M_SESSION|M_SESSION|SQL|0", query("SELECT d.DATABASE_NAME || '|' || d.DATABASE_TYPE_ID"
				+ " || '|' || (SELECT LISTAGG(SCHEMA_NAME) FROM VV_SQTS_DATABASE_SCHEMA WHERE DATABASE_ID = 102)"
				+ " || '|' || (SELECT STATEMENT_SET_NAME FROM TV_DATASQILL_DATABASE_TRIGGER WHERE DATABASE_ID = 102"
				+ " AND TRIGGER_NAME = 'AFTER_CONNECT' AND SQDV_VALID_TO_DT > LOCALTIMESTAMP)"
				+ " || '|' || (SELECT STATEMENT_SET_NAME FROM TV_DATASQILL_DATABASE_TYPE_TRIGGER WHERE DATABASE_TYPE_ID = 3"
				+ " AND TRIGGER_NAME = 'BEFORE_WRITE' AND SQDV_VALID_TO_DT > LOCALTIMESTAMP)"
				+ " || '|' || (SELECT METHOD FROM VV_DATASQILL_STATEMENT_SET WHERE STATEMENT_SET_NAME = 'M_SESSION')"
				+ " || '|' || (SELECT COUNT(*) FROM DATASQILL_SERVER_LOCK) FROM VV_SQTS_DATABASE d WHERE d.DATABASE_ID = 102"));
		// row searches by the new name, so this passes only if the tab reloaded the saved state.
		assertEquals("M Staging Area", row("M Staging Area").getCurrentValue().getName(), "the tab shows the saved state");
		// the toolbar shows the edit info of the save at once
		Node editInfo = Workbench.fx(() -> tabCTL.getToolbar().getItems().getLast());
		// A different node instance shows that save replaced the toolbar item.
		assertNotSame(editInfoBefore, editInfo);
		assertEquals(Workbench.bean(EditInfoLoader.class).loadConnectionEditInfo(transDb).getEditInfoString(),
				((Text) editInfo).getText());
		// the action and object dialogs offer the saved connections
		assertTrue(dialogs.getExtDatabases(transDb).stream().anyMatch(db -> "M Staging Area".equals(db.getName())));
	}

	/** Save refuses an empty or twice used connection name; the server refuses a statement set given twice. */
	@Test
	void saveRefusesDuplicateNamesAndTheServerRefusesInvalidData() throws Exception {
		// Fully qualified because java.sql.Connection is imported under the same simple name.
		var first = new de.galvevel.workbench.gui.editor.tabs.connections.connections.Connection();
		first.setName("Twice");
		var second = new de.galvevel.workbench.gui.editor.tabs.connections.connections.Connection();
		second.setName("Twice");
		// validate is called directly, without edit mode, and must throw for two equal names.
		assertTrue(assertThrows(Exception.class, () -> ctl.validate(List.of(first, second))).getMessage()
				.contains("same name"));
		// With one name emptied the names differ, so the empty-name rule is what fails now.
		second.setName("");
		assertTrue(assertThrows(Exception.class, () -> ctl.validate(List.of(first, second))).getMessage()
				.contains("empty name"));

		RepositoryService repositoryService = Workbench.bean(RepositoryService.class);
		// Building the repository document by hand, with a second GATHER_STATISTICS at sorting 1,
		// skips the tab's checks and exercises the server's own validation.
		DsRepository repository = repositoryService.getRepository(transDb);
		DsStatementSet twice = new DsStatementSet();
		twice.setStatementSetName("GATHER_STATISTICS");
		twice.setSorting(1L);
		// The statement set list is copied, extended and set back on the connection data.
		List<DsStatementSet> statementSets = new ArrayList<>(repository.getConnectionData().getStatementSets());
		statementSets.add(twice);
		repository.getConnectionData().setStatementSets(statementSets);
		assertTrue(assertThrows(Exception.class, () -> repositoryService.deployRepository(transDb, repository))
				.getMessage().contains("GATHER_STATISTICS has sorting 1 twice"));
	}

	/** A Save refused for an empty name keeps the edits in the tab and stays in edit mode;
	 * after Cancel and Edit again, a deleted connection is an unsaved change. */
	@Test
	void refusedSaveKeepsTheEditsAndDeleteIsAChange() throws Exception {
		Workbench.fx(() -> {
			ctl.onEdit();
			// One row gets a new sorting while another gets an empty name. The save then fails
			// validation, and the test can check that the first edit survives.
			row("M Warehouse").getCurrentValue().setSorting("999");
			row("Repository").getCurrentValue().setName("");
			ctl.onSave(null);
			return null;
		});
		// Finds the showing dialog headed "Save connections", or null while none is open.
		Callable<DialogPane> error = () -> Window.getWindows().stream().filter(Window::isShowing)
				.map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane p && "Save connections".equals(p.getHeaderText()))
				.map(DialogPane.class::cast).findFirst().orElse(null);
		Workbench.waitFor(() -> error.call() != null);
		Workbench.fx(() -> {
			((Button) error.call().lookupButton(ButtonType.OK)).fire();
			return null;
		});
		assertTrue(transDb.editSettingsConnections());
		assertEquals("999", Workbench.fx(() -> row("M Warehouse").getCurrentValue().getSorting()));
		// onDeleteAction is private and takes the row item, so it is invoked through reflection.
		Method delete = ConnectionsCTL.class.getDeclaredMethod("onDeleteAction", RevertibleItem.class);
		delete.setAccessible(true);
		Workbench.fx(() -> {
			// Cancel followed by Edit starts from the reloaded state, and the next assert confirms
			// nothing is dirty before the delete.
			ctl.onCancelOrClose(null);
			ctl.onEdit();
			return null;
		});
		assertFalse(ctl.isDirty().get());
		Workbench.fx(() -> delete.invoke(ctl, row("M Warehouse")));
		assertTrue(ctl.isDirty().get(), "a deleted connection is an unsaved change");
	}

	/** A lock that was taken away is not renewed; Cancel leaves edit mode and reloads the repository state. */
	@Test
	void lostLockIsNotRenewedAndCancelReloads() throws Exception {
		RepositoryService repositoryService = Workbench.bean(RepositoryService.class);
		ObjectDialogModel dialogs = Workbench.bean(ObjectDialogModel.class);
		assertFalse(dialogs.getExtDatabases(transDb).isEmpty());
		Workbench.fx(() -> {
			ctl.onEdit();
			row("M Warehouse").getCurrentValue().setSorting("999");
			return null;
		});
		// The lock id held while editing is a private field, read by reflection.
		Long lockId = (Long) field(ctl, "connectionsLockId");
		assertNotNull(lockId);
		// Renewing a lock that is still held returns the same id.
		assertEquals(lockId, repositoryService.renewLockConnections(transDb, lockId));
		try (Connection conn = Workbench.repository(); Statement st = conn.createStatement()) {
			// Deleting the lock rows directly in the repository takes the lock away from the
			// controller.
			st.execute("DELETE FROM DATASQILL_SERVER_LOCK");
		}
		// With the row gone, renew returns null and takes no new lock.
		assertNull(repositoryService.renewLockConnections(transDb, lockId));
		Workbench.fx(() -> {
			ctl.onCancelOrClose(null);
			return null;
		});
		assertFalse(transDb.editSettingsConnections());
		// Cancel reloaded the repository, so the seeded sorting 101 replaced the unsaved 999.
		assertEquals("101", row("M Warehouse").getCurrentValue().getSorting());
	}

	/** A statement set added in its dialog is listed once (the dialog reports "hidden" twice). */
	@Test
	void statementSetAddedInItsDialogIsListedOnce() throws Exception {
		Workbench.fx(() -> {
			ctl.onEdit();
			return null;
		});
		// The statement set tab's content is read from a private field.
		Parent statementSets = Workbench.fx(() -> (Parent) ((Tab) field(tabCTL, "statementSetTab")).getContent());
		Workbench.fx(() -> {
			((Hyperlink) statementSets.lookup("#addLink")).fire();
			return null;
		});
		Workbench.waitFor(() -> dialogRoot() != null);
		// Name, sorting and the first method are filled in, and the test then waits for the
		// dialog's save button to become enabled.
		Workbench.fx(() -> {
			Parent dialog = dialogRoot();
			((TextField) dialog.lookup("#nameField")).setText("M_NOTIFY");
			((TextField) dialog.lookup("#sortingField")).setText("2");
			((ComboBox<?>) dialog.lookup("#methodField")).getSelectionModel().select(0);
			return null;
		});
		Workbench.waitFor(() -> !saveButton().isDisabled());
		Workbench.fx(() -> {
			saveButton().fire();
			return null;
		});
		Workbench.waitFor(() -> dialogRoot() == null);
		// Counting rather than checking presence catches the set being added twice.
		assertEquals(1, ctl.getStatementSets().stream().filter(s -> "M_NOTIFY".equals(s.getName())).count());
	}

	/** The connections script is the repository's state, readable as a repository document. */
	@Test
	void exportedScriptHoldsTheRepositoryState() throws Exception {
		// Read through RepositoryService rather than the tab, so the check covers the exported
		// script itself.
		DsConnectionData data = Workbench.bean(RepositoryService.class).getRepository(transDb).getConnectionData();
		Map<Long, String> names = new java.util.HashMap<>();
		// Maps connection ids to names so that 101 can be looked up directly.
		data.getConnections().forEach(c -> names.put(c.getConnectionId(), c.getConnectionName()));
		assertEquals("M Warehouse", names.get(101L));
		assertTrue(data.getConnectionSchemas().stream().anyMatch(s -> s.getConnectionId() == 101L && "MART".equals(s.getSchemaName())));
		// Three connection types, the same count the tab lists.
		assertEquals(3, data.getConnectionTypes().size());
		// ignoreErrors is a character flag here, with 'N' for false.
		assertTrue(data.getStatementSets().stream().anyMatch(s -> "NOTIFY_HOST".equals(s.getStatementSetName())
				&& "SHELL".equals(s.getMethod()) && s.getIgnoreErrors() == 'N'));
	}

	/**
	 * Finds a row by its current name and throws when none matches, which is how a missing rename
	 * fails a test.
	 */
	private static RevertibleItem<de.galvevel.workbench.gui.editor.tabs.connections.connections.Connection> row(String name) {
		return ctl.getConnectionsTable().getItems().stream().filter(i -> name.equals(i.getCurrentValue().getName()))
				.findFirst().orElseThrow();
	}

	/** @return the root of the showing statement set dialog, or null */
	private static Parent dialogRoot() {
		return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
				.filter(root -> root.lookup("#statementSetField") != null).findFirst().orElse(null);
	}

	/**
	 * Takes the second item of the dialog's toolbar as its save button.
	 */
	private static Button saveButton() {
		return (Button) ((ToolBar) dialogRoot().lookup(".tool-bar")).getItems().get(1);
	}

	/**
	 * Returns the first column of the first row, or null when there are no rows, using a new
	 * repository connection per query.
	 */
	private static String query(String sql) throws Exception {
		try (Connection conn = Workbench.repository(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Looks up only fields declared on the owner's own class; inherited fields are not found.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
