/*
 * Deploys projects from TransDB 1 to TransDB 2 and checks the stored instances, the deployment
 * tree and the log view. Setup first collects every event the DeploymentManager reports into LIVE.
 * It then builds a good two-sheet project and a project whose only sheet is afterwards flagged
 * deleted in the repository. Both are deployed, waiting each time until an instance exists that is
 * no longer RUNNING. The tests read instances through ProjectDataSource, find them in the left
 * tree by recursive search, and read their events tab's WebView text through JavaScript.
 */
package de.galvevel.workbench.gui.editor.tabs.project;

import static de.galvevel.workbench.gui.editor.tabs.project.ProjectFixtures.deploy;
import static de.galvevel.workbench.gui.editor.tabs.project.ProjectFixtures.find;
import static de.galvevel.workbench.gui.editor.tabs.project.ProjectFixtures.open;
import static de.galvevel.workbench.gui.editor.tabs.project.ProjectFixtures.project;
import static de.galvevel.workbench.gui.editor.tabs.project.ProjectFixtures.projects;
import static de.galvevel.workbench.gui.editor.tabs.project.ProjectFixtures.sheet;
import static de.galvevel.workbench.gui.editor.tabs.project.ProjectFixtures.tab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.galvevel.datasqill.deployment.DeploymentEvent;
import de.galvevel.datasqill.deployment.DeploymentEvent.EventCategory;
import de.galvevel.datasqill.deployment.DeploymentInstance;
import de.galvevel.datasqill.repository.dsproject.DsProject;
import de.galvevel.workbench.datasource.ProjectDataSource;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.DeploymentInstanceEntity;
import de.galvevel.workbench.gui.editor.tabs.artifact.DeploymentManager;
import de.galvevel.workbench.gui.editor.tabs.deployment.DeploymentEventsTab;
import de.galvevel.workbench.gui.editor.tree.item.deployment.DeploymentEventListener;
import de.galvevel.workbench.gui.editor.tree.item.deployment.DeploymentInstancesRootItem;
import de.galvevel.workbench.gui.editor.tree.item.deployment.DeploymentTreeItem;
import de.galvevel.workbench.testsupport.Workbench;

import javafx.concurrent.Worker;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.web.WebView;

/**
 * Deploying a project to the child environment ProdDB and reading the deployments, with the live events
 * coming over the STOMP endpoint. One project deploys well, one fails on a sheet that was deleted since.
 */
class DeploymentJobsTest {

	/**
	 * A copy-on-write list lets the listener add events while tests stream over it.
	 */
	private static final List<DeploymentEvent> LIVE = new CopyOnWriteArrayList<>();
	private static DsProject good;
	private static DsProject broken;
	private static ProjectDataSource projects;

	@BeforeAll
	static void deployTwoProjects() throws Exception {
		good = project("Deploy good", sheet("Deploy one"), sheet("Deploy two"));
		projects = projects();
		// The listener is registered before any deploy, so events of both deployments are
		// captured.
		Workbench.bean(DeploymentManager.class).addDeploymentInstanceEventListener((DeploymentEventListener) LIVE::add);
		long gone = sheet("Deploy gone");
		broken = project("Deploy broken", gone);
		try (Connection conn = Workbench.repository()) {
			// Flagging the sheet deleted after it joined the project makes the second deployment
			// fail on a missing sheet.
			conn.createStatement().execute("UPDATE VV_SQTS_DIAGRAM_GROUP SET SQDV_DELETE_FLAG = 'Y' WHERE SQTS_DIAGRAM_GROUP_ID = " + gone);
		}
		for (DsProject project : List.of(good, broken)) {
			// Deployments run one after the other, and each wait ends once the instance exists and
			// has left RUNNING.
			deploy(open(project));
			Workbench.waitFor(() -> instance(project) != null && instance(project).getStatus() != DeploymentInstance.Status.RUNNING);
		}
	}

	private static DeploymentInstance instance(DsProject project) throws Exception {
		// Takes the first instance listed for the project, or null while none exists.
		return projects.listDeploymentInstancesByProjectId(project.getId()).stream().findFirst().orElse(null);
	}

	@Test
	void deployRecordsTheDeploymentAndSendsItsEventsLive() throws Exception {
		DeploymentInstance instance = instance(good);
		assertEquals(DeploymentInstance.Status.SUCCESS, instance.getStatus());
		// Source and target TransDB ids are compared as a pair.
		assertEquals(List.of(1L, 2L), List.of(instance.getSourceTransDatabaseId(), instance.getTargetTransDatabaseId()));
		// The live end event is waited for rather than asserted at once, since the status can
		// already be final while events are still arriving.
		Workbench.waitFor(() -> LIVE.stream().anyMatch(e -> e.getDeploymentInstanceId().equals(instance.getDeploymentInstanceId())
				&& e.getEventCategory() == EventCategory.END_DEPLOYMENT && !e.isFailed()));
		// Each sheet of the good project must appear as an element name among its events.
		assertTrue(LIVE.stream().filter(e -> e.getDeploymentInstanceId().equals(instance.getDeploymentInstanceId()))
				.map(DeploymentEvent::getElementName).toList().containsAll(List.of("Deploy one", "Deploy two")), LIVE.toString());
		assertEquals(DeploymentInstance.Status.FAILED, instance(broken).getStatus());
	}

	@Test
	void showDeploymentLogOpensTheEventsTab() throws Exception {
		ProjectContentCTL ctl = open(good);
		DeploymentInstance instance = instance(good);
		Workbench.fx(() -> {
			ctl.onDeploymentInstanceSelected(instance);
			return null;
		});
		// The events tab opens asynchronously and must also become the selected tab.
		Workbench.waitFor(() -> events(instance) != null && events(instance).isSelected());
	}

	private static DeploymentEventsTab events(DeploymentInstance instance) {
		// Finds the open events tab whose model id equals the instance id, or null if there is
		// none.
		return tab(DeploymentEventsTab.class, t -> Objects.equals(t.getModelData().getId(), instance.getDeploymentInstanceId()));
	}

	@Test
	void deploymentInstancesAreListedWithTheirStatus() throws Exception {
		List<DeploymentInstance.Status> shown = List.of(DeploymentInstance.Status.SUCCESS, DeploymentInstance.Status.FAILED);
		for (int i = 0; i < shown.size(); i++) {
			// good and broken pair with SUCCESS and FAILED by index.
			DeploymentTreeItem item = treeItem(instance(List.of(good, broken).get(i)));
			assertEquals(shown.get(i), ((DeploymentInstanceEntity) item.getValue()).getDeploymentInstance().getStatus());
			// The parent group of each instance node must be named Today.
			assertEquals("Today", Workbench.fx(() -> item.getParent().getValue().getName()));
		}
		// a new deployment shows below the expanded node without Refresh
		DsProject later = project("Deploy later", sheet("Deploy three"));
		deploy(open(later));
		Workbench.waitFor(() -> instance(later) != null);
		Long id = instance(later).getDeploymentInstanceId();
		// No refresh is called here, so the new node must come from the tree's own update.
		Workbench.waitFor(() -> findInstance(root(), id) != null);
	}

	private static DeploymentInstancesRootItem root() {
		return find(Workbench.bean(EditorCTL.class).getLeftTree().getRoot(), DeploymentInstancesRootItem.class);
	}

	private static DeploymentTreeItem treeItem(DeploymentInstance instance) throws Exception {
		DeploymentInstancesRootItem root = Workbench.fx(DeploymentJobsTest::root);
		Workbench.fx(() -> {
			// Expanding and refreshing the root loads its children, then the search polls until
			// the instance node appears.
			root.setExpanded(true);
			root.refresh();
			return null;
		});
		Callable<DeploymentTreeItem> item = () -> findInstance(root, instance.getDeploymentInstanceId());
		Workbench.waitFor(() -> item.call() != null);
		return Workbench.fx(item);
	}

	private static DeploymentTreeItem findInstance(TreeItem<?> item, Long id) {
		// Depth-first: the item itself matches when it is a DeploymentTreeItem with the wanted id,
		// otherwise its children are searched in order.
		if (item instanceof DeploymentTreeItem found && Objects.equals(((DeploymentInstanceEntity) item.getValue()).getId(), id)) {
			return found;
		}
		return item.getChildren().stream().map(child -> findInstance(child, id)).filter(Objects::nonNull).findFirst().orElse(null);
	}

	@Test
	void readTheLogOfADeployment() throws Exception {
		DeploymentInstance instance = instance(broken);
		DeploymentTreeItem item = treeItem(instance);
		Workbench.fx(() -> {
			item.open();
			return null;
		});
		// Returns the page's visible text, or an empty string while the tab, the WebView or the
		// body is missing, so the waits can poll it.
		Callable<String> text = () -> {
			DeploymentEventsTab tab = events(instance);
			WebView view = tab == null ? null : (WebView) tab.getContent().lookup(".web-view");
			Object body = view == null ? null : view.getEngine().executeScript("document.body ? document.body.innerText : ''");
			return body == null ? "" : body.toString();
		};
		Workbench.waitFor(() -> text.call().contains("Deployment failed"));
		String log = Workbench.fx(text);
		assertTrue(log.contains("Sheet 'Deploy gone' does not exist on TransDB"), log);
		assertTrue(log.contains("ERR_OBJECT_NOT_FOUND"), log);
		// searching the log highlights the text, the message still reads as before
		Workbench.fx(() -> {
			((TextField) events(instance).getContent().lookup(".text-field")).setText("39");
			return null;
		});
		// Typing into the search field reloads the page, so the wait checks both a finished load
		// and the text again.
		Workbench.waitFor(() -> ((WebView) events(instance).getContent().lookup(".web-view")).getEngine().getLoadWorker()
				.getState() == Worker.State.SUCCEEDED && text.call().contains("Deployment failed"));
		String searched = Workbench.fx(text);
		assertTrue(searched.contains("Sheet 'Deploy gone' does not exist on TransDB"), searched);
		// Highlighting must not leave HTML character references in the visible text.
		assertFalse(searched.contains("&#"), searched);
	}
}
