package de.galvevel.workbench.gui.editor.tree.item;

import de.datasqill.entity.DsEntityType;
import de.datasqill.entity.tree.FolderType;
import de.datasqill.entity.util.Version;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.clipboard.NodeClipboard;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.gui.editor.tree.item.artifact.ArtifactRootItem;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.FolderEntity;
import de.galvevel.workbench.gui.editor.tree.item.batch.BatchesRootItem;
import de.galvevel.workbench.gui.editor.tree.item.run.RunRootItem;
import de.galvevel.workbench.gui.editor.tree.item.settings.SettingsRootItem;
import de.galvevel.workbench.gui.editor.tree.item.transformation.TransformationRootItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.effect.InnerShadow;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

/**
 * The Connection Tree Item
 */
public class ConnectionItem extends EditorTreeItem {

	/**
	 * Tree item for one transformation-database connection. It owns the connect, disconnect and
	 * reconnect menu and rebuilds its children on every load.
	 */
	private static final Logger LOGGER = Logger.getLogger(ConnectionItem.class.getName());
	private final TransDbModel transDbModel;
	private final Authorization auth;
	private final EditorTabs editorTabs;
	private final TransDbConnection transDbConnection;
	private String titleColorInRGB;
	/** Base context-menu items (without REST-dependent "Copy path"). */
	private List<MenuItem> baseMenuItems = List.of();
	/** Cached ReadTreeAncestors support for this connection; null = not yet determined. */
	private Boolean supportsReadAncestors;

	/**
	 * The title shown is the connection name in brackets. The context menu is built here, before
	 * REST availability is known, and rebuilt in loadingSuccessful.
	 */
	public ConnectionItem(final TransDbConnection transDbConnection, final EditorTreeItem parentItem) {
		super(new TreeElementEntity(ConnectionItem.getTitleFromTransDb(transDbConnection), transDbConnection),
				Icon.DB, true, parentItem);
		this.transDbModel = BeanProvider.getBean(TransDbModel.class);
		this.auth = BeanProvider.getBean(Authorization.class);
		this.editorTabs = BeanProvider.getBean(EditorTabs.class);
		this.transDbConnection = transDbConnection;
		this.titleColorInRGB = transDbConnection.getColor();
		this.setValue(transDbConnection);
		// Fires on every change of the loaded state, in both directions, so the icon follows
		// connect and disconnect.
		isLoadedProperty().addListener((ChangeListener<? super Boolean>) (observable, oldValue, newValue) -> {
			this.refreshIcon();
		});
		final ContextMenu contextMenu = this.initContextMenu();
		this.setContextMenu(contextMenu);
	}

	/**
	 * Whether this connection supports the ReadTreeAncestors service. Determined
	 * once and cached until the connection is closed.
	 *
	 * @return true when ReadTreeAncestors is supported
	 */
	public Boolean supportsReadAncestors() {
		// Null means not yet asked. A failed check caches false, so it is not retried until
		// closeConnection resets the field to null.
		if (this.supportsReadAncestors == null) {
			try {
				this.supportsReadAncestors = this.transDbConnection.supportsService(ServerCommand.READ_TREE_ANCESTORS);
			} catch (final DatasqillException e) {
				// Could not determine support => assume no support
				LOGGER.log(Level.WARNING, "Could not determine ReadTreeAncestors support", e);
				this.supportsReadAncestors = false;
			}
		}
		return this.supportsReadAncestors;
	}

	/**
	 * Get the cached ReadTreeAncestors support without triggering a REST call.
	 *
	 * @return true when support was determined and is present
	 */
	public boolean supportsReadAncestorsCached() {
		// Never contacts the server. An unresolved value (null) counts as unsupported.
		return Boolean.TRUE.equals(this.supportsReadAncestors);
	}

	public void setTitleColorInRGB(final String titleColorInRGB) {
		this.titleColorInRGB = titleColorInRGB;
	}

	public void changeColor(final String color) {
		this.setTitleColorInRGB(color);
		// The shadow is only re-applied when one is already shown and the item is loaded.
		// Otherwise the new colour takes effect on the next refreshIcon.
		if (this.getGraphic().getEffect() != null && this.isLoadedProperty().get()) {
			this.addShadowToGraphic();
		}
	}

	public static String getTitleFromTransDb(final TransDbConnection transDbConnection) {
		// For example, a connection named "prod" gives "[prod]".
		return "[" + transDbConnection.getName() + "]";
	}

	private void refreshIcon() {
		// Deferred to the FX thread because the loaded-state listener may fire from a loading
		// thread.
		Platform.runLater(() -> {
			// Decorate only a loaded connection without REST availability.
			final Icon decorationIcon = this.isLoadedProperty().get() && !this.transDbConnection.isRestAvailable()
					? Icon.DELETE : null;
			// setGraphic replaces the graphic, so the shadow has to be added again afterwards.
			this.setGraphic(this.createGraphic(Icon.DB, decorationIcon));
			this.addShadowToGraphic();
			this.refreshItem();
		});
	}

	@Override
	protected void loadingSuccessful() {
		super.loadingSuccessful();
		this.addShadowToGraphic();
		this.refreshIcon();
		// REST availability is known once the connection is loaded, so rebuild the menu items.
		Platform.runLater(() -> this.applyRestDependentMenuItems(this.getContextMenu()));
	}

	public void addShadowToGraphic() {
		Platform.runLater(() -> {
			// A shadow needs a loaded connection, REST availability and a non-empty colour. In
			// every other case the effect is removed. Color.valueOf throws
			// IllegalArgumentException for a colour string it cannot parse.
			if (this.isLoadedProperty().get() && this.transDbConnection.isRestAvailable()
					&& this.titleColorInRGB != null && !this.titleColorInRGB.isEmpty()) {
				final InnerShadow innerShadow = new InnerShadow();
				innerShadow.setRadius(10.0);
				innerShadow.setOffsetX(2.0);
				innerShadow.setOffsetY(2.0);
				innerShadow.setColor(Color.valueOf(this.titleColorInRGB));
				ConnectionItem.this.setEffect(innerShadow);
			} else {
				ConnectionItem.this.setEffect(null);
			}
		});
	}

	@Override
	public void updateTreeCell(final TextFieldTreeCell<TreeElementEntity> treeCell, final Text text) {
		super.updateTreeCell(treeCell, text);

		// Null or empty colour keeps the default text fill. Web notation such as "#ff0000" or
		// "red" is accepted.
		if (this.titleColorInRGB != null && !this.titleColorInRGB.isEmpty()) {
			text.setFill(Color.valueOf(this.titleColorInRGB));
		}
		this.setTooltip(treeCell);
	}

	private void setTooltip(final TextFieldTreeCell<TreeElementEntity> treeCell) {
		if (treeCell.getItem() != null) {
			// Shown when the user lacks the read right. In that case the URL is never looked up.
			String tooltipText = "missing read rights for connection";
			if (this.auth.isAuthorized(this.transDbConnection, Right.EDITOR_TRANSFORMATION_DB_READ)) {
				final String rawUrlString = this.getRawUrlString(this.transDbConnection.getRestBaseUri());
				tooltipText = this.isLoadedProperty().get() ? "connected [" + rawUrlString + "]" : "not connected";
			}
			treeCell.setTooltip(new BeautyToolTip(tooltipText));
		}
	}

	private String getRawUrlString(final String restBase) {
		if (restBase == null) {
			return "URI not known";
		}
		String host = "";
		try {
			final URI restBaseUri = new URI(restBase);
			if (restBaseUri.getHost() != null) {
				host = restBaseUri.getScheme() + "://" + restBaseUri.getHost() + ":" + restBaseUri.getPort();
			}
		} catch (final URISyntaxException e) {
			host = "Invalid URI: " + restBase;
		}
		return host;
	}

	private ContextMenu initContextMenu() {

		final ContextMenu contextMenu = new ContextMenu();

		// Menu item to disconnect
		final MenuItem disconnectItem = new MenuItem("Disconnect",
				IconService.getIconAsImageView(IconSize.PIX16, Icon.NET_DISCONNECT));

		// Menu item to connect
		final MenuItem connectItem = new MenuItem("Connect",
				IconService.getIconAsImageView(IconSize.PIX16, Icon.NET_CONNECT));

		// Menu item to restart the connection
		final MenuItem reConnectItem = new MenuItem("Reconnect",
				IconService.getIconAsImageView(IconSize.PIX16, Icon.NET_RECONNECT));
		// Menu item to show the server versions
		final MenuItem showServerVersionItem = new MenuItem("Show Server Version",
				IconService.getIconAsImageView(IconSize.PIX16, Icon.HELP));

		// Bound to the loaded state, so Connect is shown only while Disconnect, Reconnect and Show
		// Server Version are hidden, and the reverse.
		disconnectItem.visibleProperty().bind(this.isLoadedProperty());
		connectItem.visibleProperty().bind(this.isLoadedProperty().not());
		reConnectItem.visibleProperty().bind(this.isLoadedProperty());
		showServerVersionItem.visibleProperty().bind(this.isLoadedProperty());
		disconnectItem.setOnAction(event -> this.closeConnection(Action.DISCONNECT));
		connectItem.setOnAction(event -> {
			try {
				// The JDBC connection is built first. connect() only sets the item expanded.
				this.transDbModel.buildJDBCConnection(this.transDbConnection);
				this.connect();
			} catch (final Exception ex) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open database connection",
						this.transDbConnection.getName() + " (" + this.transDbConnection.getId() + ")", ex);
			}
		});
		reConnectItem.setOnAction(event -> {
			this.closeConnection(Action.RECONNECT);
			// In edit mode closeConnection only shows the unsaved-changes dialog and closes
			// nothing, so the reconnect stops here.
			if (this.transDbConnection.isTransDBInEditMode()) {
				return;
			}
			try {
				this.transDbModel.buildJDBCConnection(this.transDbConnection);
				this.connect();
			} catch (final Exception ex) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open database connection",
						this.transDbConnection.getName() + " (" + this.transDbConnection.getId() + ")", ex);
			}
		});
		showServerVersionItem.setOnAction(event -> {
			try {
				final String token = this.transDbConnection.getToken();
				final Version version = this.transDbConnection.requireServiceClient().getServerVersion(token);
				if (version != null) {
					// Show the queried server version
					DialogDefault.infoDialog("Server Version: " + version, "Server Information");
				} else {
					DialogDefault.infoDialog("Could not determine server version.", "Server Information");
				}
			} catch (final DatasqillException ex) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Show server version",
						this.transDbConnection.getName(), ex);
			}
		});

		// REST-independent menu items; "Copy path" is added only when REST is available.
		this.baseMenuItems = List.of(disconnectItem, connectItem, reConnectItem, showServerVersionItem);
		// baseMenuItems must be set before this call, because it copies them into the menu with
		// setAll.
		this.applyRestDependentMenuItems(contextMenu);

		// Only the four base items are disabled without the read right. "Copy path" and the search
		// item are not covered.
		this.auth.setDisable(new MenuItem[] { showServerVersionItem, disconnectItem, connectItem, reConnectItem },
				this.transDbConnection, Right.EDITOR_TRANSFORMATION_DB_READ);
		// Without the read right the connection cannot be expanded and so never loads.
		if (!this.auth.isAuthorized(this.transDbConnection, Right.EDITOR_TRANSFORMATION_DB_READ)) {
			this.expandableProperty().set(false);
		}
		return contextMenu;
	}

	/**
	 * Sets the connection context-menu items (base plus optional REST-dependent
	 * "Copy path") and the search item. Call this again when the REST
	 * availability of the connection changes.
	 *
	 * @param contextMenu the connection context menu
	 */
	private void applyRestDependentMenuItems(final ContextMenu contextMenu) {
		// Guards against a menu that was not yet set.
		if (contextMenu == null) {
			return;
		}
		// setAll replaces every item, so repeated calls never duplicate "Copy path" or the search
		// item.
		contextMenu.getItems().setAll(this.baseMenuItems);
		if (this.transDbConnection.isRestAvailable()) {
			// Resolve ReadTreeAncestors support once and cache it.
			this.supportsReadAncestors();
			this.addCopyPathMenuItem(contextMenu);
		}
		this.addSearchMenuItem(contextMenu, DsEntityType.CONNECTION, 1L);
	}

	private void connect() {
		this.expandedProperty().set(true);
	}

	public void closeConnection(final Action action) {
		// In edit mode nothing is closed and no state is changed.
		if (this.transDbConnection.isTransDBInEditMode()) {
			TreeDialogs.openUnsavedChangesDialog("disconnect \"" + this.transDbConnection.getName() + "\"");
		} else {
			this.transDbConnection.setOpen(false);
			// Only DISCONNECT closes the editor tabs of this connection. RECONNECT keeps them
			// open.
			if (action.equals(Action.DISCONNECT)) {
				this.editorTabs.closeTabsOfConnection(this.transDbConnection);
			}
			try {
				// A failure is logged and shown, and the cleanup below still runs.
				this.transDbModel.closeConnection(this.transDbConnection);
			} catch (final Exception e) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Close database connection",
						this.transDbConnection.getName(), e);
			}
			// Clear the references of all descendants and remove them.
			this.clearChildrenRecursive(this.getChildren());

			// The pending marker keeps the item expandable. load() removes it again through
			// clearChildren.
			this.addPendingItem();
			this.setExpanded(false);
			// set item not loaded
			this.resetLoadingState();
			// Set the default icon
			this.restoreDefaultTreeIcon();

			// Reset the server versions determined for this connection
			try {
				// Reset only when a client exists, so a closed connection without a client is left
				// alone.
				if (this.transDbConnection.getServiceClient() != null) {
					this.transDbConnection.requireServiceClient().resetServerVersions();
				}
			} catch (final DatasqillException e) {
				// Log and continue
				LOGGER.log(Level.WARNING, "Could not reset server versions on disconnect", e);
			}
			// Drop the cached service client so the next connect builds a fresh one.
			this.transDbConnection.clearServiceClient();

			// The connection may gain or lose ReadTreeAncestors support on the next
			// connect, so resolve it anew.
			this.supportsReadAncestors = null;

			// Clear the Clipboard when the Connection is closed
			final NodeClipboard nodeClipboard = BeanProvider.getBean(NodeClipboard.class);
			nodeClipboard.clearClipboard();

			this.setEffect(null);

			// Remove the references held by the connection.
			this.transDbConnection.clearReferences();
		}
	}

	/**
	 * Recursively clears the references of all descendants and removes them.
	 *
	 * @param children the children of the item to clear
	 */
	private void clearChildrenRecursive(final ObservableList<TreeItem<TreeElementEntity>> children) {
		// Depth first, so descendants are cleared before their parent. Every child must be an
		// EditorTreeItem, or the cast throws ClassCastException.
		for (final TreeItem<TreeElementEntity> child : children) {
			this.clearChildrenRecursive(child.getChildren());
			((EditorTreeItem) child).clearReferences();
		}
		// Cleared after the loop so the list is not changed while it is being iterated.
		children.clear();
	}

	/**
	 * Loads the children eagerly only when the connection is open.
	 */
	@Override
	public void eagerlyLoadChildren() {
		// A closed connection has only the pending marker, so nothing is loaded eagerly.
		if (!this.transDbConnection.isOpen()) {
			return;
		}
		super.eagerlyLoadChildren();
	}

	@Override
	public void load() throws Exception {
		try {
			// Verify that the REST interface is reachable before the connection is loaded;
			// close the connection when it is not.
			this.transDbModel.ensureRestReachable(this.transDbConnection);
		} catch (final DatasqillException e) {
			try {
				// The JDBC connection is closed when REST cannot be reached. A failure to close is
				// only logged, and the original REST exception is rethrown.
				this.transDbModel.closeConnection(this.transDbConnection);
			} catch (final Exception e1) {
				LOGGER.log(Level.WARNING, e1,
						() -> "Could not close JDBC after failed REST probe for "
								+ this.transDbConnection.getName());
			}
			throw e;
		}
		this.transDbModel.loadConnection(this.transDbConnection);
		// Marked open only after loadConnection succeeded. A failure above leaves it closed.
		this.transDbConnection.setOpen(true);
		// Ensure the instance in the auth token
		this.auth.ensureInstanceInJwt(this.transDbConnection);
		// Artifacts are only queried when the server supports them.
		this.transDbModel.loadConnectionArtifactsIfSupported(this.transDbConnection);

		// The database lookup runs before touching the tree.
		FolderEntity artifactsFolder = null;
		// The artifacts root needs both the folder-read right and a loaded folder entity.
		if (this.auth.isAuthorized(this.transDbConnection, Right.EDITOR_ARTIFACTS_FOLDER_READ)) {
			final FolderEntity folderEntity = this.getTransDbConnection().getFolderEntity();
			if (folderEntity != null) {
				folderEntity.setDbConnection(this.transDbConnection);
				artifactsFolder = folderEntity;
			}
		}
		// All rights and data are gathered before the FX block, so that block only changes the
		// tree.
		final boolean showSettings = this.auth.isAuthorized(this.transDbConnection, Right.EDITOR_SETTINGS_CONNECTIONS_READ);

		// Add the connection children in a stable order. The tree is only touched on
		// the FX application thread.
		final FolderEntity finalArtifactsFolder = artifactsFolder;
		// The order of the root items is fixed: transformations, artifacts, batches, runs,
		// settings. Optional items are skipped without shifting the others.
		this.runOnFxThreadAndWait(() -> {
			// Remove the "pending" marker, otherwise it ends up among the connection children.
			this.clearChildren();
			// 1. Transformation root item.
			this.getChildren().add(new TransformationRootItem(this.transDbConnection, this));
			// 2. Artifacts root item, only when an artifacts folder is available.
			if (finalArtifactsFolder != null) {
				// Returns null when the folder has no artifacts-type child, and then the artifacts
				// root is omitted.
				final ArtifactRootItem artifactRootItem = this.createArtifactsRootItem(finalArtifactsFolder, this);
				if (artifactRootItem != null) {
					this.getChildren().add(artifactRootItem);
				}
			}
			// 3. Batch root item.
			this.getChildren().add(new BatchesRootItem(this.transDbConnection, this));
			// 4. Run root item.
			this.getChildren().add(new RunRootItem(this.transDbConnection, this));
			// 5. Settings root item, only when the user may read the settings.
			if (showSettings) {
				this.getChildren().add(new SettingsRootItem(this.transDbConnection, this));
			}
		});
	}

	/**
	 * Creates the artifacts root item from the loaded connection folder.
	 *
	 * @param folderEntity the loaded connection folder
	 * @param parentItem the connection tree item
	 * @return the artifacts root item or <code>null</code> when no artifacts folder is present
	 */
	private ArtifactRootItem createArtifactsRootItem(final FolderEntity folderEntity, final EditorTreeItem parentItem) {
		FolderEntity artifactRootItem = null;
		// Only direct children are searched, and the first artifacts-type folder wins.
		for (final TreeElementEntity treeElementEntityChild : folderEntity.getChildren()) {
			if (treeElementEntityChild instanceof FolderEntity folderEntityChild
					&& FolderType.ARTIFACTS_FOLDER_TYPE.equals(folderEntityChild.getFolderType())) {
				artifactRootItem = folderEntityChild;
				break;
			}
		}
		if (artifactRootItem == null) {
			return null;
		}
		return new ArtifactRootItem(artifactRootItem, parentItem);
	}

	public TransDbConnection getTransDbConnection() {
		return this.transDbConnection;
	}

	@Override
	public void clearReferences() {
		super.clearReferences();
	}

	public enum Action {
		DISCONNECT, RECONNECT
	}
}
