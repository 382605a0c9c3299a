/*
 * Shows one domain as a node in the editor tree and manages its connection life cycle. Loading
 * looks up the domain's root (project) connection, opens it and the DomainInstance, then replaces
 * the children on the FX thread with projects and deployments (when the server supports them and
 * the user has the right), the domain's connection items and a settings item. When the domain has
 * no root connection, or opening it fails with one of two connection error IDs, only the settings
 * item is shown. The failure flag is later read to add a corner mark to the icon. Closing does the
 * reverse: it refuses while anything of the domain is being edited, then releases every
 * connection, the DomainInstance and the subtree, and puts the item back in its unloaded state.
 */
package de.galvevel.workbench.gui.editor.tree.item.domain;

import de.datasqill.entity.domain.Domain;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.datasource.HostMasterDataSource;
import de.galvevel.workbench.datasource.JwtClient;
import de.galvevel.workbench.datasource.MasterDataSource;
import de.galvevel.workbench.datasource.ProjectDataSource;
import de.galvevel.workbench.datasource.RestProjectDataSource;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.ConfigDbConnectionEditState;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.editor.tree.FolderEntityFactory;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.Openable;
import de.galvevel.workbench.gui.editor.tree.item.deployment.DeploymentInstancesRootItem;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectsRootEntity;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectsRootItem;
import de.galvevel.workbench.gui.editor.tree.item.settings.SettingsRootItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.rest.IconLibraryServiceClient;
import de.galvevel.workbench.rest.TreeMetadataServiceClient;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class DomainTreeItem extends EditorTreeItem implements Openable {

	private static final Logger LOGGER = Logger.getLogger(DomainTreeItem.class.getName());

	private final DomainInstance domainInstance;

	private final TransDbModel transDbModel;

	private final EditorTabs editorTabs;

	/**
	 * Set by load and cleared by closeDomain; volatile because load hands its tree changes to the
	 * FX thread via runOnFxThreadAndWait, so these flags may be written and read on different
	 * threads.
	 */
	private volatile boolean projectDbConnected;

	/**
	 * True only after a connection-level failure in load; onLoadingSuccessful reads it to decorate
	 * the icon.
	 */
	private volatile boolean connectFailed;

	public boolean isProjectDbConnected() {
		return projectDbConnected;
	}

	public DomainTreeItem(DomainInstance domainInstance, EditorTreeItem parentItem) {
		// The tree value is built in a static helper because this object does not exist yet during
		// the super call; it is linked back to the item right after.
		super(treeValueFor(domainInstance), graphicForDomain(domainOf(domainInstance)), Icon.DB, true, parentItem);
		this.domainInstance = Objects.requireNonNull(domainInstance, "domainInstance");
		((DomainTreeValue) getValue()).bind(this);
		transDbModel = BeanProvider.getBean(TransDbModel.class);
		editorTabs = BeanProvider.getBean(EditorTabs.class);
		setContextMenu(createContextMenu());
	}

	@Override
	public DomainInstance getDomainInstance() {
		return domainInstance;
	}

	private static DomainTreeValue treeValueFor(DomainInstance domainInstance) {
		return new DomainTreeValue(domainOf(domainInstance));
	}

	private static Domain domainOf(DomainInstance domainInstance) {
		Objects.requireNonNull(domainInstance, "domainInstance");
		return Objects.requireNonNull(domainInstance.getDomain(), "domain");
	}

	private Domain domain() {
		return domainOf(domainInstance);
	}

	/**
	 * Falls back to the default DB icon when the domain has no icon text or the text is not valid
	 * Base64; a decoded image is scaled into a 16x16 box keeping its ratio, so a 32x16 image shows
	 * as 16x8.
	 */
	private static Node graphicForDomain(Domain domain) {
		String icon = domain != null ? domain.getIcon() : null;
		if (icon == null || icon.isBlank()) {
			return IconService.getIconAsImageView(IconSize.PIX16, Icon.DB);
		}
		try {
			byte[] bytes = Base64.getDecoder().decode(icon);
			ImageView view = new ImageView(new Image(new ByteArrayInputStream(bytes)));
			view.setFitWidth(16);
			view.setFitHeight(16);
			view.setPreserveRatio(true);
			view.setSmooth(true);
			return view;
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.WARNING, "Invalid domain icon Base64 for domain "
					+ (domain != null ? domain.getDomainId() : null), e);
			return IconService.getIconAsImageView(IconSize.PIX16, Icon.DB);
		}
	}

	/**
	 * Rebuilds the graphic from the domain each time; a failed connection gets a DELETE corner
	 * mark on top of the normal icon.
	 */
	private Node domainGraphic(boolean failed) {
		Node base = graphicForDomain(domain());
		if (!failed) {
			return base;
		}
		return withCornerDecoration(base, Icon.DELETE);
	}

	private ContextMenu createContextMenu() {
		ContextMenu contextMenu = new ContextMenu();
		MenuItem connectItem = new MenuItem("Connect", IconService.getIconAsImageView(IconSize.PIX16, Icon.NET_CONNECT));
		// Connect shows only while the item is not loaded, and Close and Refresh only while it is
		// loaded, so each state offers only the actions that make sense for it.
		connectItem.visibleProperty().bind(isLoadedProperty().not());
		connectItem.setOnAction(event -> connectDomain());
		contextMenu.getItems().add(connectItem);
		MenuItem closeItem = new MenuItem("Close", IconService.getIconAsImageView(IconSize.PIX16, Icon.NET_DISCONNECT));
		closeItem.visibleProperty().bind(isLoadedProperty());
		closeItem.setOnAction(event -> closeDomain());
		contextMenu.getItems().add(closeItem);
		MenuItem refreshItem = new MenuItem("Refresh", IconService.getIconAsImageView(IconSize.PIX16, Icon.NET_RECONNECT));
		refreshItem.visibleProperty().bind(isLoadedProperty());
		refreshItem.setOnAction(event -> refresh());
		contextMenu.getItems().add(refreshItem);
		DomainTreeActions.addBaManageMenuItems(contextMenu, domain());
		addCopyPathMenuItem(contextMenu);
		return contextMenu;
	}

	private void connectDomain() {
		startLoading(true);
		setExpanded(true);
	}

	/**
	 * Lädt den Baum neu, sofern die Domain bereits geladen war (z. B. nach Environment-Speichern).
	 */
	public void reloadAfterEnvironmentsSave() {
		if (!isLoadedProperty().get()) {
			return;
		}
		startLoading(true);
	}

	public TransDbConnection getProjectDbConnection() {
		return transDbModel.getRootDbConnection(getDomainId());
	}

	/**
	 * Runs the load and then reports success directly, for the case where this item is the tree
	 * root.
	 */
	public void loadAsTreeRoot() throws Exception {
		load();
		loadingSuccessful();
	}

	@Override
	protected void load() throws Exception {
		final String domainName = getDomainName();
		LOGGER.fine("Loading domain " + getDomainId());
		// Both flags are reset first so a reload never keeps the result of an earlier attempt.
		projectDbConnected = false;
		connectFailed = false;
		transDbModel.getTransDbConnections(true);
		TransDbConnection projectDb = getProjectDbConnection();
		// A domain without a root connection is not an error: the DomainInstance is closed and
		// only the settings item is offered.
		if (projectDb == null) {
			LOGGER.info("Domain '" + domainName + "' has no Environment (Project DB) — open Settings only");
			domainInstance.close();
			applyDegradedChildren(null);
			return;
		}
		try {
			projectDb.setDomainInstance(domainInstance);
			transDbModel.ensureProjectDbOpen(projectDb);
		} catch (DatasqillException e) {
			// The connection's link to the DomainInstance is undone, so it never points at a
			// domain that failed to open.
			projectDb.setDomainInstance(null);
			DatasqillErrorID errorId = e.getDatasqillError() != null
					? e.getDatasqillError().getDatasqillErrorID()
					: null;
			// Only these two error IDs lead to the reduced tree plus an error dialog; any other
			// DatasqillException is rethrown to the caller.
			if (errorId == DatasqillErrorID.ERR_HTTP_CONNECTION_FAILED
					|| errorId == DatasqillErrorID.ERR_LOAD_CONNECTIONS_BY_GUI) {
				projectDbConnected = false;
				connectFailed = true;
				domainInstance.close();
				String target = projectDb.getName() + " (" + projectDb.getId() + ")";
				applyDegradedChildren(projectDb);
				// MessageDialog zeigen; keine weitere Exception.
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open domain", target, e);
				return;
			}
			throw e;
		}
		projectDbConnected = true;
		connectFailed = false;
		openDomain(projectDb);
		List<EditorTreeItem> children = new ArrayList<>();
		// Projects and deployments need both the READ_PROJECTS service and the EDITOR_PROJECT_READ
		// right; connection items and the settings item are added either way.
		boolean showProjects = projectDb.supportsService(ServerCommand.READ_PROJECTS)
				&& authorization.isAuthorized(projectDb, Right.EDITOR_PROJECT_READ);
		if (showProjects) {
			authorization.ensureInstanceInJwt(projectDb);
			ProjectsRootEntity projectRootFolderEntity = FolderEntityFactory.createProjectRootFolderEntity(projectDb);
			children.add(new ProjectsRootItem(projectRootFolderEntity, this));
			children.add(new DeploymentInstancesRootItem(projectDb, this));
		}
		children.addAll(loadConnectionItemsForDomain());
		children.add(createBaSettingsItem(projectDb));
		// The children are collected first and swapped in one FX-thread step, so the tree never
		// shows a half-filled list.
		runOnFxThreadAndWait(() -> {
			clearChildren();
			getChildren().addAll(children);
		});
	}

	/**
	 * Creates the REST-backed project and master data sources on the root connection and opens the
	 * DomainInstance with every connection whose domain id matches this domain.
	 */
	private void openDomain(TransDbConnection host) throws DatasqillException {
		TreeMetadataServiceClient treeClient = BeanProvider.getBean(TreeMetadataServiceClient.class);
		IconLibraryServiceClient iconClient = BeanProvider.getBean(IconLibraryServiceClient.class);
		ProjectDataSource projects = new RestProjectDataSource(host);
		MasterDataSource master = new HostMasterDataSource(host, treeClient, iconClient);
		Long domainId = getDomainId();
		List<TransDbConnection> environments = transDbModel.getTransDbConnections().stream()
				.filter(tr -> Objects.equals(tr.getDomainId(), domainId)).toList();
		JwtClient jwtClient = null;
		// A JwtClient is created only when a config catalog exists, the auth server is enabled and
		// the domain has a token URL; in every other case null is passed to open.
		if (ConfigModel.getConfigCatalog() != null && ConfigModel.getInstance().useAuthServer()
				&& domainInstance.getDomain().getTokenUrl() != null) {
			jwtClient = new JwtClient(domainInstance.getDomain().getTokenUrl());
		}
		domainInstance.open(projects, master, jwtClient, environments);
	}

	private void applyDegradedChildren(TransDbConnection projectDb) {
		// Without a failed root connection, the first connection of this domain in the model
		// serves as settings host; if there is none, createBaSettingsItem builds a placeholder.
		TransDbConnection settingsHost = projectDb != null ? projectDb : findAnyTransDbInDomain();
		runOnFxThreadAndWait(() -> {
			clearChildren();
			getChildren().add(createBaSettingsItem(settingsHost));
			setExpanded(true);
		});
	}

	private EditorTreeItem createBaSettingsItem(TransDbConnection host) {
		TransDbConnection settingsHost = host;
		if (settingsHost == null) {
			// Domain ohne Environment: leere Connection mit richtiger domainId.
			settingsHost = new TransDbConnection("", "", "", "");
			settingsHost.setDomainId(getDomainId());
		}
		return new SettingsRootItem(settingsHost, this, SettingsRootItem.Content.ICON_LIBRARY);
	}

	private TransDbConnection findAnyTransDbInDomain() {
		Long domainId = getDomainId();
		return transDbModel.getTransDbConnections().stream()
				.filter(tr -> Objects.equals(tr.getDomainId(), domainId))
				.findFirst()
				.orElse(null);
	}

	public Long getDomainId() {
		return domainInstance.domainId();
	}

	public String getDomainName() {
		Domain domain = domain();
		return domain.getDomainName();
	}

	@Override
	protected void onLoadingSuccessful() {
		// Only the failure case changes the graphic here; the normal icon is put back by
		// restoreDefaultTreeIcon when the domain is closed.
		if (connectFailed) {
			setGraphic(domainGraphic(true));
		}
	}

	public void closeDomain() {
		final Long domainId = getDomainId();
		final String domainName = getDomainName();
		// Closing is refused with a dialog if any connection of the domain, its environment
		// settings or an editor tab of the domain is in edit mode; nothing is released in that
		// case.
		List<TransDbConnection> baConnections = transDbModel.getTransDbConnections().stream()
				.filter(tr -> Objects.equals(tr.getDomainId(), domainId)).toList();
		for (TransDbConnection tdb : baConnections) {
			if (tdb.isTransDBInEditMode()) {
				TreeDialogs.openUnsavedChangesDialog("close domain \"" + domainName + "\"");
				return;
			}
		}
		ConfigDbConnectionEditState configEdit = BeanProvider.getBean(ConfigDbConnectionEditState.class);
		if (configEdit.isEditingEnvironmentsFor(domainId) || editorTabs.hasEditModeTabsForDomain(domainId)) {
			TreeDialogs.openUnsavedChangesDialog("close domain \"" + domainName + "\"");
			return;
		}
		editorTabs.closeTabsOfDomain(domainId);
		List<ConnectionItem> connectionItems = new ArrayList<>();
		collectConnectionItems(getChildren(), connectionItems);
		// Loaded connection items disconnect through their own item; unloaded ones only get their
		// resources released here.
		for (ConnectionItem connectionItem : connectionItems) {
			if (connectionItem.isLoadedProperty().get()) {
				connectionItem.closeConnection(ConnectionItem.Action.DISCONNECT);
			} else {
				closeTransDbResources(connectionItem.getTransDbConnection());
			}
		}
		// Every connection of the domain and then the root connection are released, including ones
		// that have no item in the tree.
		for (TransDbConnection tdb : baConnections) {
			closeTransDbResources(tdb);
		}
		closeTransDbResources(getProjectDbConnection());
		projectDbConnected = false;
		connectFailed = false;
		domainInstance.close();
		clearChildrenRecursive(getChildren());
		addPendingItem();
		// A domain with a parent collapses; a domain that is itself the tree root stays expanded.
		if (getParent() != null) {
			setExpanded(false);
		} else {
			setExpanded(true);
		}
		resetLoadingState();
		restoreDefaultTreeIcon();
		Platform.runLater(System::gc);
	}

	/**
	 * Null-safe; a failure while closing is logged and shown, but the connection is still marked
	 * closed and its service client cleared.
	 */
	private void closeTransDbResources(TransDbConnection tdb) {
		if (tdb == null) {
			return;
		}
		try {
			if (tdb.getConnection() != null && !tdb.getConnection().isClosed()) {
				transDbModel.closeConnection(tdb);
			}
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Close database connection", tdb.getName(), e);
		}
		tdb.setOpen(false);
		tdb.clearServiceClient();
	}

	/**
	 * Depth-first walk that also descends into ConnectionItem children, so nested connection items
	 * are found too.
	 */
	private static void collectConnectionItems(ObservableList<TreeItem<TreeElementEntity>> children,
			List<ConnectionItem> into) {
		for (TreeItem<TreeElementEntity> child : children) {
			if (child instanceof ConnectionItem connectionItem) {
				into.add(connectionItem);
			}
			collectConnectionItems(child.getChildren(), into);
		}
	}

	/**
	 * Clears the deepest levels first and calls clearReferences on each EditorTreeItem before
	 * emptying the list that held it.
	 */
	private void clearChildrenRecursive(ObservableList<TreeItem<TreeElementEntity>> children) {
		for (TreeItem<TreeElementEntity> child : children) {
			clearChildrenRecursive(child.getChildren());
			if (child instanceof EditorTreeItem editorTreeItem) {
				editorTreeItem.clearReferences();
			}
		}
		children.clear();
	}

	private List<ConnectionItem> loadConnectionItemsForDomain() {
		return transDbModel.createConnectionItems(getDomainId(), this, false);
	}

	/**
	 * Tree value for the domain node; visit passes the owning item to the visitor only after bind
	 * has been called and does nothing before that.
	 */
	private static final class DomainTreeValue extends TreeElementEntity {

		private DomainTreeItem domainTreeItem;

		DomainTreeValue(Domain domain) {
			Objects.requireNonNull(domain, "domain");
			this.setName(domain.getDomainName());
			this.setId(domain.getDomainId());
			this.setSorting(domain.getDomainSorting());
		}

		void bind(DomainTreeItem domainTreeItem) {
			this.domainTreeItem = domainTreeItem;
		}

		@Override
		public void visit(Consumer<EditorTreeItem> visitor) {
			if (domainTreeItem != null) {
				visitor.accept(domainTreeItem);
			}
		}
	}
}
