/*
 * Tests of the project jobs build their data with ProjectFixtures, open the project tab as a user
 * does and act on its ProjectContentCTL on the FX thread through Workbench.fx. Each change follows
 * one order: onLockAction puts the tab into edit mode, the edits run, and onSave stores them. The
 * result is then read back through ProjectDataSource, either as the project itself or as element
 * rows encoded by savedElements. All tests share one repository and one running program, so each
 * test uses its own name prefix and looks up only its own projects and sheets.
 */
package de.galvevel.workbench.gui.editor.tabs.project;

import static de.galvevel.workbench.gui.editor.tabs.project.ProjectFixtures.deploy;
import static de.galvevel.workbench.gui.editor.tabs.project.ProjectFixtures.listedProjects;
import static de.galvevel.workbench.gui.editor.tabs.project.ProjectFixtures.open;
import static de.galvevel.workbench.gui.editor.tabs.project.ProjectFixtures.project;
import static de.galvevel.workbench.gui.editor.tabs.project.ProjectFixtures.projects;
import static de.galvevel.workbench.gui.editor.tabs.project.ProjectFixtures.sheet;
import static de.galvevel.workbench.gui.editor.tabs.project.ProjectFixtures.tab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.deployment.DeploymentInstance;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.repository.dsproject.DsProject;
import de.galvevel.workbench.datasource.ProjectDataSource;
import de.galvevel.workbench.gui.controls.deployment.DeploymentInstanceComboBox;
import de.galvevel.workbench.gui.controls.editinfo.EditInfoCombobox;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.project.tree.ProjectElementsTreeHolder;
import de.galvevel.workbench.gui.editor.tabs.project.tree.ProjectTreeItem;
import de.galvevel.workbench.gui.editor.tabs.project.tree.SheetProjectTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.testsupport.Workbench;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Projects in the tree and the project tab, against the datasqill server stand-in. */
class ProjectJobsTest {

	/**
	 * Finds the node by its CSS id inside the project tab whose controller is this very ctl, so
	 * with several project tabs open the lookup stays in the tab under test.
	 */
	private static Node field(ProjectContentCTL ctl, String id) throws Exception {
		return Workbench.fx(() -> tab(ProjectTab.class, t -> t.getProjectContentCTL() == ctl).getContent().lookup(id));
	}

	/**
	 * Encodes each stored element as type, element id, "<", previous element id, and "+" when
	 * enabled, in the order the data source lists them. The folder row that project() saves
	 * becomes "F-1<0", and an enabled sheet 42 after the connections becomes "S42<-2+".
	 */
	private static List<String> savedElements(DsProject project) throws Exception {
		return projects().listProjectElements(project.getId(), null).stream()
				.map(e -> e.getElementType() + e.getElementId() + "<" + e.getPreviousElementId() + (e.getEnabled() ? "+" : ""))
				.toList();
	}

	/**
	 * A project saved by the fixture shows up in the tree after a refresh, and a name of only a
	 * blank is rejected by saveProject itself.
	 */
	@Test
	void newProjectIsListedAndNeedsAName() throws Exception {
		project("L1 project");
		assertTrue(listedProjects().contains("L1 project"));
		DsProject unnamed = new DsProject();
		unnamed.setProjectName(" ");
		assertThrows(DatasqillException.class, () -> projects().saveProject(unnamed));
	}

	/**
	 * "L2 b" is created first, so the check passes only if the tree orders by name and not by
	 * creation. The indexOf >= 0 part also fails when "L2 a" is missing.
	 */
	@Test
	void projectsAreListedByName() throws Exception {
		project("L2 b");
		project("L2 a");
		List<String> listed = listedProjects();
		assertTrue(listed.indexOf("L2 a") >= 0 && listed.indexOf("L2 a") < listed.indexOf("L2 b"), listed.toString());
	}

	/**
	 * The sheets are passed as second, first, and the table follows that chain after Folder and
	 * Connections rather than the order in which the sheets were created.
	 */
	@Test
	void openProjectShowsItsElementsAndVersion() throws Exception {
		long first = sheet("L3 first");
		long second = sheet("L3 second");
		ProjectContentCTL ctl = open(project("L3 project", second, first));
		List<String> names = Workbench.fx(() -> ctl.getProjectElements().stream().map(ProjectElementTableItem::getElementName).toList());
		assertEquals(List.of("Folder", "Connections", "L3 second", "L3 first"), names);
		// A project fresh from project() has exactly one edit-info entry; editSaveAndCancel builds
		// on this when it expects two after one save.
		assertEquals(1, ctl.getEditInfoList().size());
	}

	@Test
	void editSaveAndCancel() throws Exception {
		DsProject project = project("L4 project");
		ProjectContentCTL ctl = open(project);
		// The rename goes through the tab's name field, so the stored name shows that onSave takes
		// the name from the field.
		TextField name = (TextField) field(ctl, "#projectNameField");
		Workbench.fx(() -> {
			ctl.onLockAction();
			name.setText("L4 renamed");
			ctl.saveDoc("L4 documentation");
			ctl.onSave();
			return null;
		});
		// Reads the project back from the data source, so the asserts check what was stored and
		// not what the tab holds.
		DsProject saved = projects().readProject(project.getId(), true);
		assertEquals("L4 renamed", saved.getProjectName());
		assertEquals("L4 documentation", saved.getProjectDescription());
		// The save added one edit-info entry, going from one to two.
		assertEquals(2, ctl.getEditInfoList().size());
		// A second edit is cancelled: onCancelOrClose must put the stored name back into the field
		// and add no edit-info entry, so the count stays at two.
		Workbench.fx(() -> {
			ctl.onLockAction();
			name.setText("L4 not kept");
			ctl.onCancelOrClose();
			return null;
		});
		assertEquals("L4 renamed", Workbench.fx(name::getText));
		assertEquals(2, ctl.getEditInfoList().size());
	}

	/**
	 * The tree of deployable elements is built on a fresh TreeView that is never shown. Ticking
	 * the check boxes of the two sheets and calling saveSelectedItems adds them to the project.
	 */
	@Test
	void addElementsFromTheTreeOfDeployableElements() throws Exception {
		long one = sheet("L5 one");
		long two = sheet("L5 two");
		DsProject project = project("L5 project");
		ProjectContentCTL ctl = open(project);
		Workbench.fx(() -> {
			ctl.onLockAction();
			ProjectElementsTreeHolder holder = new ProjectElementsTreeHolder(ctl);
			TreeView<ProjectTreeItem> tree = new TreeView<>();
			holder.buildTree(tree);
			Stream.of(one, two).forEach(id -> sheetItem(tree.getRoot(), id).getValue().getCheckBox().setSelected(true));
			holder.saveSelectedItems();
			ctl.onSave();
			return null;
		});
		// The new sheets come after the connections, enabled and chained as one, then two. The
		// disabled folder and connections rows stay as project() saved them.
		assertEquals(List.of("F-1<0", "C-2<-1", "S" + one + "<-2+", "S" + two + "<" + one + "+"), savedElements(project));
	}

	/**
	 * Dropping the last element on the trailing dummy row moves it to where it already is, so the
	 * saved chain must stay a then b.
	 */
	@Test
	void dropOfTheLastElementOnTheEndKeepsTheOrder() throws Exception {
		long a = sheet("Drop a");
		long b = sheet("Drop b");
		DsProject project = project("Drop project", a, b);
		ProjectContentCTL ctl = open(project);
		@SuppressWarnings("unchecked")
		TableView<ProjectElementTableItem> table = (TableView<ProjectElementTableItem>) field(ctl, "#deployableElementsTable");
		// The drag is mocked, because the drop only needs the dragboard to answer hasString and
		// getString. With Folder, Connections, a and b at table positions 0 to 3, "3" is the
		// position of b.
		Dragboard board = Mockito.mock(Dragboard.class);
		Mockito.when(board.hasString()).thenReturn(true);
		Mockito.when(board.getString()).thenReturn("3"); // b, the last element
		Workbench.fx(() -> {
			ctl.onLockAction();
			// A row from the table's own row factory carries the drop handler. Binding it to the
			// table and to the last index makes it the end row, and the handler is then called
			// directly with a DRAG_DROPPED event.
			TableRow<ProjectElementTableItem> end = table.getRowFactory().call(table);
			end.updateTableView(table);
			end.updateIndex(table.getItems().size() - 1); // the trailing dummy row
			end.getOnDragDropped().handle(new DragEvent(DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0, TransferMode.MOVE,
					null, null, null));
			ctl.onSave();
			return null;
		});
		assertEquals(List.of("F-1<0", "C-2<-1", "S" + a + "<-2+", "S" + b + "<" + a + "+"), savedElements(project));
	}

	/**
	 * Depth-first search of the built tree for the item of the sheet with that id; returns null
	 * when the subtree holds none.
	 */
	private static TreeItem<ProjectTreeItem> sheetItem(TreeItem<ProjectTreeItem> item, long id) {
		if (item.getValue() instanceof SheetProjectTreeItem sheet && sheet.getEntity().getId() == id) {
			return item;
		}
		return item.getChildren().stream().map(child -> sheetItem(child, id)).filter(Objects::nonNull).findFirst().orElse(null);
	}

	/**
	 * Table positions are 0 Folder, 1 Connections, 2 a, 3 b and 4 c.
	 */
	@Test
	void removeAndEnableElements() throws Exception {
		long a = sheet("L6 a");
		long b = sheet("L6 b");
		long c = sheet("L6 c");
		DsProject project = project("L6 project", a, b, c);
		ProjectContentCTL ctl = open(project);
		Workbench.fx(() -> {
			ctl.onLockAction();
			List<ProjectElementTableItem> items = ctl.getProjectElements();
			items.get(0).setEnabled(true);
			items.get(2).setEnabled(false);
			ctl.removeElement(items.get(3));
			ctl.onSave();
			return null;
		});
		// Traced: the folder gains "+", a loses it, b is gone and c's previous id moves from b to
		// a, so the chain stays unbroken. The connections row is untouched.
		assertEquals(List.of("F-1<0+", "C-2<-1", "S" + a + "<-2", "S" + c + "<" + a + "+"), savedElements(project));
	}

	/**
	 * Once ProdDB is open, the sheet's context menu lists it beside TransDB, and "Open on ProdDB"
	 * opens the sheet in a tab bound to that connection.
	 */
	@Test
	void openAnElementAlsoOnAnotherEnvironment() throws Exception {
		long id = sheet("L7 sheet");
		ProjectContentCTL ctl = open(project("L7 project", id));
		ConnectionItem prodDb = Workbench.fx(() -> Workbench.bean(EditorCTL.class).getLeftTree().getRoot().getChildren().stream()
				.filter(ConnectionItem.class::isInstance).map(ConnectionItem.class::cast)
				.filter(i -> "ProdDB".equals(i.getTransDbConnection().getName())).findFirst().orElseThrow());
		Workbench.fx(() -> {
			// Expanding the ProdDB node in the left tree opens that connection. The wait holds
			// until it is open, before the menu is built.
			prodDb.setExpanded(true);
			return null;
		});
		Workbench.waitFor(() -> prodDb.getTransDbConnection().isOpen());
		// createContextMenu is private, so it is reached by reflection. Element 2 is the only
		// sheet, after Folder and Connections.
		Method menu = ProjectContentCTL.class.getDeclaredMethod("createContextMenu", ProjectElementTableItem.class);
		menu.setAccessible(true);
		List<MenuItem> items = Workbench.fx(() -> ((ContextMenu) menu.invoke(ctl, ctl.getProjectElements().get(2))).getItems());
		assertEquals(List.of("Open", "Open on TransDB", "Open on ProdDB"), items.stream().map(MenuItem::getText).toList());
		Workbench.fx(() -> {
			items.get(2).fire();
			return null;
		});
		// Passes only when an editor tab for the sheet exists whose TransDB is ProdDB.
		Workbench.waitFor(() -> tab(EditorTab.class, t -> t.getText() != null && t.getText().contains("L7 sheet")
				&& "ProdDB".equals(t.getTransDbOfTab().getName())) != null);
	}

	/**
	 * The same saveDoc call that stored the description in editSaveAndCancel must here, while the
	 * hint dialog is open, store the deployment hint and leave the description alone.
	 */
	@Test
	void deploymentHintIsSavedWithTheProject() throws Exception {
		DsProject project = project("L8 project");
		ProjectContentCTL ctl = open(project);
		Button edit = (Button) field(ctl, "#deploymentHintEditButton");
		Workbench.fx(() -> {
			ctl.onLockAction();
			edit.fire();
			return null;
		});
		// Waits until the hint dialog is showing, so that saveDoc runs while that dialog is open.
		Workbench.waitFor(() -> hintDialog() != null);
		Workbench.fx(() -> {
			ctl.saveDoc("L8 hint"); // what the dialog's Save does
			hintDialog().close();
			ctl.onSave();
			return null;
		});
		DsProject saved = projects().readProject(project.getId(), true);
		assertEquals("L8 hint", saved.getDeploymentHint());
		assertNotEquals("L8 hint", saved.getProjectDescription());
	}

	/**
	 * Returns null when no showing window has that title. It is used both in the wait and to close
	 * the dialog.
	 */
	private static Stage hintDialog() {
		return Window.getWindows().stream().filter(Stage.class::isInstance).map(Stage.class::cast)
				.filter(s -> "Edit Deployment Hint".equals(s.getTitle()) && s.isShowing()).findFirst().orElse(null);
	}

	/**
	 * Two versions exist: "L9 first" with the sheet, which is deployed, and "L9 second" after the
	 * rename. Selecting the deployment in the toolbar must switch the tab to the deployed version,
	 * with its old name and elements.
	 */
	@Test
	void compareVersionsWithDeployments() throws Exception {
		long id = sheet("L9 sheet");
		DsProject project = project("L9 first", id);
		projects().saveProject(project); // the version with the element
		ProjectContentCTL ctl = open(project);
		deploy(ctl);
		ProjectDataSource projects = projects();
		// The deployment is checked through the data source. The test goes on only once an
		// instance of the project has status SUCCESS, so the renamed version is saved after it.
		Workbench.waitFor(() -> projects.listDeploymentInstancesByProjectId(project.getId()).stream()
				.anyMatch(d -> d.getStatus() == DeploymentInstance.Status.SUCCESS));
		project.setProjectName("L9 second");
		projects().saveProject(project);
		ProjectContentCTL reopened = open(project);
		ToolBar toolbar = (ToolBar) field(reopened, "#projectContentToolbar");
		TextField name = (TextField) field(reopened, "#projectNameField");
		Workbench.fx(() -> {
			((ProjectContentToolbar) toolbar).refreshEditInfos();
			reopened.loadLastDeploymentInfo();
			return null;
		});
		EditInfo version = Workbench.fx(() -> {
			DeploymentInstanceComboBox deployments = (DeploymentInstanceComboBox) toolbar.getItems().stream()
					.filter(DeploymentInstanceComboBox.class::isInstance).findFirst().orElseThrow();
			// Clearing first makes selectFirst a real change even when the first deployment was
			// already selected.
			deployments.getSelectionModel().clearSelection();
			deployments.getSelectionModel().selectFirst();
			return ((EditInfoCombobox) toolbar.getItems().stream().filter(EditInfoCombobox.class::isInstance).findFirst()
					.orElseThrow()).getValue();
		});
		// The version that belongs to the deployment is not the current one, and the name field
		// and the elements show that older version.
		assertTrue(!version.isCurrentVersion());
		assertEquals("L9 first", Workbench.fx(name::getText));
		assertEquals(List.of("Folder", "Connections", "L9 sheet"),
				Workbench.fx(() -> reopened.getProjectElements().stream().map(ProjectElementTableItem::getElementName).toList()));
	}
}
