/*
 * Tests of the sheet's action and object dialogs work on data that @BeforeAll writes once into the
 * repository. It holds two real tables and the sheet with one SQL action that reads I8_SRC and
 * writes I8_DST. Both tables are objects with layouts and source and target links, and there is a
 * trigger of the SQL module and a formatter setting. Each test then calls the program's beans from
 * Workbench.bean against that data. Only the object-dialog test opens a tab, and it rolls back and
 * closes that tab at its end.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.validate.ValidateResponsePayload;
import de.galvevel.datasqill.entity.validate.ValidationObject;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.gui.controls.combobox.FilterComboBox;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ExtDatabase;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger.ActionTriggerTableService;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger.DatasqillTrigger;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.sheet.actionValidationDialog.model.ActionValidationModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.ActionDialogModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.Attribute;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.AttributeDefinition;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.ObjectDialogModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity.ExtDatabaseObject;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity.ObjectType;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.ObjectCTL;
import de.galvevel.workbench.testsupport.Workbench;

import javafx.stage.Window;

/**
 * Jobs of the action and object dialogs on a sheet "I8 Orders" (source I8_SRC, action, target I8_DST) that the test
 * puts into the repository: format, triggers, validate, object type, refresh objects, table script.
 */
class ActionObjectDialogTest {

	/**
	 * Fixed ids for the seeded rows. The layout rows reuse the action and object ids, and 8104 and
	 * 8105 are the two link rows.
	 */
	private static final long SHEET = 8100, ACTION = 8101, SOURCE = 8102, TARGET = 8103;
	/**
	 * The statement is spliced between single quotes into the INSERT of the action, so it must not
	 * contain a single quote. It is lower case, which lets the formatter test see the
	 * upper-casing.
	 */
	private static final String SQL = "insert into i8_dst (day_dt, cnt) select day_dt, count(*) from i8_src group by day_dt";

	/**
	 * Read once after the seed and shared by all tests.
	 */
	private static TransDbConnection transDb;

	@BeforeAll
	static void sheetWithActionAndObjects() throws Exception {
		Workbench.start();
		try (Connection conn = Workbench.repository(); Statement st = conn.createStatement()) {
			// IF NOT EXISTS keeps the table creation from failing when the tables are already
			// there.
			st.execute("CREATE TABLE IF NOT EXISTS I8_SRC (ID BIGINT PRIMARY KEY, DAY_DT DATE NOT NULL, NOTE VARCHAR(40))");
			st.execute("CREATE TABLE IF NOT EXISTS I8_DST (DAY_DT DATE PRIMARY KEY, CNT BIGINT)");
			st.execute("INSERT INTO VV_SQTS_DIAGRAM_GROUP (SQTS_DIAGRAM_GROUP_ID, SQTS_DIAGRAM_GROUP_NAME, SQTS_DIAGRAM_GROUP_ORDER,"
					+ " SQTS_DIAGRAM_FOLDER_ID) VALUES (" + SHEET + ", 'I8 Orders', 'I8 Orders', 1)");
			// Action type 'SQL' ties the action to the SQL module, whose trigger and attribute
			// definitions the tests load.
			st.execute("INSERT INTO VV_SQTS_ACTION (SQTS_ACTION_ID, ACTION_NAME, ACTION_TYPE, ACTION, SQTS_DIAGRAM_GROUP_ID)"
					+ " VALUES (" + ACTION + ", 'Count per day', 'SQL', '" + SQL + "', " + SHEET + ")");
			// Both objects are of type 1 on database 1, the connection that the refresh test picks
			// as the repository. Only the source carries an owner.
			st.execute("INSERT INTO VV_SQTS_OBJECT (SQTS_OBJECT_ID, SQTS_OBJECT_TYPE_ID, DATABASE_ID, TAB_NAME, TAB_OWNER,"
					+ " INTERFACE_TYPE, SQTS_DIAGRAM_GROUP_ID) VALUES (" + SOURCE + ", 1, 1, 'I8_SRC', 'DATASQILL_REPOSITORY', 'Y', "
					+ SHEET + "), (" + TARGET + ", 1, 1, 'I8_DST', NULL, 'Y', " + SHEET + ")");
			// Layout type 0 goes to the action and 1 to the objects. The y values place the source
			// at 100, the action at 150 and the target at 200.
			st.execute("INSERT INTO VV_SQTS_LAYOUT (SQTS_LAYOUT_ID, LAYOUT_TYPE, POSX, POSY, HEIGHT, WIDTH, SQTS_DIAGRAM_GROUP_ID)"
					+ " VALUES (" + ACTION + ", 0, 100, 150, 30, 160, " + SHEET + "), (" + SOURCE + ", 1, 100, 100, 30, 160, "
					+ SHEET + "), (" + TARGET + ", 1, 100, 200, 30, 160, " + SHEET + ")");
			// This link and the next make I8_SRC a source and I8_DST a target of the action, which
			// validation reports as defined in the model.
			st.execute("INSERT INTO VV_SQTS_ACTION_SOURCE (SQTS_ACTION_SOURCE_ID, SQTS_ACTION_ID, SQTS_OBJECT_ID, SQTS_DIAGRAM_GROUP_ID)"
					+ " VALUES (8104, " + ACTION + ", " + SOURCE + ", " + SHEET + ")");
			st.execute("INSERT INTO VV_SQTS_ACTION_TARGET (SQTS_ACTION_TARGET_ID, SQTS_ACTION_ID, SQTS_OBJECT_ID, SQTS_DIAGRAM_GROUP_ID)"
					+ " VALUES (8105, " + ACTION + ", " + TARGET + ", " + SHEET + ")");
			// Registers trigger I8_AFTER at target level for the SQL module, with no statement
			// set; the trigger test looks it up by name.
			st.execute("INSERT INTO VV_DATASQILL_MODULE_TRIGGER (MODULE, TRIGGER_NAME, TRIGGER_LEVEL) VALUES ('SQL', 'I8_AFTER', 'Target')");
			// The domain's SQL formatter setting with uppercase on, read by the format test.
			st.execute("INSERT INTO VV_SQTS_CONFIG_GLOBAL (CONFIG_KEY1, CONFIG_KEY2, CONFIG_KEY3, CONFIG_KEY4, CONFIG_VALUE)"
					+ " VALUES ('GUI', 'CONFIG', 'FORMATTER', 'SQL', '{\"uppercase\": true}')");
		}
		transDb = Workbench.transDb();
	}

	/** The sheet with its actions, objects, sources and targets, loaded as the sheet tab loads it. */
	private static Action loadAction() throws Exception {
		// Each load call adds to the same Sheet that loadSheet returns; the action is then picked
		// by its id.
		TransDbModel model = Workbench.bean(TransDbModel.class);
		Sheet sheet = model.loadSheet(SHEET, transDb);
		model.loadSheet2Actions(sheet);
		model.loadSheet3Objects(sheet);
		model.loadSheet4ActionTargetsSources(sheet);
		return sheet.getActions().stream().filter(a -> a.getMappedPK().getId() == ACTION).findFirst().orElseThrow();
	}

	/**
	 * Opens the sheet tab and the object dialog for I8_SRC in edit mode, then checks what the type
	 * combo box yields for two picks: ids 2 and 3, in that order.
	 */
	@Test
	void objectTypeChangedTwiceInTheObjectDialog() throws Exception {
		Sheet sheet = Workbench.bean(TransDbModel.class).loadSheet(SHEET, transDb);
		EditorTabs tabs = Workbench.bean(EditorTabs.class);
		Workbench.fx(() -> {
			tabs.addSheetTab(sheet);
			return null;
		});
		// The tab gets its objects after it is added, so the test waits until the toolbar's sheet
		// has a non-empty object list.
		Workbench.waitFor(() -> tabs.findTabFor(sheet).map(tab -> ((SheetTab) tab).getSheetToolbar().getSheet().getObjects())
				.map(objects -> objects != null && !objects.isEmpty()).orElse(false));
		SheetTab tab = Workbench.fx(() -> (SheetTab) tabs.findTabFor(sheet).orElseThrow());
		ObjectCTL ctl = Workbench.bean(ObjectCTL.class);
		Workbench.fx(() -> {
			DsObject source = tab.getSheetToolbar().getSheet().getObjects().stream().filter(o -> o.getMappedPK().getId() == SOURCE)
					.findFirst().orElseThrow();
			// openObjectDialog shows the dialog, and loadObjectAndOpenInEditMode then switches it
			// to edit mode, which the wait on editableProperty confirms.
			ctl.openObjectDialog(source, tab.getSheetToolbar(), null);
			ctl.loadObjectAndOpenInEditMode(source, tab.getSheetToolbar());
			return null;
		});
		Workbench.waitFor(() -> ctl.editableProperty().get());
		// The dialog is a window of its own, so the combo box is found by its id across all open
		// windows.
		FilterComboBox<?> type = Workbench.fx(() -> (FilterComboBox<?>) Window.getWindows().stream()
				.map(w -> w.getScene().lookup("#typeComboBox")).filter(FilterComboBox.class::isInstance).findFirst().orElseThrow());
		assertEquals(List.of(2L, 3L), Workbench.pick(type, "file", "placeholder").stream()
				.map(t -> ((ObjectType) t).getMappedPK().getId()).toList());
		Workbench.fx(() -> {
			// Rolls the sheet back and removes its tab, so no edited sheet stays open for the
			// other tests.
			tab.getSheetToolbar().onRollbackAction();
			return tab.getTabPane().getTabs().remove(tab);
		});
	}

	@Test
	void formatActionCodeWithTheDomainsFormatter() throws Exception {
		// The formatter comes from the domain's configuration, the row seeded with uppercase on.
		// The lower-case statement must therefore start with "INSERT INTO" and be broken over
		// several lines.
		String formatted = transDb.getDomainInstance().sqlFormatterConfig().getFormatter().format(SQL);
		assertTrue(formatted.startsWith("INSERT INTO"), formatted);
		assertTrue(formatted.contains("\n") && formatted.contains("GROUP BY"), formatted);
	}

	@Test
	void triggersOfTheModuleOfferTheInactiveDefault() throws Exception {
		// Loads the trigger table for the action and the SQL module. The seeded I8_AFTER has no
		// statement set, and its row offers "inactive" as the default.
		List<DatasqillTrigger> triggers = Workbench.bean(ActionTriggerTableService.class).loadData(loadAction(), "SQL");
		DatasqillTrigger trigger = triggers.stream().filter(t -> t.getTriggerName().get().equals("I8_AFTER")).findFirst()
				.orElseThrow();
		assertEquals("inactive", trigger.getStatementSetName().get());
	}

	@Test
	void validateResolvesTheStatementAgainstTheObjectsOfTheSheet() throws Exception {
		ActionValidationModel validation = Workbench.bean(ActionValidationModel.class);
		Action action = loadAction();
		// Map.of() passes no attribute values.
		ServerResponse valid = validation.validateAction(action, SQL, "SQL", Map.of());
		assertFalse(valid.hasErrorOnServerOccurred(), valid.getErrorMessage());
		List<ValidationObject> objects = valid.getPayload(ValidateResponsePayload.class).getValidationObjects();
		// Both tables must be found both in the query and in the model. Sorting makes the check
		// independent of the order in which the server returns them.
		assertEquals(List.of("I8_DST true true", "I8_SRC true true"), objects.stream()
				.map(o -> o.getCommonObjectName() + " " + o.getUsedInQuery() + " " + o.getDefinedInModel()).sorted().toList());
		assertNotNull(valid.getDebugData().get("log"));

		// A misspelled source table must fail. The message names it in upper case, and the error
		// position is its character offset in the statement, counted from 0 as String.indexOf
		// counts.
		String mistake = SQL.replace("from i8_src", "from i8_srcx");
		ServerResponse invalid = validation.validateAction(action, mistake, "SQL", Map.of());
		assertTrue(invalid.hasErrorOnServerOccurred());
		assertTrue(invalid.getErrorMessage().contains("I8_SRCX"), invalid.getErrorMessage());
		assertEquals(mistake.indexOf("i8_srcx"), invalid.getPayload(ValidateResponsePayload.class).getErrorPosition());
		// "(connection of the targets)" (stored as -1) validates on the connection of the target object
		AttributeDefinition connection = Workbench.bean(ActionDialogModel.class).loadAttributeDefinitionByActionType(transDb, "SQL")
				.stream().filter(d -> d.getName().equals("CONNECTION")).findFirst().orElseThrow();
		// A CONNECTION attribute of "-1" for this action, keyed by the SQL module's definition, is
		// passed together with that definition.
		Attribute ofTargets = new Attribute(ACTION, "CONNECTION");
		ofTargets.setValue("-1");
		ServerResponse onTargets = validation.validateAction(action, SQL, "SQL", Map.of(connection, ofTargets));
		assertFalse(onTargets.hasErrorOnServerOccurred(), onTargets.getErrorMessage());
	}

	@Test
	void refreshDatabaseObjectsReadsTheTablesOfTheConnection() throws Exception {
		ObjectDialogModel model = Workbench.bean(ObjectDialogModel.class);
		// Database 1 is the repository connection, which also holds the I8 tables.
		ExtDatabase repository = model.getExtDatabases(transDb).stream().filter(db -> db.getMappedPK().getId() == 1).findFirst()
				.orElseThrow();
		List<String> names = model.refreshData(transDb, repository).stream().map(ExtDatabaseObject::getName).toList();
		// The check uses containsAll because the connection holds other tables too. The names come
		// back in lower case.
		assertTrue(names.containsAll(List.of("i8_src", "i8_dst")), names.toString());
	}

	@Test
	void tableCreateScriptFromTheConnectionsMetadata() throws Exception {
		ObjectDialogModel model = Workbench.bean(ObjectDialogModel.class);
		// The script is built from the connection's metadata of the real table: upper-case names,
		// the owner as schema prefix, the NOT NULL column and the primary key.
		String script = model.callExportTableTemplateScript(transDb, 1, "DATASQILL_REPOSITORY", "i8_src");
		assertTrue(script.startsWith("CREATE TABLE DATASQILL_REPOSITORY.I8_SRC ("), script);
		assertTrue(script.contains("DAY_DT DATE NOT NULL") && script.contains("PRIMARY KEY (ID)"), script);
		// A table that does not exist raises DatasqillException.
		assertThrows(DatasqillException.class,
				() -> model.callExportTableTemplateScript(transDb, 1, "DATASQILL_REPOSITORY", "i8_missing"));
	}
}
