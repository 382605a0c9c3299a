/*
 * Drives one action of a sheet from start to finish. Rows inserted straight into the repository
 * tables create a sheet, its action and the action's layout. The sheet is then loaded through
 * TransDbModel and opened as a tab, and the action's dialog is built, shown, switched to edit mode
 * and saved. UI work runs inside Workbench.fx, and Workbench.waitFor polls until asynchronous
 * loads and the database write have landed. The repository is read back over a separate JDBC
 * connection, and the edit id from EditInfoLoader is compared before and after a commit.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.galvevel.workbench.gui.controls.combobox.FilterComboBox;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetTab;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.ActionDialogModel;
import de.galvevel.workbench.testsupport.Workbench;

import javafx.scene.control.Label;
import javafx.stage.Window;

/**
 * Open an action of an open sheet in its dialog, put it into edit mode (the sheet is locked), pick a
 * connection, change the code, save it and commit the sheet; a later delete-only save moves the action's edit info on.
 */
class ActionDialogTest {

	/**
	 * Fixed ids for the inserted rows; the layout row reuses ACTION as its own id, so both the
	 * action and its layout carry 8201.
	 */
	private static final long SHEET = 8200, ACTION = 8201;

	@Test
	void openEditAndSaveAnAction() throws Exception {
		Workbench.start();
		try (Connection conn = Workbench.repository(); Statement st = conn.createStatement()) {
			// The sheet is a diagram group row with the same text in its name and order columns,
			// placed under folder id 1.
			st.execute("INSERT INTO VV_SQTS_DIAGRAM_GROUP (SQTS_DIAGRAM_GROUP_ID, SQTS_DIAGRAM_GROUP_NAME, SQTS_DIAGRAM_GROUP_ORDER,"
					+ " SQTS_DIAGRAM_FOLDER_ID) VALUES (" + SHEET + ", 'I8 Dialog', 'I8 Dialog', 1)");
			st.execute("INSERT INTO VV_SQTS_ACTION (SQTS_ACTION_ID, ACTION_NAME, ACTION_TYPE, ACTION, SQTS_DIAGRAM_GROUP_ID)"
					+ " VALUES (" + ACTION + ", 'Count', 'SQL', 'select 1', " + SHEET + ")");
			// Layout type 0 at x 100 and y 150, with height 30 and width 160, on the same sheet.
			st.execute("INSERT INTO VV_SQTS_LAYOUT (SQTS_LAYOUT_ID, LAYOUT_TYPE, POSX, POSY, HEIGHT, WIDTH, SQTS_DIAGRAM_GROUP_ID)"
					+ " VALUES (" + ACTION + ", 0, 100, 150, 30, 160, " + SHEET + ")");
		}
		TransDbConnection transDb = Workbench.transDb();

		// The sheet is loaded on the test thread; only adding the tab runs inside Workbench.fx.
		Sheet sheet = Workbench.bean(TransDbModel.class).loadSheet(SHEET, transDb);
		EditorTabs tabs = Workbench.bean(EditorTabs.class);
		Workbench.fx(() -> {
			tabs.addSheetTab(sheet);
			return null;
		});
		// The tab fills the sheet's actions later, so the test polls until the toolbar's sheet has
		// a non-empty action list; while no tab is found, the check maps to false and keeps
		// waiting.
		Workbench.waitFor(() -> tabs.findTabFor(sheet).map(tab -> ((SheetTab) tab).getSheetToolbar().getSheet().getActions())
				.map(actions -> actions != null && !actions.isEmpty()).orElse(false));
		SheetTab tab = Workbench.fx(() -> (SheetTab) tabs.findTabFor(sheet).orElseThrow());
		// Index 0 is the 'Count' action, the only action inserted for this sheet.
		Action action = Workbench.fx(() -> tab.getSheetToolbar().getSheet().getActions().get(0));

		// The controller is created, its dialog is built for the sheet toolbar with true as the
		// last argument and then shown, all in one FX call; the controller is returned for the
		// later steps.
		ActionCTL ctl = Workbench.fx(() -> {
			ActionCTL c = ActionDialogFactory.newActionCTL(action);
			c.createNewActionDialog(action, tab.getSheetToolbar(), true);
			c.showDialog();
			return c;
		});
		// The dialog is found among the open windows as a Stage whose title contains the action's
		// name.
		assertTrue(Workbench.fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof javafx.stage.Stage s
				&& s.getTitle() != null && s.getTitle().contains("Edit Action 'Count'"))));
		assertEquals("select 1", Workbench.fx(() -> ctl.getCodeEditor().getText()));
		// Underscores are stripped from the label texts before comparing, so '_Connection' counts
		// as 'Connection'.
		List<String> labels = Workbench.fx(() -> ctl.getDynamicAttrGrid().getChildren().stream().filter(Label.class::isInstance)
				.map(n -> ((Label) n).getText().replace("_", "")).toList());
		assertTrue(labels.containsAll(List.of("Connection", "Commit", "Timeout (s)")), labels.toString());

		Workbench.fx(() -> {
			ctl.loadActionAndOpenInEditMode(action, tab.getSheetToolbar());
			return null;
		});
		// Waits until the editable property turns true before any control is changed, because edit
		// mode can be reached after loadActionAndOpenInEditMode returns.
		Workbench.waitFor(() -> ctl.getEditableProperty().get());
		// A connection picked, the selection goes straight to it
		FilterComboBox<?> connection = Workbench.fx(() -> (FilterComboBox<?>) ctl.getDynamicAttrGrid().getChildren().stream()
				.filter(FilterComboBox.class::isInstance).findFirst().orElseThrow());
		// Picks with the filter text 'repo'; the string form of the returned value must be
		// '[Repository]'.
		assertEquals("[Repository]", Workbench.pick(connection, "repo").toString());
		// Save, commit and close run in one FX call, in this order: the code is saved before the
		// toolbar commits, and the dialog closes last.
		Workbench.fx(() -> {
			ctl.getCodeEditor().setText("select 2 from dual");
			ctl.save();
			tab.getSheetToolbar().onCommitAction();
			ctl.closeActionDialog();
			return null;
		});
		try (Connection conn = Workbench.repository(); Statement st = conn.createStatement()) {
			// The new text reaches the table asynchronously, so the query repeats until the ACTION
			// column holds it.
			Workbench.waitFor(() -> {
				try (ResultSet rs = st.executeQuery("SELECT ACTION FROM VV_SQTS_ACTION WHERE SQTS_ACTION_ID = " + ACTION)) {
					return rs.next() && "select 2 from dual".equals(rs.getString(1));
				}
			});
		}
		// A save that only deletes an attribute row moves the action's edit info on
		EditInfoLoader editInfos = Workbench.bean(EditInfoLoader.class);
		// Edit id before the delete; the last assertion needs a strictly larger id after the
		// commit.
		long saved = editInfos.loadEditInfo(transDb, action).getEditId();
		ActionDialogModel attributes = Workbench.bean(ActionDialogModel.class);
		// Deletes the first attribute row loaded for the action, so the action must have at least
		// one attribute, or get(0) throws; the commit below uses the same TransDB connection.
		attributes.deleteAttribute(transDb, attributes.loadActionAttributes(transDb, action).get(0));
		Workbench.bean(TransDbModel.class).transactionCommit(transDb);
		assertTrue(editInfos.loadEditInfo(transDb, action).getEditId() > saved);
		// Removing the tab from its pane closes the sheet tab at the end.
		Workbench.fx(() -> tab.getTabPane().getTabs().remove(tab));
	}
}
