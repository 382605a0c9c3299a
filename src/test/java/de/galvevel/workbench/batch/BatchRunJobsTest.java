/*
 * Exercises batches and runs end to end against one transformation database connection. The
 * one-time setup waits for the first connection entry in the left tree, opens it through its
 * "Connect" menu entry if needed, loads batch folder 1 as the root and writes two sheets with four
 * actions and their source and target objects into the repository over plain JDBC. Each test makes
 * its own batches with newBatch, each in a new folder under that root, but all tests share the
 * connection, the model and sheets 9001 and 9002. Runs are started with run, and results are
 * checked through model and service calls and through raw SQL with query.
 */
package de.galvevel.workbench.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.runelements.BatchValidationResult;
import de.galvevel.datasqill.entity.runelements.CyclicActionElement;
import de.galvevel.datasqill.entity.runelements.RunElement;
import de.galvevel.datasqill.entity.runelements.RunElementsRequestPayload;
import de.galvevel.datasqill.entity.runelements.RunElementsResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.dependency.BatchDependency;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element.BatchElement;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.notification.BatchNotification;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunAction;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunActionCtxAct;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunBatchCtxAct;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree.Run;
import de.galvevel.workbench.gui.editor.runelement.RunElementService;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.batch.BatchTab;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.run.RunService;
import de.galvevel.workbench.gui.editor.tabs.run.RunTab;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.model.exceptions.FolderIsNotEmptyException;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.os.OSInfo;
import de.galvevel.workbench.testsupport.Workbench;

/**
 * Jobs G, H, I and J: batches in the tree, the batch tab, the batch overview and runs, through the program's
 * TransDbModel, RunElementService and RunService against the stand-ins. Sheets with actions are put in the
 * repository over JDBC: "Load" (extract 9101 writes object 9201, load 9102 reads it) and "Loop" (9103 and 9104
 * each read what the other writes).
 */
class BatchRunJobsTest {

	/**
	 * Connection of the first ConnectionItem found in the left tree; set once in connect and used
	 * by every helper and test.
	 */
	private static TransDbConnection db;
	private static TransDbModel model;
	/**
	 * Batch folder 1, loaded with its content; newBatch hangs every new folder under it, and the
	 * folder run in controlRunAndActionReleasesHaltedAndRefusesDisabled addresses the same folder
	 * id.
	 */
	private static BatchFolder root;

	/**
	 * Workbench.start must come first, because the tree lookup and the bean lookups below need the
	 * running program.
	 */
	@BeforeAll
	static void connect() throws Exception {
		Workbench.start();
		// A Callable, so that the same lookup serves both the polling in waitFor and the final
		// read through Workbench.fx.
		Callable<Optional<ConnectionItem>> find = () -> Workbench.bean(EditorCTL.class).getLeftTree().getRoot()
				.getChildren().stream().filter(ConnectionItem.class::isInstance).map(ConnectionItem.class::cast).findFirst();
		Workbench.waitFor(() -> find.call().isPresent());
		ConnectionItem item = Workbench.fx(find).orElseThrow();
		db = item.getTransDbConnection();
		// An entry can show up in the tree before its connection is open; the test then fires
		// "Connect" as a user would, and waits for isOpen so that no later model call meets a
		// closed connection.
		if (!db.isOpen()) {
			Workbench.fx(() -> {
				item.getContextMenu().getItems().stream().filter(m -> "Connect".equals(m.getText())).findFirst()
						.orElseThrow().fire();
				return null;
			});
			Workbench.waitFor(() -> db.isOpen());
		}
		model = Workbench.bean(TransDbModel.class);
		// loadBatchFolderById alone returns the folder; loadBatchFolder then fills its content
		// before new folders are attached to it.
		root = model.loadBatchFolderById(1L, db);
		model.loadBatchFolder(root, db);
		// These rows set up what the assertions expect: action 9101 writes object 9201, which 9102
		// reads, so Extract is queued before Load. Actions 9103 and 9104 each read the object the
		// other writes, which gives the "Loop A > Loop B" cycle. Because both sheets sit in folder
		// 1, a run of that folder is refused.
		try (Connection conn = Workbench.repository(); Statement st = conn.createStatement()) {
			st.execute("INSERT INTO VV_SQTS_DIAGRAM_GROUP (SQTS_DIAGRAM_GROUP_ID, SQTS_DIAGRAM_GROUP_NAME, SQTS_DIAGRAM_FOLDER_ID)"
					+ " VALUES (9001, 'Load', 1), (9002, 'Loop', 1)");
			st.execute("INSERT INTO VV_SQTS_ACTION (SQTS_ACTION_ID, ACTION_NAME, ACTION_TYPE, SQTS_DIAGRAM_GROUP_ID) VALUES"
					+ " (9101, 'Extract', 'SQL', 9001), (9102, 'Load', 'SQL', 9001), (9103, 'Loop A', 'SQL', 9002),"
					+ " (9104, 'Loop B', 'SQL', 9002)");
			st.execute("INSERT INTO VV_SQTS_ACTION_TARGET (SQTS_ACTION_TARGET_ID, SQTS_ACTION_ID, SQTS_OBJECT_ID) VALUES"
					+ " (9301, 9101, 9201), (9302, 9103, 9203), (9303, 9104, 9204)");
			st.execute("INSERT INTO VV_SQTS_ACTION_SOURCE (SQTS_ACTION_SOURCE_ID, SQTS_ACTION_ID, SQTS_OBJECT_ID) VALUES"
					+ " (9401, 9102, 9201), (9402, 9103, 9204), (9403, 9104, 9203)");
		}
	}

	/** A new batch in a new batch folder under the root, through the model calls of "New Folder" and "New Batch". */
	private static Batch newBatch(String name, String... elements) throws Exception {
		// The folder name is the batch name plus " folder", and the batch name is also used as its
		// sorting, so every call with a new name gets a folder of its own.
		BatchFolder folder = new BatchFolder();
		folder.setName(name + " folder");
		folder.setSorting(name);
		folder.setDbConnection(db);
		model.setParentFolder(folder, root, db);
		model.loadBatchFolder(folder, db);
		Batch batch = new Batch();
		batch.setName(name);
		batch.setOrder(name);
		batch.setDbConnection(db);
		batch.setFrequency("ONCE");
		batch.setIsEnabled("N");
		// The elements below are built with batch.getMappedPK().getId(), which is read only after
		// this call.
		model.setParentFolder(batch, folder, db);
		for (String element : elements) {
			// Each element is "sheetId" or "sheetId:startMode": "9001:H" gives sheet 9001 with
			// start mode H, and a bare "9001" gives start mode N. The element type is always "S",
			// and a non-numeric sheet id makes Long.parseLong throw.
			String[] parts = element.split(":");
			BatchElement batchElement = new BatchElement(batch.getMappedPK().getId(), "S", Long.parseLong(parts[0]), null);
			batchElement.setDbConnection(db);
			batchElement.setStartMode(parts.length > 1 ? parts[1] : "N");
			model.insertBatchElement(batchElement);
			batch.getBatchElements().add(batchElement);
		}
		// A single save stores the batch together with the elements inserted above.
		model.saveBatchWithContentCommitAndSetNextStartDate(batch);
		return batch;
	}

	/**
	 * Sends one RUN_ELEMENTS request for a single element under the OS user name and returns the
	 * batch instance id from the response. The tests treat 0 as a refused run, as with a cycle or
	 * with folder 1.
	 */
	private static long run(String name, RunElement element) throws Exception {
		return db.callServer(new ServerRequest(ServerCommand.RUN_ELEMENTS,
				new RunElementsRequestPayload(name, List.of(element), OSInfo.getUserName(), false)))
				.getPayload(RunElementsResponsePayload.class).getBatchInstanceId();
	}

	/**
	 * Returns the first column of the first row as a string, or null when there is no row, so
	 * COUNT(*) results are compared as strings such as "0" or "2".
	 */
	private static String query(String sql) throws Exception {
		try (Connection conn = Workbench.repository(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * The folder must not be deletable while it still holds the batch; only after deleteBatch does
	 * deleteEmptyBatchFolder succeed, and the final count checks by name that the folder row is
	 * gone.
	 */
	@Test
	void newFolderAndBatchDeleteOnlyEmptyFolder() throws Exception {
		Batch batch = newBatch("G Batch");
		// Reloaded by id, because the folder object created inside newBatch is not returned.
		BatchFolder folder = model.loadBatchFolderById(batch.getBatchFolderId(), db);
		model.loadBatchFolder(folder, db);
		assertEquals(List.of("G Batch"), folder.getBatches().stream().map(Batch::getName).toList());
		assertThrows(FolderIsNotEmptyException.class, () -> model.deleteEmptyBatchFolder(folder, root));
		model.deleteBatch(folder.getBatches().get(0), folder);
		model.deleteEmptyBatchFolder(folder, root);
		assertEquals("0", query("SELECT COUNT(*) FROM VV_SQTS_BATCH_FOLDER WHERE SQTS_BATCH_FOLDER_NAME = 'G Batch folder'"));
	}

	@Test
	void saveScheduledBatchWithElementsSetsNextRun() throws Exception {
		// Two elements, one for each of sheets 9001 and 9002; the later deletion leaves one of
		// them.
		Batch batch = newBatch("H Batch", "9001", "9002");
		Batch reloaded = model.reloadBatchWithLock(batch);
		reloaded.setFrequency("DAILY");
		reloaded.setIsEnabled("Y");
		// With DAILY and an offset of 390, the next start is expected at 06:30:00, that is 390
		// minutes = 6 h 30 min after midnight.
		reloaded.timeOffsetProperty().set(390);
		model.saveBatchWithContentCommitAndSetNextStartDate(reloaded);
		assertEquals(2, model.loadBatchElements(reloaded).size());
		assertTrue(query("SELECT START_DT FROM DATASQILL_BATCH_NEXT_RUN WHERE BATCH_ID = " + batch.getMappedPK().getId())
				.endsWith("06:30:00"));
		// a save that only deletes (an element) moves the batch's edit info on
		EditInfoLoader editInfos = Workbench.bean(EditInfoLoader.class);
		// The edit id is read before the save that only deletes, because the assertion below
		// requires a strictly larger id afterwards.
		long saved = editInfos.loadEditInfo(db, reloaded).getEditId();
		Batch edited = model.reloadBatchWithLock(reloaded);
		// Only the first element is removed and nothing else changes, so this save consists of a
		// deletion alone.
		model.deleteBatchElement(model.loadBatchElements(edited).get(0));
		model.saveBatchWithContentCommitAndSetNextStartDate(edited);
		assertTrue(editInfos.loadEditInfo(db, edited).getEditId() > saved);
		// Keys act on the selected of two batch tabs, also after the other one is closed
		Batch other = newBatch("H Other");
		// The other batch's tab is added last and is waited for as the selected one; the first tab
		// is then selected explicitly, so that the keys below must reach that tab and not the
		// newest one.
		EditorTabs tabs = Workbench.bean(EditorTabs.class);
		Workbench.fx(() -> {
			tabs.addBatchTab(batch);
			tabs.addBatchTab(other);
			return null;
		});
		Workbench.waitFor(() -> tabs.isTabSelectedWith(other));
		BatchTab tab = Workbench.fx(() -> (BatchTab) tabs.findTabFor(batch).orElseThrow());
		Workbench.fx(() -> {
			tabs.selectTab(tab);
			return null;
		});
		// EDIT must put the selected tab into edit mode, and after the other tab is closed, SAVE
		// must still reach this tab and end its edit mode.
		Workbench.key(HotKey.EDIT);
		assertTrue(Workbench.fx(tab::isInEditMode));
		Workbench.fx(() -> {
			((BatchTab) tabs.findTabFor(other).orElseThrow()).closeTab();
			return null;
		});
		Workbench.key(HotKey.SAVE);
		assertFalse(Workbench.fx(tab::isInEditMode));
	}

	@Test
	void batchTabLeavesAStartModeWithoutValueAsStored() throws Exception {
		// The start mode is set to NULL straight in the repository, which bypasses the N that
		// newBatch stores by default.
		Batch batch = newBatch("N Batch", "9001");
		try (Connection conn = Workbench.repository(); Statement st = conn.createStatement()) {
			st.execute("UPDATE VV_SQTS_BATCH_ELEMENT SET START_MODE = NULL WHERE SQTS_BATCH_ID = " + batch.getMappedPK().getId());
		}
		EditorTabs tabs = Workbench.bean(EditorTabs.class);
		Workbench.fx(() -> {
			tabs.addBatchTab(batch);
			return null;
		});
		Workbench.waitFor(() -> tabs.isTabSelectedWith(batch));
		BatchTab tab = Workbench.fx(() -> (BatchTab) tabs.findTabFor(batch).orElseThrow());
		// Waits until an element row is drawn with a ComboBox in one of its cells, so that the
		// check below runs only after the table is shown; the stored null must still be the
		// model's value at that point.
		Workbench.waitFor(() -> tab.getContent() != null && tab.getContent().lookupAll(".table-cell").stream()
				.anyMatch(cell -> ((TableCell<?, ?>) cell).getGraphic() instanceof ComboBox));
		assertNull(Workbench.fx(() -> tab.getModelData().getBatchElements().get(0).getStartMode().getValue()));
		Workbench.fx(() -> {
			tab.closeTab();
			return null;
		});
	}

	@Test
	void validationShowsActionAndBatchDependencyCycles() throws Exception {
		// The clean batch and the other batch hold sheet 9001, which has no cycle; the looping
		// batch holds sheet 9002. The rows inserted below make the looping and other batches
		// depend on each other, which gives a cycle of two batches.
		Batch clean = newBatch("V Clean", "9001");
		Batch looping = newBatch("V Loop", "9002");
		Batch other = newBatch("V Other", "9001");
		try (Connection conn = Workbench.repository(); Statement st = conn.createStatement()) {
			st.execute("INSERT INTO VV_SQTS_BATCH_DEPENDENCY (SQTS_BATCH_ID, SQTS_BATCH_ID_PRIOR) VALUES ("
					+ other.getMappedPK().getId() + ", " + looping.getMappedPK().getId() + "), ("
					+ looping.getMappedPK().getId() + ", " + other.getMappedPK().getId() + ")");
		}
		// The number of batch instances is taken before validating, and the same count afterwards
		// shows that validation starts no run.
		String runs = query("SELECT COUNT(*) FROM SQTS_BATCH_INSTANCE");
		List<BatchValidationResult> results = Workbench.bean(RunElementService.class)
				.collectBatchOverviewValidation(db, List.of(clean, looping));
		// The results follow the order of the input list: index 0 is the clean batch and index 1
		// the looping one. Each cycle is joined with " > ", using the action name or, where that
		// is null, the batch name, so both the action cycle and the batch cycle must be reported.
		assertTrue(results.get(0).getCyclicActionElements().isEmpty());
		Set<String> cycles = results.get(1).getCyclicActionElements().stream()
				.map(cycle -> cycle.stream().map(e -> e.getActionName() != null ? e.getActionName() : e.getBatchName())
						.collect(Collectors.joining(" > ")))
				.collect(Collectors.toSet());
		assertEquals(Set.of("Loop A > Loop B", "V Loop > V Other"), cycles);
		assertEquals(runs, query("SELECT COUNT(*) FROM SQTS_BATCH_INSTANCE"));
		// a run with cycles is refused
		assertEquals(0L, run("V Loop", new RunElement("B", looping.getMappedPK().getId(), "V Loop")));
	}

	@Test
	void runBatchQueuesActionsInDependencyOrderAndShowsInRecentRuns() throws Exception {
		// Sheet 9001 gives two actions. The run must appear among the recent runs, queue Extract
		// before Load, end with both actions DONE and be the batch's last instance in the
		// overview.
		Batch batch = newBatch("J Batch", "9001");
		long runId = run("J Batch", new RunElement("B", batch.getMappedPK().getId(), "J Batch"));
		assertTrue(model.loadRecentRuns(db).stream().anyMatch(r -> r.getMappedPK().getId() == runId));
		Run run = new Run(db, runId);
		assertEquals(List.of("Extract", "Load"), model.loadRunActionsByRun(run).stream().map(RunAction::getActionName).toList());
		// The statistics text is "Actions: n", followed on a new line by a count for each status.
		assertEquals("Actions: 2\nDONE: 2", model.loadRunBatchStatisticsByRunOrThrow(db, run));
		assertEquals(runId + "", model.loadBatchOverview(db).getBatchOverviews().stream()
				.filter(o -> o.getName().equals("J Batch")).findFirst().orElseThrow().getLastBatchInstanceId() + "");
	}

	@Test
	void controlRunAndActionReleasesHaltedAndRefusesDisabled() throws Exception {
		// Start mode H holds the action, so the run stays in status R until every action is
		// released.
		Batch batch = newBatch("C Batch", "9001:H");
		long runId = run("C Batch", new RunElement("B", batch.getMappedPK().getId(), "C Batch"));
		assertEquals("R", query("SELECT STATUS FROM SQTS_BATCH_INSTANCE WHERE SQTS_BATCH_INSTANCE_ID = " + runId));
		Run run = new Run(db, runId);
		RunService runService = Workbench.bean(RunService.class);
		// Before each release, status R is checked again; only after the last "Release Action" may
		// the run reach F.
		for (RunAction halted : model.loadRunActionsByRun(run)) {
			assertEquals("R", query("SELECT STATUS FROM SQTS_BATCH_INSTANCE WHERE SQTS_BATCH_INSTANCE_ID = " + runId));
			RunActionCtxAct release = model.loadRunActionContextActionByRun(halted).stream()
					.filter(a -> a.getGuiAction().equals("Release Action")).findFirst().orElseThrow();
			assertTrue(release.isConfigIsEnabled());
			runService.controlRun(db, release);
		}
		assertEquals("F", query("SELECT STATUS FROM SQTS_BATCH_INSTANCE WHERE SQTS_BATCH_INSTANCE_ID = " + runId));
		RunBatchCtxAct cancel = model.loadRunBatchContextActionByRun(run).stream()
				.filter(a -> a.getGuiAction().equals("Cancel Run")).findFirst().orElseThrow();
		// On a finished run "Cancel Run" is shown as disabled, and calling it anyway must throw a
		// DatasqillException.
		assertFalse(cancel.isConfigIsEnabled());
		assertThrows(DatasqillException.class, () -> runService.controlRun(db, cancel));
		// A folder run expands to its sheets' actions
		long folderRun = run("Folder Transformations", new RunElement("F", 1L, "Transformations"));
		// Folder 1 also holds sheet 9002 with its looping actions, so the run is refused with 0.
		assertEquals(0L, folderRun, "the root folder holds the looping sheet");
		// A sheet run of Load queues its two actions, counted in SQTS_QUEUE by the new instance
		// id.
		long sheetRun = run("Sheet Load", new RunElement("S", 9001L, "Load"));
		assertEquals("2", query("SELECT COUNT(*) FROM SQTS_QUEUE WHERE SQTS_BATCH_INSTANCE_ID = " + sheetRun));
	}
	@Test
	void copyOfBatchTakesElementsDependenciesAndNotificationsDisabled() throws Exception {
		// The prior batch has no elements; it only serves as the target of the dependency given to
		// the batch below.
		Batch prior = newBatch("K Prior");
		Batch batch = newBatch("K Batch", "9001");
		Batch edited = model.reloadBatchWithLock(batch);
		BatchDependency dependency = new BatchDependency(batch.getMappedPK().getId(), prior.getMappedPK().getId());
		dependency.setDbConnection(db);
		// The dependency and the notification are inserted, and the enabled flag is set on the
		// locked reload before one save.
		model.insertBatchDependency(dependency);
		BatchNotification notification = new BatchNotification(batch.getMappedPK().getId(), "ON ERROR");
		notification.setMailingList("ops@example.com");
		model.insertBatchNotification(db, notification);
		edited.setIsEnabled("Y");
		model.saveBatchWithContentCommitAndSetNextStartDate(edited);
		// what "Make a Copy" does after its dialog
		Batch copy = new Batch();
		copy.setName("K Batch-COPY");
		copy.setDbConnection(db);
		BatchFolder folder = model.loadBatchFolderById(batch.getBatchFolderId(), db);
		model.loadBatchFolder(folder, db);
		model.setParentFolder(copy, folder, db);
		// copyAttributesFrom reads from the source, so its elements, notifications and
		// dependencies are loaded into lists first.
		Batch source = model.reloadBatch(batch);
		source.setBatchElements(FXCollections.observableArrayList(model.loadBatchElements(source)));
		source.setBatchNotifications(FXCollections.observableArrayList(model.loadBatchNotifications(source)));
		source.setBatchDependencies(FXCollections.observableArrayList(model.loadBatchDependencies(source)));
		copy.copyAttributesFrom(source);
		// Set after copying, so the copy starts disabled although the source was saved as enabled
		// with Y.
		copy.setIsEnabled("N");
		model.saveBatchWithContentCommitAndSetNextStartDate(copy);
		Batch copied = model.reloadBatch(copy);
		// The copy must keep one element, the dependency on the prior batch and the notification's
		// mailing list.
		assertEquals("N", copied.getIsEnabled());
		assertEquals(1, model.loadBatchElements(copied).size());
		assertEquals(List.of(prior.getMappedPK().getId()), model.loadBatchDependencies(copied).stream()
				.map(d -> d.getMappedPK().getBatchIdPrior()).toList());
		assertEquals(List.of("ops@example.com"), model.loadBatchNotifications(copied).stream()
				.map(BatchNotification::getMailingList).toList());
	}

	@Test
	void runTabReadsTheRunFromTheServerAndControlsIt() throws Exception {
		// Start mode H keeps the run in status R, so the tab can be read and cancelled while the
		// run is active.
		Batch batch = newBatch("T Batch", "9001:H");
		long runId = run("T Batch", new RunElement("B", batch.getMappedPK().getId(), "T Batch"));
		RunTab tab = Workbench.fx(() -> {
			// The tab is built and loaded directly here, without being added to EditorTabs.
			RunTab runTab = new RunTab(new Run(db, runId), null, Workbench.bean(EditorTabs.class));
			runTab.load();
			return runTab;
		});
		assertEquals(List.of("Extract", "Load"), tab.getRunActions().stream().map(RunAction::getActionName).toList());
		assertEquals("R", tab.getModelData().getStatus());
		// On the active run the first batch context action is "Cancel Run"; after it and a reload
		// the run is E and both actions are SKIPPED.
		RunBatchCtxAct cancel = model.loadRunBatchContextActionByRun(tab.getModelData()).get(0);
		assertEquals("Cancel Run", cancel.getGuiAction());
		Workbench.bean(RunService.class).controlRun(db, cancel);
		Workbench.fx(() -> {
			tab.load();
			return null;
		});
		assertEquals("E", tab.getModelData().getStatus());
		assertEquals("Actions: 2\nSKIPPED: 2", tab.getModelData().getStatistics());
		// A finished run restarted twice; the reload after each restart shows the history it adds
		Run done = new Run(db, run("T Sheet", new RunElement("S", 9001L, "Load")));
		// The sheet run of 9001 finishes; the loop calls the batch context action at index 1
		// twice, and each call adds two action rows, so the counts go 2, then 4, then 6.
		EditorTabs tabs = Workbench.bean(EditorTabs.class);
		Workbench.fx(() -> {
			tabs.addRunTab(done);
			return null;
		});
		Workbench.waitFor(() -> tabs.isTabSelectedWith(done));
		RunTab doneTab = Workbench.fx(() -> (RunTab) tabs.findTabFor(done).orElseThrow());
		for (int rows = 4; rows <= 6; rows += 2) {
			Workbench.bean(RunService.class).controlRun(db, model.loadRunBatchContextActionByRun(done).get(1));
			Workbench.fx(() -> {
				tabs.reloadRunIfTabIsSelected(done);
				return null;
			});
			assertEquals(rows, doneTab.getRunActions().size());
		}
		// With the run's tab in the background: selected again, it shows the restart
		Run other = new Run(db, runId);
		// The tab of the first run is opened, so the finished run's tab goes to the background;
		// after one more call of the same action, reloadRunIfTabIsSelected and a selection of that
		// tab, it must show 8 = 6 + 2 rows.
		Workbench.fx(() -> {
			tabs.addRunTab(other);
			return null;
		});
		Workbench.waitFor(() -> tabs.isTabSelectedWith(other));
		Workbench.bean(RunService.class).controlRun(db, model.loadRunBatchContextActionByRun(done).get(1));
		Workbench.fx(() -> {
			tabs.reloadRunIfTabIsSelected(done);
			tabs.selectTab(doneTab);
			return null;
		});
		assertEquals(8, Workbench.fx(() -> doneTab.getRunActions().size()));
	}
}
