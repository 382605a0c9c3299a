/*
 * Static helpers for the editor's left-hand JavaFX tree: they locate nodes by entity id, load and
 * expand them on the way, select and scroll to them, build slash or indented text paths, and open
 * the matching editor tab for an entity. Searches force child loading with eagerlyLoadChildren
 * before reading children, and iterate over copies of child lists. Expansion and selection are
 * sent to the FX application thread when called from elsewhere. A ConnectionItem whose connection
 * is closed is never expanded, and several entry points return early for it. The tree root and
 * view come from RootItems, and services come from BeanProvider.
 */
package de.galvevel.workbench.gui.editor.tree.item;

import de.datasqill.entity.DsEntity;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.controls.dialog.NotificationWindow;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchFolder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.DeploymentInstanceEntity;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.editor.tree.item.domain.DomainTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectEntity;
import de.galvevel.workbench.gui.restclient.SheetService;
import de.galvevel.workbench.gui.util.AsyncLoadService;
import de.galvevel.workbench.log.LogUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.springframework.lang.NonNull;

public class TreeNavigation {
	private static final Logger LOGGER = Logger.getLogger(TreeNavigation.class.getName());

	private TreeNavigation() {
	}

	/**
	 * The open-connection check is repeated before scheduling, inside the wait-cursor task and
	 * inside the visit callback, because the connection can close while the work is pending. If it
	 * is closed at any of these points, nothing is selected.
	 */
	public static void goToPath(@NonNull TreeElementEntity treeElementEntity) {
		if (!DbConnection.isOpen(treeElementEntity.getDbConnection())) {
			return;
		}
		AsyncLoadService asyncLoadService = BeanProvider.getBean(AsyncLoadService.class);
		asyncLoadService.runWithWaitCursor(() -> {
			if (!DbConnection.isOpen(treeElementEntity.getDbConnection())) {
				return;
			}
			treeElementEntity.visit(item -> {
				if (!DbConnection.isOpen(treeElementEntity.getDbConnection())) {
					return;
				}
				selectAndScrollToNode(item);
			});
		});
	}

	/**
	 * AtomicReference lets the lambda write the result. If visit reports several items, the last
	 * one's path is returned, and if it reports none, the result is the empty string.
	 */
	public static String path(TreeElementEntity treeElementEntity) {
		AtomicReference<String> path = new AtomicReference<>("");
		treeElementEntity.visit(item -> path.set(showPathToCopy(item)));
		return path.get();
	}

	/**
	 * Searches only direct children, not deeper levels, and returns the first child whose entity
	 * id equals id. It returns null when item is null or no child matches. Children are loaded
	 * first so that lazily filled folders can be searched.
	 */
	public static EditorTreeItem findItemInFolder(long id, EditorTreeItem item) {
		if (item == null) {
			return null;
		}
		item.eagerlyLoadChildren();

		for (TreeItem<TreeElementEntity> childItem : List.copyOf(item.getChildren())) {
			TreeElementEntity mappedEntity = childItem.getValue();
			if (mappedEntity != null && mappedEntity.getId() != null) {
				if (mappedEntity.getId().equals(id)) {
					return (EditorTreeItem) childItem;
				}
			}
		}
		return null;
	}

	/**
	 * Walks folderIdHierarchy from parentItem downward, for example [5, 9] means the child with id
	 * 5, then its child with id 9. Each level is loaded and expanded, and its children get their
	 * parent links set. If an id is not found, parentItem becomes null and every later step
	 * returns null, so the result is null. It also returns null for a closed ConnectionItem.
	 */
	public static EditorTreeItem loadChildren(List<Long> folderIdHierarchy, EditorTreeItem parentItem) {

		if (parentItem instanceof ConnectionItem connectionItem && !connectionItem.getTransDbConnection().isOpen()) {
			return null;
		}

		if (parentItem != null) {
			parentItem.eagerlyLoadChildren();
			setExpanded(parentItem, true);
			for (Long folderId : folderIdHierarchy) {
				parentItem = findItemInFolder(folderId, parentItem);
				if (parentItem != null) {
					parentItem.eagerlyLoadChildren();
					setExpanded(parentItem, true);
					EditorTreeItem finalCurrentItem = parentItem;
					// Rewiring both the entity parent and the parent item keeps getParentItem
					// chains intact, which showPathToCopy relies on.
					for (TreeItem<TreeElementEntity> c : List.copyOf(parentItem.getChildren())) {
						if (c.getValue() != null) {
							c.getValue().setParent(finalCurrentItem.getValue());
						}
						((EditorTreeItem) c).setParentItem(finalCurrentItem);
					}
				}
			}
		}
		return parentItem;
	}

	/**
	 * Return the ConnectionItem node in the left tree that corresponds to the given DbConnection,
	 * loading and expanding the root node first.
	 *
	 * @param dbConnection
	 *            the connection to find the tree node for
	 * @return the ConnectionItem node in the tree, or null if not found
	 */
	@SuppressWarnings("java:S3776")
	public static ConnectionItem getConnectionItem(@NonNull DbConnection dbConnection) {

		TreeItem<TreeElementEntity> root = RootItems.getRootItem();
		if (root == null) {
			return null;
		}

		// EVER load the connection node!
		EditorTreeItem treeItem = (EditorTreeItem) root;
		treeItem.eagerlyLoadChildren();
		setExpanded(treeItem, true);

		return findConnectionItemInTree(root, dbConnection, true);
	}

	/**
	 * Unlike getConnectionItem, this does not force the root's children to load, so it finds only
	 * nodes that are already present. It can still expand the matching domain node.
	 */
	public static ConnectionItem findConnectionItem(@NonNull DbConnection dbConnection) {
		TreeItem<TreeElementEntity> root = RootItems.getRootItem();
		if (root == null) {
			return null;
		}
		return findConnectionItemInTree(root, dbConnection, false);
	}

	@SuppressWarnings("java:S3776")
	private static ConnectionItem findConnectionItemInTree(TreeItem<TreeElementEntity> root,
		DbConnection dbConnection, boolean load) {
		Long id = dbConnection.getId();

		Long domainId = dbConnection.getDomainId();
		EditorTreeItem treeItem = (EditorTreeItem) root;
		if (hasNoDomains(root)) {
			for (TreeItem<TreeElementEntity> child : List.copyOf(treeItem.getChildren())) {
				if (child instanceof ConnectionItem connectionItem) {
					TreeElementEntity mappedEntity = connectionItem.getValue();
					if (Objects.equals(mappedEntity.getId(), id)) {
						return connectionItem;
					}
				}
			}
		} else {
			AtomicReference<ConnectionItem> foundConnectionItem = new AtomicReference<>();
			List.copyOf(treeItem.getChildren()).stream().filter(c -> c.getValue() != null && Objects.equals(c
				.getValue().getId(), domainId)).findFirst().ifPresent(area -> {
				if (load && area instanceof EditorTreeItem areaItem) {
					areaItem.eagerlyLoadChildren();
				}
				setExpanded(area, true);
				for (TreeItem<TreeElementEntity> child1 : List.copyOf(area.getChildren())) {
					if (child1 instanceof ConnectionItem connectionItem1) {
						TreeElementEntity mappedEntity = connectionItem1.getValue();
						if (Objects.equals(mappedEntity.getId(), id)) {
							foundConnectionItem.set(connectionItem1);
						}
					}
				}
			});
			if (foundConnectionItem.get() != null) {
				return foundConnectionItem.get();
			}
		}
		return null;
	}

	/**
	 * An empty root counts as having no domains, so the flat search is used.
	 */
	private static boolean hasNoDomains(TreeItem<TreeElementEntity> root) {
		return root.getChildren().stream().noneMatch(child -> child instanceof DomainTreeItem);
	}

	public static String showPathToCopy(EditorTreeItem item) {
		return showPathToCopy(item, new ArrayList<>(), false);
	}

	/**
	 * Recurses to the top before adding its own name, so the names end up in root-to-leaf order in
	 * the shared path list. An item with a null value stops the climb. For names A then B, the
	 * plain form is "/A/B". The asciiArt form is "\n└─ A\n     └─ B", with five more spaces of
	 * indent per level.
	 */
	public static String showPathToCopy(EditorTreeItem item, List<String> path, boolean asciiArt) {
		if (item != null) {
			TreeElementEntity treeElementEntity = item.getValue();
			if (treeElementEntity != null) {
				showPathToCopy(item.getParentItem(), path, asciiArt);
				path.add(treeElementEntity.getName());
			}
		}
		List<String> result = new ArrayList<>();
		StringBuilder delim = new StringBuilder();
		for (String s : path) {
			if (asciiArt) {
				String str = "\n" + delim + "└─ " + s;
				delim.append("     ");
				result.add(str);
			} else {
				result.add("/" + s);
			}
		}
		return String.join("", result);
	}

	// Recursive search for the item with the same id as editorTreeItem, loading children on the way
	@SuppressWarnings("java:S3776")
	public static EditorTreeItem doFoundItemInTree(EditorTreeItem root, EditorTreeItem editorTreeItem) {

		// Non-expandable nodes are leaves, so descending into them is skipped. This also returns
		// null for a null root.
		if (root != null && root.expandableProperty().get()) {
			root.eagerlyLoadChildren();
		} else {
			return null;
		}
		// loop through children
		for (TreeItem<TreeElementEntity> child : List.copyOf(root.getChildren())) {
			EditorTreeItem childItem = (EditorTreeItem) child;
			// Parent links are set during the descent so that a returned match can be traced
			// upward.
			childItem.setParentItem(root);
			if (child.getValue() != null && editorTreeItem.getValue() != null) {
				if (child.getValue().getId() != null && child.getValue().getId().equals(editorTreeItem.getValue()
					.getId())) {
					return childItem;
				}
			}
			// Depth-first: a child's whole subtree is searched before its next sibling.
			EditorTreeItem foundItemInTree = doFoundItemInTree(childItem, editorTreeItem);
			if (foundItemInTree != null) {
				return foundItemInTree;
			}
		}
		// if not found return null
		return null;
	}

	/**
	 * Climbs until the parent is the top node, so it returns the ancestor just below the root. A
	 * direct child of the root, or the root itself, is returned unchanged. treeItem must not be
	 * null.
	 */
	public static TreeItem<TreeElementEntity> getParentEnvironment(TreeItem<TreeElementEntity> treeItem) {
		while (treeItem.getParent() != null && treeItem.getParent().getParent() != null) {
			treeItem = treeItem.getParent();
		}
		return treeItem;
	}

	public static void selectAndScrollToNode(EditorTreeItem currentItem) {
		if (currentItem == null) {
			return;
		}
		if (Platform.isFxApplicationThread()) {
			doSelectAndScrollToNode(currentItem);
		} else {
			Platform.runLater(() -> doSelectAndScrollToNode(currentItem));
		}
	}

	/**
	 * Parents are expanded first so the target has a visible row. The selection is then deferred
	 * with another runLater so it runs after the expansion has taken effect in the view.
	 */
	private static void doSelectAndScrollToNode(EditorTreeItem currentItem) {
		TreeView<TreeElementEntity> leftTree = RootItems.getLeftTree();
		if (leftTree == null) {
			return;
		}

		expandParents(currentItem);

		Platform.runLater(() -> {
			MultipleSelectionModel<TreeItem<TreeElementEntity>> selectionModel = leftTree.getSelectionModel();
			if (selectionModel == null) {
				return;
			}
			// getRow gives a negative value when the item is not visible, for example under a
			// closed connection that stayed collapsed.
			int row = leftTree.getRow(currentItem);
			if (row < 0) {
				return;
			}
			if (selectionModel.getSelectedIndex() != row) {
				selectionModel.clearAndSelect(row);
			}
			// Scrolls to the row minus 13, clamped at 0. For example, row 40 scrolls to 27 and row
			// 5 scrolls to 0.
			leftTree.scrollTo(Math.max(0, row - 13));
		});
	}

	public static void expandParents(TreeItem<?> item) {
		if (item == null) {
			return;
		}

		if (Platform.isFxApplicationThread()) {
			doExpandParents(item);
		} else {
			Platform.runLater(() -> doExpandParents(item));
		}
	}

	private static void doExpandParents(TreeItem<?> item) {
		TreeItem<?> parent = item.getParent();
		while (parent != null) {
			// A closed connection node stays collapsed, but the ancestors above it are still
			// expanded.
			if (!(parent instanceof ConnectionItem connectionItem) || connectionItem.getTransDbConnection()
				.isOpen()) {
				parent.setExpanded(true);
			}
			parent = parent.getParent();
		}
	}

	public static void setExpanded(TreeItem<?> item, boolean expanded) {
		if (item == null) {
			return;
		}
		// Collapsing is always allowed, but expanding a closed connection is refused. The check is
		// repeated inside runLater because the connection can close before the deferred call runs.
		if (expanded && item instanceof ConnectionItem connectionItem && !connectionItem.getTransDbConnection()
			.isOpen()) {
			return;
		}
		if (Platform.isFxApplicationThread()) {
			item.setExpanded(expanded);
		} else {
			Platform.runLater(() -> {
				if (expanded && item instanceof ConnectionItem connectionItem && !connectionItem
					.getTransDbConnection().isOpen()) {
					return;
				}
				item.setExpanded(expanded);
			});
		}
	}

	public static void navigateToItem(TreeElementEntity entity) {
		navigateToItem(entity, null, null);
	}

	/**
	 * Chooses the action by the entity's runtime type. Types not listed here are ignored, and so
	 * is a null entity. Any exception is logged and shown in a dialog instead of being passed to
	 * the caller.
	 */
	public static void navigateToItem(TreeElementEntity entity, DsEntity searchLocation,
		SearchQuery searchQuery) {
		EditorTabs editorTabs = BeanProvider.getBean(EditorTabs.class);
		try {
			if (entity == null) {
				return;
			}
			if (entity instanceof ArtifactEntity artifactEntity) {
				editorTabs.addArtifactTab(artifactEntity, searchQuery);
			} else if (entity instanceof Sheet sheet) {
				SheetService sheetService = BeanProvider.getBean(SheetService.class);
				// The sheet is loaded again through SheetService by id and connection, and the tab
				// receives that loaded instance.
				Sheet loadedSheet = sheetService.loadSheet(sheet.getId(), sheet.getDbConnection());
				editorTabs.addSheetTab(loadedSheet);
			} else if (entity instanceof DeploymentInstanceEntity deploymentInstanceEntity) {
				editorTabs.addDeploymentInstanceEventsTab(deploymentInstanceEntity,
					(TransDbConnection) deploymentInstanceEntity.getDbConnection(), tab -> {});
			} else if (entity instanceof Folder folder) {
				editorTabs.selectFolder((TransDbConnection) folder.getDbConnection(), folder.getId());
			} else if (entity instanceof ProjectEntity projectEntity) {
				editorTabs.selectProjectElement(projectEntity.getDbConnection(), projectEntity.getProjectId(),
					searchLocation, searchQuery);
			} else if (entity instanceof Action action) {
				editorTabs.selectAction(action.getDbConnection(), action.getId(), searchLocation, searchQuery);
			} else if (entity instanceof Batch batch) {
				// The callback receives the batch tab and selects the element identified by
				// searchLocation's third location key, but only when a search location is given.
				editorTabs.addBatchTab(batch, searchQuery, tab -> {
					if (searchLocation != null) {
						tab.selectBatchElement(searchLocation.getLocationKey3(), searchQuery);
					}
				});
			} else if (entity instanceof BatchFolder batchFolder) {
				// A batch folder has no tab of its own, so it is only revealed in the tree, and
				// only when the local setting for following the navigation path is on.
				if (ConfigModel.getInstance().followNavigationPath()) {
					goToPath(batchFolder);
				}
			} else if (entity instanceof DsObject dsObject) {
				editorTabs.selectDsObject(dsObject.getDbConnection(), dsObject, searchLocation, searchQuery);
			}
		} catch (Exception e) {
			LOGGER.warning("Error navigating to item: " + e.getMessage());
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Navigate to tree item", e);
		}
	}

	public static EventHandler<ActionEvent> copyPathEventHandler(TreeElementEntity treeElementEntity) {
		return event -> {
			try {
				Clipboard clipboard = Clipboard.getSystemClipboard();
				String copyPath = path(treeElementEntity);

				// A blank path leaves the clipboard unchanged and shows no notification. Failures
				// are only logged as warnings.
				if (!copyPath.isBlank()) {
					ClipboardContent content = new ClipboardContent();
					content.putString(copyPath);
					clipboard.setContent(content);

					NotificationWindow notificationWindow = BeanProvider.getBean(NotificationWindow.class);
					notificationWindow.show("Copied path: " + copyPath);
				}
			} catch (Exception ex) {
				LOGGER.warning("Error copying path: " + ex.getMessage());
			}
		};
	}
}
