/*
 * Drives the editor end to end: connect() starts the Workbench once, waits for the connection
 * item, expands it, and keeps that item, its TransDbConnection and the TransDbModel bean in static
 * fields that every test reads. Each test builds its own folders, sheets, objects and actions
 * through the model, with names made distinct by unique(). It then checks the outcome by counting
 * rows in the repository views with plain SQL, by calling the server, or through the tree items,
 * tabs and dialogs. JavaFX steps are wrapped in Workbench.fx, and states that appear later are
 * polled with Workbench.waitFor.
 */
package de.galvevel.workbench.gui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;

import eu.mihosoft.vrl.workflow.fx.FlowNodeWindow;

import de.datasqill.entity.DsEntity;
import de.datasqill.entity.DsEntityType;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.exportsheetscript.ExportSheetScriptRequestPayload;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.datasqill.entity.usage.UsageRequestPayload;
import de.galvevel.datasqill.entity.usage.UsageResponsePayload;
import de.galvevel.workbench.freemarker.FreemarkerConfig;
import de.galvevel.workbench.gui.controls.PersistentFileChooser;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.ObjectDialogModel;
import de.galvevel.datasqill.entity.exportsheetscript.ExportSheetScriptResponsePayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportTransformationFolderScriptRequestPayload;
import de.galvevel.datasqill.entity.sheetvalidate.SheetValidationError;
import de.datasqill.entity.tree.FolderType;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.exceptions.FolderIsNotEmptyException;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetContentView;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetTab;
import de.galvevel.workbench.gui.editor.tabs.sheet.validationdialog.model.SheetValidationModel;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.editor.tree.item.transformation.SheetItem;
import de.galvevel.workbench.gui.editor.tree.item.transformation.TransformationRootItem;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.rest.TreeServiceClient;
import de.galvevel.workbench.testsupport.Workbench;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Jobs of the transformation tree and the sheet editor (B, C, D) through the program's tree items, model and
 * server calls against the stand-ins.
 */
class SheetJobsTest {

	private static ConnectionItem connectionItem;
	private static TransDbConnection transDb;
	private static TransDbModel model;

	@BeforeAll
	static void connect() throws Exception {
		Workbench.start();
		model = Workbench.bean(TransDbModel.class);
		// The connection item is not necessarily in the left tree when start returns, so it is
		// polled first and only then fetched through Workbench.fx.
		Workbench.waitFor(() -> connectionItem() != null);
		connectionItem = Workbench.fx(SheetJobsTest::connectionItem);
		// Connect expands the connection node, which loads it
		Workbench.fx(() -> {
			connectionItem.setExpanded(true);
			return null;
		});
		// Expanding the item does not fill its children at once, so the transformation root is
		// waited for before the connection is taken from the item.
		Workbench.waitFor(() -> transformationRoot() != null);
		transDb = connectionItem.getTransDbConnection();
	}

	/**
	 * Gives null while no ConnectionItem is in the tree yet, so it can be polled; with several
	 * connections only the first one is used.
	 */
	private static ConnectionItem connectionItem() {
		return (ConnectionItem) Workbench.bean(EditorCTL.class).getLeftTree().getRoot().getChildren().stream()
				.filter(ConnectionItem.class::isInstance).findFirst().orElse(null);
	}

	/**
	 * Reads the static connectionItem, so it may only run after connect() has assigned it;
	 * connect() calls it only after that assignment.
	 */
	private static TransformationRootItem transformationRoot() {
		return (TransformationRootItem) connectionItem.getChildren().stream()
				.filter(TransformationRootItem.class::isInstance).findFirst().orElse(null);
	}

	/**
	 * Every child of these tree items is cast to EditorTreeItem; String.valueOf turns a null title
	 * into the text "null", so the contains checks in the callers do not throw.
	 */
	private static String title(TreeItem<?> item) {
		return String.valueOf(((EditorTreeItem) item).getTitleProperty().get());
	}

	/**
	 * Appends a space and the first eight characters of a random UUID, which are the hex digits
	 * before its first hyphen, so names from different tests and runs differ.
	 */
	private static String unique(String name) {
		return name + " " + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * The parent's content is loaded again before each setParentFolder call, even if it was loaded
	 * before; the tests then find the stored folder by folder.getId().
	 */
	private static Folder newFolder(Folder parent) throws Exception {
		Folder folder = new Folder(unique("Folder"));
		folder.setDbConnection(transDb);
		model.loadAndSetFolderContent(parent);
		model.setParentFolder(folder, parent, transDb);
		return folder;
	}

	/**
	 * Same steps as newFolder, for a sheet below the given folder.
	 */
	private static Sheet newSheet(Folder folder) throws Exception {
		Sheet sheet = new Sheet(unique("Sheet"));
		sheet.setDbConnection(transDb);
		model.loadAndSetFolderContent(folder);
		model.setParentFolder(sheet, folder, transDb);
		return sheet;
	}

	/** A new object of the given type in the schema STAGE of the sheet, saved. */
	private static DsObject newStageObject(Sheet sheet, long objectTypeId) throws Exception {
		// The space from unique() becomes an underscore, so the table name can stand unquoted in
		// SQL such as the SELECT * FROM STAGE.<name> that copySelectOfAnObjectMadeATable expects.
		DsObject object = model.createNewObject(transDb, sheet);
		object.setTabName(unique("T").replace(' ', '_'));
		object.setTabOwner("STAGE");
		object.setObjectTypeId(objectTypeId);
		// Stores the object by itself; the tests that need the sheet saved as well call
		// saveSheetContentCommit afterwards.
		model.saveObject(transDb, object);
		return object;
	}

	/**
	 * Reads only the first column of the first row. It serves COUNT(*) queries and, in
	 * moveSheetAndFolder, single-id selects, so the query must return at least one row.
	 */
	private static long count(String sql) throws Exception {
		try (Connection conn = Workbench.repository(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** A new folder and sheet are stored and show in the refreshed branch. */
	@Test
	void newFolderAndSheetShowAfterRefresh() throws Exception {
		Folder folder = newFolder(transDb.getFolder());
		Sheet sheet = newSheet(folder);
		// Exactly one row of VV_SQTS_DIAGRAM_GROUP must link the new sheet to the new folder.
		assertEquals(1, count("SELECT COUNT(*) FROM VV_SQTS_DIAGRAM_GROUP WHERE SQTS_DIAGRAM_FOLDER_ID = " + folder.getId()
				+ " AND SQTS_DIAGRAM_GROUP_ID = " + sheet.getId()));
		// The tree check is that sheetItem finds the sheet below its folder after the refresh.
		sheetItem(folder, sheet);
	}

	/** @return the item of the sheet in the refreshed tree, below its expanded folder (a folder of the root) */
	private static SheetItem sheetItem(Folder folder, Sheet sheet) throws Exception {
		// Only folders that are direct children of the transformation root are searched, which is
		// why the callers put their folder under transDb.getFolder().
		TransformationRootItem root = Workbench.fx(SheetJobsTest::transformationRoot);
		Workbench.fx(() -> {
			root.setExpanded(true);
			root.refresh();
			return null;
		});
		// Titles are matched with contains, and null is returned while the folder or sheet is not
		// loaded, so the callable can be polled; expanding the folder inside the search lets its
		// children load before the next poll.
		Callable<SheetItem> item = () -> {
			TreeItem<?> folderItem = root.getChildren().stream().filter(i -> title(i).contains(folder.getTitle()))
					.findFirst().orElse(null);
			if (folderItem == null) {
				return null;
			}
			folderItem.setExpanded(true);
			return (SheetItem) folderItem.getChildren().stream().filter(i -> title(i).contains(sheet.getTitle()))
					.findFirst().orElse(null);
		};
		// Polls until the item is there, then runs the search once more to return it.
		Workbench.waitFor(() -> item.call() != null);
		return Workbench.fx(item);
	}

	/** Presses the button in the dialog that shows it; @return the dialog's text */
	private static String press(ButtonType button) throws Exception {
		// Searches every showing window for a DialogPane root that offers the button, so the
		// dialog is found whatever window owns it.
		Callable<DialogPane> dialog = () -> Window.getWindows().stream().filter(Window::isShowing)
				.map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane p && p.getButtonTypes().contains(button))
				.map(DialogPane.class::cast).findFirst().orElse(null);
		Workbench.waitFor(() -> dialog.call() != null);
		return Workbench.fx(() -> {
			DialogPane pane = dialog.call();
			((Button) pane.lookupButton(button)).fire();
			// The text is read from the same pane after the button has fired.
			return pane.getContentText();
		});
	}

	/** A folder with a sheet is refused, an empty one is deleted. */
	@Test
	void deleteOnlyEmptyFolder() throws Exception {
		// The parent holds the empty subfolder and one sheet; its content is loaded again, so the
		// model sees both before the delete is refused.
		Folder parent = newFolder(transDb.getFolder());
		Folder empty = newFolder(parent);
		newSheet(parent);
		model.loadAndSetFolderContent(parent);
		// A folder directly under the connection's folder is passed with transDb.getFolder() as
		// its parent.
		assertThrows(FolderIsNotEmptyException.class, () -> model.deleteEmptyFolder(parent, transDb.getFolder()));
		model.loadAndSetFolderContent(empty);
		model.deleteEmptyFolder(empty, parent);
		// Only the empty folder's row is gone; the refused delete left the parent's row in place.
		assertEquals(0, count("SELECT COUNT(*) FROM VV_SQTS_DIAGRAM_FOLDER WHERE SQTS_DIAGRAM_FOLDER_ID = " + empty.getId()));
		assertEquals(1, count("SELECT COUNT(*) FROM VV_SQTS_DIAGRAM_FOLDER WHERE SQTS_DIAGRAM_FOLDER_ID = " + parent.getId()));
	}

	/**
	 * Nodes added and linked in a sheet are saved and painted on the canvas of the opened sheet tab;
	 * A save that only deletes (a link) moves the sheet's edit info on (an open tab reloads on a newer id).
	 */
	@Test
	void addLinkSaveAndOpenSheet() throws Exception {
		// Builds source to action to target, which must give one row each in VV_SQTS_ACTION_SOURCE
		// and VV_SQTS_ACTION_TARGET after the commit.
		Sheet sheet = newSheet(newFolder(transDb.getFolder()));
		DsObject source = model.createNewObject(transDb, sheet);
		Action action = model.createNewAction(transDb, sheet);
		DsObject target = model.createNewObject(transDb, sheet);
		model.createLineFromObjectToAction(source, action, "");
		model.createLineFromActionToObject(action, target);
		model.saveSheetContentCommit(sheet);
		assertEquals(1, count("SELECT COUNT(*) FROM VV_SQTS_ACTION_SOURCE WHERE SQTS_DIAGRAM_GROUP_ID = " + sheet.getId()));
		assertEquals(1, count("SELECT COUNT(*) FROM VV_SQTS_ACTION_TARGET WHERE SQTS_DIAGRAM_GROUP_ID = " + sheet.getId()));
		EditInfoLoader editInfos = Workbench.bean(EditInfoLoader.class);
		// The edit id is read after the first commit; removing only the action-to-target line and
		// committing again must raise it.
		long saved = editInfos.lastSheetEditId(transDb, sheet);
		model.removeLineFromActionToObject(action, target);
		model.saveSheetContentCommit(sheet);
		assertTrue(editInfos.lastSheetEditId(transDb, sheet) > saved);

		// The tab is opened on the sheet loaded back by id, not on the object built above.
		Sheet stored = model.loadSheet(sheet.getId(), transDb);
		Workbench.fx(() -> {
			Workbench.bean(EditorTabs.class).addSheetTab(stored);
			return null;
		});
		// The three nodes built above are waited for as at least three nodes with style class
		// window in the primary stage's scene.
		Workbench.waitFor(() -> Workbench.primaryStage().getScene().getRoot().lookupAll(".window").size() >= 3);
	}

	/** Validation reports the stored faults, the scripts hold the sheet, delete in the tree removes it
	 * and closes its tab. */
	@Test
	void validateExportAndDeleteSheet() throws Exception {
		Folder folder = newFolder(transDb.getFolder());
		Sheet sheet = newSheet(folder);
		Action action = model.createNewAction(transDb, sheet);
		// The action gets a source but no target, so validation must report it with exactly that
		// message and the action's id.
		model.createLineFromObjectToAction(model.createNewObject(transDb, sheet), action, "");
		model.saveSheetContentCommit(sheet);

		List<SheetValidationError> errors = Workbench.bean(SheetValidationModel.class).validate(transDb, sheet.getId());
		// The action id is compared as an int through intValue; the error list is shown if the
		// check fails.
		assertTrue(errors.stream().anyMatch(e -> "The action has no target object".equals(e.getErrorMsg())
				&& e.getSqtsActionId() == action.getId().intValue()), errors.toString());

		ExportSheetScriptRequestPayload export = new ExportSheetScriptRequestPayload();
		export.setSheetId(sheet.getId());
		// The sheet script must name both the sheet title and the action id.
		String script = transDb.callServer(new ServerRequest(ServerCommand.EXPORT_SHEET_SCRIPT, export))
				.getPayload(ExportSheetScriptResponsePayload.class).getSheetScript();
		assertTrue(script.contains(sheet.getTitle()) && script.contains(String.valueOf(action.getId())), script);
		// The folder export is read as ExportSheetScriptResponsePayload, like the sheet export,
		// and must name both the folder and its sheet.
		String folderScript = transDb.callServer(new ServerRequest(ServerCommand.EXPORT_TRANSFORMATION_FOLDER_SCRIPT,
				new ExportTransformationFolderScriptRequestPayload(folder.getId(), true, true)))
				.getPayload(ExportSheetScriptResponsePayload.class).getSheetScript();
		assertTrue(folderScript.contains(folder.getTitle()) && folderScript.contains(sheet.getTitle()), folderScript);

		SheetItem item = sheetItem(folder, sheet);
		EditorTabs tabs = Workbench.bean(EditorTabs.class);
		Workbench.fx(() -> {
			item.open();
			return null;
		});
		// Waits for two nodes on the canvas (the object and the action) and for the tab to stop
		// being busy before the delete starts.
		Workbench.waitFor(() -> tabs.findTabFor(sheet).filter(t -> t.getContent() != null
				&& t.getContent().lookupAll(".window").size() == 2 && !((EditorTab<?>) t).isBusy()).isPresent());
		File saved = File.createTempFile("deleted", ".dsr");
		// Runs on the JavaFX thread through runLater so this thread can answer the dialogs with
		// press. Mockito's construction mock applies only on the thread that opened it, so it is
		// opened inside this task, and every PersistentFileChooser built there returns the temp
		// file from showSaveDialog.
		Platform.runLater(() -> {
			// the file chooser is the system's: it is answered here with the file
			try (MockedConstruction<PersistentFileChooser> chooser = Mockito.mockConstruction(PersistentFileChooser.class,
					(mock, context) -> {
						Mockito.when(mock.getFileChooser()).thenReturn(new FileChooser());
						Mockito.when(mock.showSaveDialog()).thenReturn(saved);
					})) {
				item.getContextMenu().getItems().stream().filter(i -> "Delete".equals(i.getText())).findFirst().orElseThrow().fire();
			}
		});
		// The first dialog is answered with YES; the second is confirmed with OK, and its text is
		// compared.
		press(ButtonType.YES);
		assertEquals("Sheet '" + sheet.getTitle() + "' was deleted successfully on the server.", press(ButtonType.OK));
		assertTrue(Files.readString(saved.toPath()).contains(sheet.getTitle()));
		// The sheet's open tab must close by itself after the delete.
		Workbench.waitFor(() -> tabs.findTabFor(sheet).isEmpty());
		// The folder is loaded again from the server instead of from the local objects, so the
		// empty sheet list reflects the stored state.
		Folder reloaded = model.loadFolder(folder.getId(), transDb);
		model.loadAndSetFolderContent(reloaded);
		assertTrue(reloaded.getSheets().isEmpty());
		assertEquals(0, count("SELECT COUNT(*) FROM VV_SQTS_ACTION WHERE SQTS_DIAGRAM_GROUP_ID = " + sheet.getId()));
	}

	/** The path of a sheet two folders deep, with the folder chain from READ_TREE_ANCESTORS. */
	@Test
	void pathOfNestedSheet() throws Exception {
		Folder outer = newFolder(transDb.getFolder());
		Folder inner = newFolder(outer);
		Sheet sheet = newSheet(inner);
		// The ancestor list of inner begins with 1 and ends with inner itself, with outer between
		// them.
		assertEquals(List.of(1L, outer.getId(), inner.getId()), Workbench.bean(TreeServiceClient.class)
				.loadTreeAncestors(inner.getId(), FolderType.TRANSFORMATIONS_ID, transDb));
		TransformationRootItem root = Workbench.fx(SheetJobsTest::transformationRoot);
		Workbench.fx(() -> {
			root.refresh();
			return null;
		});
		// The refresh fills the root later, so the outer folder is polled for before the sheet's
		// tree item is looked up.
		Workbench.waitFor(() -> root.getChildren().stream().anyMatch(i -> title(i).contains(outer.getTitle())));
		Sheet stored = model.loadSheet(sheet.getId(), transDb);
		EditorTreeItem[] found = new EditorTreeItem[1];
		// A one-element array lets the lambda store the visited item; if visit gives more than
		// one, the last one is kept.
		stored.visit(item -> found[0] = item);
		assertTrue(found[0] != null, "tree item of the sheet");
		// Checked with endsWith because the path also holds the levels above outer.
		assertTrue(TreeNavigation.path(stored).endsWith("/" + outer.getTitle() + "/" + inner.getTitle() + "/" + sheet.getTitle()),
				"path " + TreeNavigation.path(stored));
	}

	/** An object used by two actions lists both usages. */
	@Test
	void findObjectUsage() throws Exception {
		// The table is the source of one action and the target of another, so two usages are
		// expected.
		Sheet sheet = newSheet(newFolder(transDb.getFolder()));
		DsObject table = newStageObject(sheet, DsObject.TABLE_OR_VIEW_OBJECT_TYPE_ID);
		model.createLineFromObjectToAction(table, model.createNewAction(transDb, sheet), "");
		model.createLineFromActionToObject(model.createNewAction(transDb, sheet), table);
		model.saveSheetContentCommit(sheet);
		assertEquals(2, model.findObjectUsage(table).size());
		assertFalse(model.findObjectUsage(table).isEmpty());
	}

	/** A sheet and a folder moved onto another folder get it as parent. */
	@Test
	void moveSheetAndFolder() throws Exception {
		Folder from = newFolder(transDb.getFolder());
		Folder to = newFolder(transDb.getFolder());
		Sheet sheet = newSheet(from);
		Folder sub = newFolder(from);
		// The target folder's content is loaded before both moves.
		model.loadAndSetFolderContent(to);
		model.setParentFolder(sheet, to, transDb);
		model.setParentFolder(sub, to, transDb);
		// The single id column is read through count and boxed to Long, so assertEquals compares
		// two Long objects.
		assertEquals(to.getId(), (Long) count("SELECT SQTS_DIAGRAM_FOLDER_ID FROM VV_SQTS_DIAGRAM_GROUP WHERE SQTS_DIAGRAM_GROUP_ID = "
				+ sheet.getId()));
		assertEquals(to.getId(), (Long) count("SELECT SQTS_PARENT_DIAGRAM_FOLDER_ID FROM VV_SQTS_DIAGRAM_FOLDER"
				+ " WHERE SQTS_DIAGRAM_FOLDER_ID = " + sub.getId()));
	}

	/** "Copy All SQL Scripts" gets the DDL of an existing table; a table that does not exist is an error. */
	@Test
	void tableScriptOfObject() throws Exception {
		ObjectDialogModel objectModel = Workbench.bean(ObjectDialogModel.class);
		String ddl = objectModel.callExportTableScript(transDb, 1, "DATASQILL_REPOSITORY", "VV_SQTS_MODULE");
		assertTrue(ddl.startsWith("CREATE TABLE DATASQILL_REPOSITORY.VV_SQTS_MODULE") && ddl.contains("MODULE_NAME"), ddl);
		// A table that does not exist in STAGE must fail with a DatasqillException rather than
		// give an empty script.
		assertThrows(DatasqillException.class, () -> objectModel.callExportTableScript(transDb, 1, "STAGE", "NO_SUCH_TABLE"));
	}

	/** A file object made a table after its menu was built copies its select through the item the menu gains. */
	@Test
	void copySelectOfAnObjectMadeATable() throws Exception {
		Sheet sheet = newSheet(newFolder(transDb.getFolder()));
		DsObject file = newStageObject(sheet, 2L);
		model.saveSheetContentCommit(sheet);
		Sheet loaded = model.loadSheet(sheet.getId(), transDb);
		EditorTabs tabs = Workbench.bean(EditorTabs.class);
		Workbench.fx(() -> {
			tabs.addSheetTab(loaded);
			return null;
		});
		// Finds the first FlowNodeWindow in the sheet graph pane of the tab, or null while it is
		// not painted yet.
		Callable<FlowNodeWindow> window = () -> tabs.findTabFor(loaded).map(tab -> ((SheetContentView) tab.getContent()))
				.stream().flatMap(view -> view.getSheetGraphPane().lookupAll(".window").stream())
				.filter(FlowNodeWindow.class::isInstance).map(FlowNodeWindow.class::cast).findFirst().orElse(null);
		Workbench.waitFor(() -> window.call() != null);
		String copied = Workbench.fx(() -> {
			FlowNodeWindow node = window.call();
			// A context-menu event at 0,0 builds the menu once for the type-2 object, and the menu
			// is hidden at once; the type is then set to 1 on the very DsObject the node shows, so
			// Copy Select must come from the item the menu gained.
			node.getOnContextMenuRequested().handle(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null));
			node.getContextMenu().hide();
			DsObject shown = (DsObject) node.nodeSkinProperty().get().getModel().getValueObject().getValue();
			shown.setObjectTypeId(1L);
			// The clipboard is cleared first, so a string left over from earlier cannot pass the
			// check.
			Clipboard.getSystemClipboard().clear();
			node.getContextMenu().getItems().stream().filter(i -> "Copy Select".equals(i.getText())).findFirst().orElseThrow().fire();
			return Clipboard.getSystemClipboard().getString();
		});
		assertEquals("SELECT * FROM STAGE." + file.getTabName(), copied);
		Workbench.fx(() -> {
			// The tab is closed at the end, on the JavaFX path like the other tab calls.
			tabs.closeTabOfModelData(loaded, transDb);
			return null;
		});
	}

	/** The usage search below a folder finds the action statement and renders the hit; other case misses. */
	@Test
	void usageSearchBelowFolder() throws Exception {
		Folder folder = newFolder(transDb.getFolder());
		// The sheet sits in a subfolder of folder, so the search below folder has to reach two
		// levels down.
		Sheet sheet = newSheet(newFolder(folder));
		Action action = model.createNewAction(transDb, sheet);
		String word = unique("Needle").replace(' ', '_');
		action.setAction("select * from " + word);
		model.saveAction(transDb, action);
		model.saveSheetContentCommit(sheet);

		// The lower-cased word with the second SearchQuery argument false must find exactly one
		// group, keyed by the action's id.
		UsageResponsePayload found = transDb.callServer(new ServerRequest(ServerCommand.READ_DATASQILL_USAGE,
				new UsageRequestPayload(new SearchQuery(word.toLowerCase(), false), new DsEntity(DsEntityType.FOLDER, folder.getId()))))
				.getPayload(UsageResponsePayload.class);
		assertEquals(1, found.getUsageGroups().size());
		assertEquals(action.getId(), found.getUsageGroups().get(0).getKey1());
		// The keys data, responseMessage and lastSearchQuery are the variables passed to
		// usage-result.ftl.
		Map<String, Object> data = new HashMap<>();
		data.put("data", found.getUsageGroups());
		data.put("responseMessage", found.getMessage());
		data.put("lastSearchQuery", new SearchQuery(word.toLowerCase(), false));
		StringWriter html = new StringWriter();
		FreemarkerConfig.getTemplate("usage-result.ftl").process(data, html);
		// The hit is rendered in the statement's own spelling inside the match-0 span, although
		// the search used the lower-cased word.
		assertTrue(html.toString().contains("<span id=\"match-0\" class=\"match\">" + word + "</span>"), html.toString());

		// The same lower-cased word with the flag true finds nothing, because the stored statement
		// spells it with a capital N.
		UsageResponsePayload missed = transDb.callServer(new ServerRequest(ServerCommand.READ_DATASQILL_USAGE,
				new UsageRequestPayload(new SearchQuery(word.toLowerCase(), true), new DsEntity(DsEntityType.FOLDER, folder.getId()))))
				.getPayload(UsageResponsePayload.class);
		assertTrue(missed.getUsageGroups().isEmpty());
	}

	/** Two sheet tabs open, one is selected, the other is closed; the selected one keeps its keys. */
	@Test
	void switchAndCloseSheetTabs() throws Exception {
		Folder folder = newFolder(transDb.getFolder());
		// Both sheets are loaded back by id before their tabs are opened.
		Sheet first = model.loadSheet(newSheet(folder).getId(), transDb);
		Sheet second = model.loadSheet(newSheet(folder).getId(), transDb);
		EditorTabs tabs = Workbench.bean(EditorTabs.class);
		Workbench.fx(() -> {
			tabs.addSheetTab(first);
			tabs.addSheetTab(second);
			return null;
		});
		Workbench.waitFor(() -> tabs.findTabFor(first).isPresent() && tabs.findTabFor(second).isPresent());
		Workbench.fx(() -> {
			tabs.selectTab(tabs.findTabFor(first).orElseThrow());
			return null;
		});
		// The first tab must be selected before the second one is closed.
		Workbench.waitFor(() -> tabs.isTabSelectedWith(first));
		Workbench.fx(() -> {
			tabs.closeTabOfModelData(second, transDb);
			return null;
		});
		Workbench.waitFor(() -> tabs.findTabFor(second).isEmpty() && tabs.findTabFor(first).isPresent());
		// The selected sheet keeps its keys after the other one has closed
		SheetTab tab = Workbench.fx(() -> (SheetTab) tabs.findTabFor(first).orElseThrow());
		// The EDIT hot key must put the remaining tab into edit mode, and CANCEL_RELOAD must take
		// it out again, so the keys still reach it after the other tab has closed.
		Workbench.key(HotKey.EDIT);
		Workbench.waitFor(tab::isInEditMode);
		Workbench.key(HotKey.CANCEL_RELOAD);
		Workbench.waitFor(() -> !tab.isInEditMode());
	}
}
