package de.galvevel.workbench.gui.editor.tabs.project;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import de.galvevel.datasqill.repository.dsproject.DsProject;
import de.galvevel.datasqill.repository.dsproject.ProjectElement;
import de.galvevel.workbench.datasource.ProjectDataSource;
import de.galvevel.workbench.gui.editor.EditorCTL;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectsRootItem;
import de.galvevel.workbench.testsupport.Workbench;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;
import javafx.stage.Window;

/** The program's project tree and tabs, reached as a user reaches them, and data made for the project jobs. */
final class ProjectFixtures {

	private ProjectFixtures() {
	}

	/** @return the first tree item of the type below the item (loaded children only) */
	static <T> T find(TreeItem<?> item, Class<T> type) {
		// The item itself is checked before its children. Returns null when nothing matches.
		if (type.isInstance(item)) {
			return type.cast(item);
		}
		for (TreeItem<?> child : item.getChildren()) {
			T found = find(child, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** @return the "Projects" node of the domain, once the program has connected the domain */
	static ProjectsRootItem projectsRoot() throws Exception {
		Workbench.start();
		Callable<ProjectsRootItem> root = () -> find(Workbench.bean(EditorCTL.class).getLeftTree().getRoot(),
				ProjectsRootItem.class);
		// The Projects node exists only after the domain connects, so it is polled.
		Workbench.waitFor(() -> root.call() != null);
		return Workbench.fx(root);
	}

	static ProjectDataSource projects() throws Exception {
		return projectsRoot().getDomainInstance().projects();
	}

	/** @return the id of a new sheet of that name in the root folder */
	static long sheet(String name) throws Exception {
		try (Connection conn = Workbench.repository()) {
			long id;
			// The next id is the highest existing id plus one: 1 on an empty table, 8 after 7.
			try (ResultSet rs = conn.createStatement()
					.executeQuery("SELECT COALESCE(MAX(SQTS_DIAGRAM_GROUP_ID), 0) + 1 FROM VV_SQTS_DIAGRAM_GROUP")) {
				rs.next();
				id = rs.getLong(1);
			}
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO VV_SQTS_DIAGRAM_GROUP (SQTS_DIAGRAM_GROUP_ID,"
					+ " SQTS_DIAGRAM_GROUP_NAME, SQTS_DIAGRAM_GROUP_ORDER, SQTS_DIAGRAM_FOLDER_ID) VALUES (?, ?, ?, 1)")) {
				ps.setLong(1, id);
				ps.setString(2, name);
				// The name also serves as the order value, so sheets sort by name.
				ps.setString(3, name);
				ps.executeUpdate();
			}
			return id;
		}
	}

	/** Saves a new project with the folder and connections options and the sheets, in this order. */
	static DsProject project(String name, long... sheetIds) throws Exception {
		DsProject project = new DsProject();
		project.setProjectName(name);
		// Saved first so the project has the id its elements refer to.
		project = projects().saveProject(project);
		List<ProjectElement> elements = new ArrayList<>();
		// Each element points to the one before it. The folder option (-1) starts the chain at 0,
		// connections (-2) follow it, and sheets follow in the given order; sheets 7 and 8 give
		// F-1<0, C-2<-1, S7<-2, S8<7.
		elements.add(element(project.getId(), "F", -1L, 0L));
		elements.add(element(project.getId(), "C", -2L, -1L));
		long previous = -2L;
		for (long sheetId : sheetIds) {
			elements.add(element(project.getId(), "S", sheetId, previous));
			previous = sheetId;
		}
		projects().saveProjectElements(project.getId(), elements);
		return project;
	}

	private static ProjectElement element(Long projectId, String type, long id, long previousId) {
		ProjectElement element = new ProjectElement();
		element.setProjectId(projectId);
		element.setElementType(type);
		element.setElementId(id);
		element.setPreviousElementId(previousId);
		// Folder and connections options are saved disabled, sheets enabled.
		element.setEnabled(!"F".equals(type) && !"C".equals(type));
		return element;
	}

	/** @return the names of the projects shown below "Projects" after a refresh */
	static List<String> listedProjects() throws Exception {
		ProjectsRootItem root = projectsRoot();
		Workbench.fx(() -> {
			root.refreshProjects();
			return null;
		});
		Callable<List<String>> names = () -> root.getChildren().stream().filter(ProjectTreeItem.class::isInstance)
				.map(item -> ((TreeElementEntity) item.getValue()).getName()).toList();
		Thread.sleep(500);
		Workbench.waitFor(() -> root.isLoadedProperty().get());
		return Workbench.fx(names);
	}

	/** Opens the project as a double-click on its tree node does; @return the controller of its tab */
	static ProjectContentCTL open(DsProject project) throws Exception {
		ProjectsRootItem root = projectsRoot();
		Callable<ProjectTreeItem> item = () -> root.getChildren().stream().filter(ProjectTreeItem.class::isInstance)
				.map(ProjectTreeItem.class::cast)
				.filter(i -> Objects.equals(((TreeElementEntity) i.getValue()).getId(), project.getId()))
				.findFirst().orElse(null);
		// A project created after the last listing is not among the children yet; listing
		// refreshes the root.
		if (Workbench.fx(item) == null) {
			listedProjects();
		}
		Workbench.waitFor(() -> item.call() != null);
		Workbench.fx(() -> {
			item.call().open();
			return null;
		});
		Callable<ProjectTab> tab = () -> tab(ProjectTab.class,
				t -> Objects.equals(t.getModelData().getProjectId(), project.getId()));
		// The controller is set after the tab appears, so the test waits for both.
		Workbench.waitFor(() -> tab.call() != null && tab.call().getProjectContentCTL() != null);
		return Workbench.fx(() -> tab.call().getProjectContentCTL());
	}

	/** @return the first editor tab of the type that matches (call on the FX thread) */
	static <T extends Tab> T tab(Class<T> type, Predicate<T> matches) {
		TabPane tabs = (TabPane) Workbench.primaryStage().getScene().lookup("#rightTabs");
		return tabs.getTabs().stream().filter(type::isInstance).map(type::cast).filter(matches).findFirst().orElse(null);
	}

	/** Presses the toolbar's "Deploy Project" and OK in the "Deployment Configuration" dialog (default target). */
	static void deploy(ProjectContentCTL ctl) throws Exception {
		// Queued rather than run through Workbench.fx, so the test thread does not wait on
		// onDeploy while it shows the dialog.
		Platform.runLater(ctl::onDeploy);
		Callable<Stage> dialog = () -> Window.getWindows().stream().filter(Stage.class::isInstance).map(Stage.class::cast)
				.filter(s -> "Deployment Configuration".equals(s.getTitle()) && s.isShowing()).findFirst().orElse(null);
		Workbench.waitFor(() -> dialog.call() != null);
		Workbench.fx(() -> {
			DialogPane pane = (DialogPane) dialog.call().getScene().getRoot();
			// Only the OK_DONE button is fired, so the configuration keeps its defaults.
			pane.getButtonTypes().stream().filter(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE)
					.forEach(b -> ((Button) pane.lookupButton(b)).fire());
			return null;
		});
		// A closed dialog means the deployment was started, not that it has finished.
		Workbench.waitFor(() -> dialog.call() == null);
	}
}
