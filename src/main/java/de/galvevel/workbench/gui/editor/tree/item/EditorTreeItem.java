package de.galvevel.workbench.gui.editor.tree.item;

import de.datasqill.entity.DsEntity;
import de.datasqill.entity.DsEntityType;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.item.domain.DomainTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectsRootItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.usage.UsageResultDialog;
import de.galvevel.workbench.gui.util.AsyncLoadService;
import de.galvevel.workbench.log.LogUtilities;

import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

/**
 * Provides base functionality for {@link TreeItem}s used in the workbench tree structure.
 */
public abstract class EditorTreeItem extends TreeItem<TreeElementEntity> {

	/*========================================================================================
	 * Constants and Enums
	 *========================================================================================*/

	/**
	 * Logger for the enclosing class.
	 */
	private static final Logger LOGGER = Logger.getLogger(EditorTreeItem.class.getName());

	/**
	 * Timeout in seconds for eagerly loading operations and for waiting on FX thread actions.
	 */
	public static final int LOAD_TIMEOUT_IN_SEC = 2;

	/*========================================================================================
	 * Instance Variables
	 *========================================================================================*/

	/**
	 * Authorization bean for checking permissions.
	 */
	protected final Authorization authorization = BeanProvider.getBean(Authorization.class);

	/**
	 * Service for asynchronous loading operations, including handling wait cursor visibility.
	 */
	private final AsyncLoadService asyncLoadService = BeanProvider.getBean(AsyncLoadService.class);

	/**
	 * Model for accessing transaction-related database operations.
	 */
	protected final TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);

	/**
	 * Tabs container bean for managing editor tabs.
	 */
	protected final EditorTabs editorTabs = BeanProvider.getBean(EditorTabs.class);

	/**
	 * The {@link TransDbConnection} backing this item, or null if there is none.
	 */
	protected final TransDbConnection transDbConnection;

	/**
	 * The title property for the tree item.
	 */
	private final StringProperty titleProperty = new SimpleStringProperty();

	/**
	 * Indicates if the item has finished loading successfully.
	 */
	private final SimpleBooleanProperty isLoadedProperty;

	/**
	 * The default icon associated with this tree item.
	 */
	private final Icon defaultIcon;

	/**
	 * The default ImageView icon associated with this tree item.
	 */
	private final Node defaultImageIcon;

	/**
	 * The underlying database connection if provided by the entity.
	 */
	private final DbConnection dbConnection;

	/**
	 * The current icon of the tree item.
	 */
	private Icon currentIcon;

	/**
	 * The context menu for this tree item.
	 */
	private ContextMenu contextMenu;

	/**
	 * Indicates whether this tree item is expandable (i.e. has children that can be loaded).
	 */
	private final BooleanProperty expandableProperty;

	/**
	 * Indicates whether the lazy children loading has already been initialised for this item. Kept as a separate flag to
	 * prevent installing duplicate {@code branchExpandedEvent} handlers on repeated calls to {@link #initChildrenLoading()}.
	 */
	private boolean isChildrenLoadingInitialized = false;

	/**
	 * The parent node holding this tree item - could be any tree item type to display the elements within a folder.
	 */
	private TreeItem<TreeElementEntity> treeItem;

	/**
	 * The reference to the parent item. Required for the tree item to access the domain implementation.
	 */
	protected EditorTreeItem parentItem;

	/**
	 * Represents the active loading task for this tree item. Allows reuse of the same {@link CompletableFuture} if
	 * multiple callers request loading while a load is already running.
	 */
	private CompletableFuture<Void> loadingFuture;

	/**
	 * Handles a request for reloading children while another loading process is already running.
	 */
	private volatile boolean reloadAfterCurrentLoad;

	/*========================================================================================
	 * Constructors
	 *========================================================================================*/

	/**
	 * Constructor.
	 *
	 * @param transDbSheetEntity
	 * @param defaultIcon
	 * @param expandable
	 * @param parentItem
	 */
	public EditorTreeItem(final TreeElementEntity transDbSheetEntity, final Icon defaultIcon,
			final boolean expandable, final EditorTreeItem parentItem) {

		this(transDbSheetEntity, IconService.getIconAsImageView(IconSize.PIX16, defaultIcon), defaultIcon,
				expandable, parentItem);
	}

	/**
	 * Constructor for static items with name.
	 *
	 * @param name
	 * @param defaultIcon
	 * @param expandable
	 * @param parentItem
	 */
	public EditorTreeItem(final String name, final Icon defaultIcon, final boolean expandable,
			final EditorTreeItem parentItem) {

		this(new TreeElementEntity(name), IconService.getIconAsImageView(IconSize.PIX16, defaultIcon), defaultIcon,
				expandable, parentItem);
	}

	/**
	 * Constructor.
	 *
	 * @param transDbSheetEntity
	 * @param icon
	 * @param defaultIcon
	 * @param expandable
	 * @param parentItem
	 */
	public EditorTreeItem(final TreeElementEntity transDbSheetEntity, final Node icon, final Icon defaultIcon,
			final boolean expandable, final EditorTreeItem parentItem) {

		this(transDbSheetEntity, icon, defaultIcon, null, expandable, parentItem);
	}

	/**
	 * Constructor.
	 *
	 * @param entity
	 * @param icon
	 * @param defaultIcon
	 * @param decorationIcon small corner decoration icon, e.g. incoming/outgoing connection markers
	 * @param expandable
	 * @param parentItem
	 */
	public EditorTreeItem(final TreeElementEntity entity, final Node icon, final Icon defaultIcon,
			final Icon decorationIcon, final boolean expandable, final EditorTreeItem parentItem) {
		super(entity, icon);

		// If no icon was supplied or a decoration icon is requested, build the graphic from the default icon
		// (with the decoration in the corner, if any).
		Node effectiveIcon = icon;
		// With a decoration icon, the supplied icon node is discarded and the graphic is rebuilt
		// from defaultIcon. If both icon and defaultIcon are null, the item has no graphic.
		if (effectiveIcon == null || decorationIcon != null) {
			effectiveIcon = createGraphic(defaultIcon, decorationIcon);
			super.setGraphic(effectiveIcon);
		}

		setValue(entity);
		// Keep the (possibly decorated) icon so refreshIcon() can restore it.
		this.defaultImageIcon = effectiveIcon;

		this.defaultIcon = defaultIcon;
		this.parentItem = parentItem;
		this.isLoadedProperty = new SimpleBooleanProperty(false);

		this.expandableProperty = new SimpleBooleanProperty(expandable);
		// A change listener does not fire for the initial value, so the constructor calls
		// initChildrenLoading itself further down.
		this.expandableProperty.addListener(getExpandablePropertyListener());

		// For a connection entity, no title or name listener is set here. The title stays null,
		// and so does toString, until setTitle is called.
		if (entity instanceof final TransDbConnection transDb) {

			this.transDbConnection = transDb;
			this.dbConnection = transDb.getDbConnection();

		} else {

			// Get the underlying database connection and the transactional connection (if available).
			if (entity == null) {
				// A null entity fails the instanceof test above and ends up here.
				throw new NullPointerException("Entity must not be null.");
			}
			this.dbConnection = entity.getDbConnection();
			// transDbConnection is non-null only if the entity's connection is itself
			// transactional. Copy/paste menu entries depend on that.
			this.transDbConnection = (this.dbConnection instanceof final TransDbConnection tbd) ? tbd : null;

			// Initial title.
			setTitle(entity, entity.getName());
			// Ensure this item's label reflects name changes (e.g. rename dialogs updating entity name).
			entity.nameProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) ->
				setTitle(entity, newValue));
		}

		if (expandable) {
			initChildrenLoading();
		}
	}

	/**
	 * Updates the title property to include the artifact id for diagnostics when available.
	 *
	 * @param entity entity providing name and id
	 * @param newValue current name value
	 */
	private void setTitle(final TreeElementEntity entity, final String newValue) {
		final String label = (newValue != null) ? newValue : "";
		// The id is appended only when it is positive. For example, name "Orders" with id 42 gives
		// "Orders [42]", and a null name with id 42 gives " [42]". An id of 0, a negative id or a
		// null id gives the name alone.
		if (entity.getId() != null && entity.getId() > 0L) {
			titleProperty.set(label + " [" + entity.getId() + "]");
		} else {
			titleProperty.set(label);
		}
	}

	/**
	 * Builds a graphic node for the given icon, optionally decorated with a small corner marker icon.
	 *
	 * @param icon the primary icon (must not be null)
	 * @param decorationIcon optional small icon rendered on top of the primary icon; may be null
	 *
	 * @return a {@link Node} containing the icon (decorated if {@code decorationIcon} is not null), or null if
	 *         {@code icon} is null
	 */
	protected static Node createGraphic(final Icon icon, final Icon decorationIcon) {

		if (icon == null) {
			return null;
		}

		final ImageView base = new ImageView(createImage(icon, IconSize.PIX16));
		return withCornerDecoration(base, decorationIcon);
	}

	/**
	 * Wraps the given node in a {@link StackPane} with an optional small corner decoration icon rendered on top.
	 *
	 * @param base the base node (no-op if null)
	 * @param decorationIcon optional small icon rendered on top of the base node; may be null
	 *
	 * @return the decorated node, or the base node unchanged if no decoration icon is given; null if {@code base} is null
	 */
	protected static Node withCornerDecoration(final Node base, final Icon decorationIcon) {

		if (base == null) {
			return null;
		}
		if (decorationIcon == null) {
			return base;
		}

		final ImageView decoration = new ImageView(createImage(decorationIcon, IconSize.PIX10));

		final StackPane stack = new StackPane();
		// A fixed 16x16 size matches the 16-pixel base image, so the bottom-right alignment places
		// the decoration on the icon's corner and not the cell's.
		stack.setMaxSize(16, 16);
		stack.setPrefSize(16, 16);
		stack.getChildren().add(base);

		StackPane.setAlignment(decoration, Pos.BOTTOM_RIGHT);
		// Pull the decoration 1px towards the corner.
		StackPane.setMargin(decoration, new Insets(0, -1, -1, 0));
		stack.getChildren().add(decoration);

		return stack;
	}

	private static Image createImage(final Icon icon, final IconSize iconSize) {

		// getResourceAsStream returns null for a missing path. This turns it into an immediate
		// NullPointerException instead of an empty image.
		final InputStream resource = IconService.class.getResourceAsStream(IconService.getPath(iconSize, icon));
		if (resource == null) {
			throw new NullPointerException();
		}

		return new Image(resource);
	}

	/**
	 * Initializes the logic for lazy loading of children for the tree item. Sets up a mechanism that triggers loading
	 * of children only when the tree item is expanded and they have not yet been successfully loaded.
	 *
	 * This method is invoked only when the tree item is flagged as expandable.
	 *
	 * The children loading is initiated by adding a single branchExpandedEvent listener.
	 *
	 * If initChildrenLoading is invoked repeatedly, it ensures that the children loading mechanism is not re-initialized
	 * unnecessarily by tracking its state using the isChildrenLoadingInitialized flag. Instead, it starts loading the
	 * children immediately if initialization has already been performed.
	 *
	 * Based on the current state of the tree item (e.g., whether children have already been loaded or are pending
	 * load), the appropriate actions (e.g., adding a pending item) are executed.
	 */
	private void initChildrenLoading() {

		// The placeholder gives the item a child, so TreeView shows an expand arrow before any
		// real children exist.
		addPendingItem();

		if (!isChildrenLoadingInitialized) {
			// Branch events from descendants bubble up to this item, so only its own expansion
			// counts. If the item has since become non-expandable, the handler stays installed but
			// does nothing.
			addEventHandler(TreeItem.branchExpandedEvent(), treeModificationEvent -> {
				if (treeModificationEvent.getSource().equals(this) && expandableProperty.get()) {
					if (needsLoad()) {
						startLoading();
					}
				}
			});
			isChildrenLoadingInitialized = true;
		} else {
			// When the item becomes expandable a second time, the handler already exists, so
			// children load immediately instead of waiting for an expand.
			startLoading();
		}
	}

	private ChangeListener<Boolean> getExpandablePropertyListener() {

		return (observable, oldValue, newValue) -> {

			if (newValue) {

				// Item flipped to expandable: register the lazy-load handler and refresh the tree view so the
				// expand arrow is shown.
				initChildrenLoading();
				final TreeView<TreeElementEntity> tree = getLeftTreeView();
				if (tree != null) {
					tree.refresh();
				}

			} else {

				// Removing every child, including the placeholder, removes the expand arrow.
				getChildren().clear();
			}
		};
	}

	/*========================================================================================
	 * Event handlers
	 *========================================================================================*/

	/**
	 * Starts the refreshing/loading of the current item and all its background content.
	 */
	public void refresh() {

		// A forced reload, or a queued one if a load is already running. Selection is then posted
		// to the FX thread.
		startLoading(true);
		selectInTree();
	}

	/**
	 * Executes the given action on the JavaFX Application Thread and waits until it has completed. If called <em>from</em>
	 * the FX thread, the action runs synchronously; otherwise it is dispatched via {@link Platform#runLater} and the call
	 * blocks (max. {@value #LOAD_TIMEOUT_IN_SEC} seconds) until the action is done.
	 *
	 * @param action the action to execute on the FX thread
	 */
	protected void runOnFxThreadAndWait(final Runnable action) {

		if (action == null) {
			LOGGER.warning("runOnFxThreadAndWait called with null action for item: "
					+ getValue() + " (" + getClass().getName() + ")");
			return;
		}
		// On the FX thread the action runs inline, because waiting on runLater from that thread
		// could never complete. After a timeout the action may still run later. Its exceptions are
		// logged and not rethrown.
		if (Platform.isFxApplicationThread()) {
			action.run();
		} else {
			final CompletableFuture<Void> future = new CompletableFuture<>();
			Platform.runLater(() -> {
				try {
					action.run();
					future.complete(null);
				} catch (final Throwable t) {
					future.completeExceptionally(t);
				}
			});
			try {
				future.get(LOAD_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
			} catch (final Exception e) {
				LOGGER.log(Level.SEVERE, "runOnFxThreadAndWait failed or timed out for item: "
						+ getValue() + " — FX update may still complete", e);
			}
		}
	}

	/**
	 * Eagerly loads all children of this item, waiting at most {@value #LOAD_TIMEOUT_IN_SEC} seconds for the load to
	 * finish. No-op when children are already loaded or a load is already running.
	 */
	public void eagerlyLoadChildren() {

		try {
			if (!needsLoad()) {
				return;
			}
			// A load that is already running is not waited for; the method returns at once.
			if (loadingFuture != null && !loadingFuture.isDone()) {
				return;
			}
			final CompletableFuture<Void> future = startLoading(false);
			if (future == null) {
				return;
			}
			// A timeout stops only the wait; the background load keeps running.
			future.get(LOAD_TIMEOUT_IN_SEC, TimeUnit.SECONDS);
		} catch (final TimeoutException e) {
			LOGGER.warning("eagerlyLoadChildren timed out for item: "
					+ getValue() + " — background load continues");
		} catch (final Exception e) {
			LOGGER.log(Level.SEVERE, "eagerlyLoadChildren failed for item: " + getValue(), e);
		}
	}

	/*========================================================================================
	 * Getter and Setter
	 *========================================================================================*/

	/**
	 * Starts the asynchronous loading respecting the current child state (skips if already loaded).
	 *
	 * @return future representing the running or already completed load
	 */
	protected CompletableFuture<Void> startLoading() {
		return startLoading(false);
	}

	/**
	 * Starts the asynchronous loading process for the current item.
	 *
	 * @param force forces a reload even if children are already present
	 *
	 * @return future representing the running or already completed load
	 */
	protected synchronized CompletableFuture<Void> startLoading(boolean force) {

		// A running load is shared with every caller instead of starting a second task. A forced
		// request made during that load is remembered and runs once the current load has finished.
		if (loadingFuture != null && !loadingFuture.isDone()) {
			if (force) {
				reloadAfterCurrentLoad = true;
			}
			return loadingFuture;
		}

		// Reuse applies only when the item is loaded and has at least one child besides the
		// placeholder. A load that produced no real children therefore counts as not loaded, and
		// the next expand loads again.
		if (!force && isLoadedProperty.get() && hasRealChildren()) {
			return (loadingFuture != null) ? loadingFuture : CompletableFuture.completedFuture(null);
		}

		// Release the old child items before replacing them.
		clearDirectChildrenReferences();
		// The order matters. Old children release their values while still attached. The
		// placeholder keeps the expand arrow visible during the load. isLoaded stays false until a
		// success is reported.
		clearChildren();
		addPendingItem();
		isLoadedProperty.set(false);

		final LoadingTask loadingTask = new LoadingTask();
		loadingFuture = asyncLoadService.runWithWaitCursor(loadingTask);
		return loadingFuture;
	}

	/**
	 * Clears the references of the currently attached child items before they are replaced by a reload.
	 */
	private void clearDirectChildrenReferences() {
		// Iteration runs over a snapshot, so changes to the live child list during the loop cannot
		// disturb it.
		for (final TreeItem<TreeElementEntity> child : List.copyOf(getChildren())) {
			if (child instanceof EditorTreeItem editorTreeItem) {
				editorTreeItem.clearReferences();
			}
		}
	}

	/**
	 * This shares the monitor with startLoading, so reading and clearing the flag cannot
	 * interleave with a forced request setting it.
	 */
	private synchronized boolean consumePendingReload() {
		if (!reloadAfterCurrentLoad) {
			return false;
		}
		reloadAfterCurrentLoad = false;
		return true;
	}

	/**
	 * Checks if this row has to execute {@link #load()} for a new loading run.
	 *
	 * @return {@code true} if the row is not loaded yet or only contains the pending placeholder
	 */
	private boolean needsLoad() {
		return !isLoadedProperty.get() || !hasRealChildren();
	}

	/**
	 * Checks whether this row already has at least one real child or folder item.
	 *
	 * @return {@code true} if a non-pending child exists
	 */
	private boolean hasRealChildren() {
		for (final TreeItem<TreeElementEntity> child : getChildren()) {
			if (!(child instanceof PendingItem)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hook method for loading the children of the item. Runs within a background loading task.
	 *
	 * @throws Exception if anything goes wrong while loading the details
	 */
	protected void load() throws Exception {
		// Ready for custom user code.
	}

	/**
	 * Adds a pending item to the current tree item to indicate that a background task is processing. The pending item is
	 * used as a placeholder in the UI and is later removed during clearing and loading processes.
	 *
	 * This method is ensures that when the tree item waits for background processing or when the user interacts with it,
	 * there is at least one reference in the children list to prevent operations like expanding from failing due to the
	 * list being empty.
	 *
	 * The pending item is removed during the load and clearChildren process to maintain synchronization between the
	 * actual children and the placeholder.
	 */
	protected void addPendingItem() {
		getChildren().add(new PendingItem(this));
	}

	/**
	 * Clears all children associated with this tree item.
	 */
	protected void clearChildren() {
		getChildren().clear();
	}

	/**
	 * Provides getter for title property of the tree entry.
	 *
	 * @return the title property of the tree entry
	 */
	public StringProperty getTitleProperty() {
		return titleProperty;
	}

	/**
	 * Provides getter for the context menu of a tree item.
	 *
	 * @return the context menu
	 */
	public ContextMenu getContextMenu() {
		return contextMenu;
	}

	/**
	 * Hook method for opening the item, e.g. after getting the item double-clicked.
	 */
	public void open() {
		// Ready for custom user code.
	}

	/**
	 * Provides a consistent type name used in UI messages.
	 *
	 * @return human-readable type name
	 */
	public String getTypeName() {
		// The match is on the simple class name, so a renamed or new subclass shows its raw class
		// name.
		return switch (getClass().getSimpleName()) {
			case "FolderItem" -> "Folder";
			case "SheetItem" -> "Sheet";
			case "ActionItem" -> "Action";
			default -> getClass().getSimpleName();
		};
	}

	/**
	 * Implemented by every item which allows the domain implementation to be loaded to the item. It sets the direct
	 * parent next to the grand-parent for the reference to the domain implementation.
	 *
	 * @param parentItem reference to the parent item
	 */
	public void setParentItem(final EditorTreeItem parentItem) {
		this.parentItem = parentItem;
	}

	/**
	 * Further implemented by every item which allows the domain implementation to be loaded to the item. It gets the
	 * direct parent next to the grand-parent for the reference to the domain implementation.
	 */
	public EditorTreeItem getParentItem() {
		return parentItem;
	}

	/**
	 * Provides the domain instance entity to this tree item or null.
	 *
	 * @return domain instance entity
	 */
	public DomainInstance getDomainInstance() {
		// This walks up the parentItem chain. An item with no parentItem yields null unless a
		// subclass overrides the method.
		return (parentItem != null) ? parentItem.getDomainInstance() : null;
	}

	/**
	 * Provides the parent {@link EditorTreeItem} of this item.
	 *
	 * @return parent tree item
	 */
	public EditorTreeItem getParentEditorItem() {
		// This throws ClassCastException if the parent is a plain TreeItem. It returns null for an
		// unattached item.
		return (EditorTreeItem) getParent();
	}

	/**
	 * Sets the tree item this row value entity represents.
	 *
	 * @param treeItem the tree item to set
	 */
	public void setTreeItem(final TreeItem<TreeElementEntity> treeItem) {
		this.treeItem = treeItem;
	}

	/**
	 * Provides the tree item this row value entity represents.
	 *
	 * @return the tree item
	 */
	public TreeItem<TreeElementEntity> getTreeItem() {
		return treeItem;
	}

	/**
	 * Adds a "Copy Path" item to the provided context menu for domain items and for items whose connection supports
	 * reading ancestors.
	 *
	 * @param contextMenu the context menu to add the item to.
	 */
	protected void addCopyPathMenuItem(final ContextMenu contextMenu) {
		if (this instanceof DomainTreeItem) {
			doAddCopyPathMenuItem(contextMenu);
		}
		// Show only if the connection supports read-ancestors relations
		else if (dbConnection != null) {
			final ConnectionItem connectionItem = (this instanceof final ConnectionItem ci)
					? ci
					: TreeNavigation.findConnectionItem(dbConnection);
			if (connectionItem != null && connectionItem.supportsReadAncestorsCached()) {
				doAddCopyPathMenuItem(contextMenu);
			}
		}
	}

	private void doAddCopyPathMenuItem(final ContextMenu contextMenu) {
		final MenuItem copyPath = new MenuItem("Copy Path", IconService.getIconAsImageView(IconSize.PIX16, Icon.COPY_PATH));
		copyPath.setOnAction(TreeNavigation.copyPathEventHandler(getValue()));

		// A separator is added only when the menu already has entries, so the menu never starts
		// with one.
		if (!contextMenu.getItems().isEmpty()) {
			contextMenu.getItems().add(new SeparatorMenuItem());
		}
		contextMenu.getItems().add(copyPath);
	}

	/**
	 * Adds a usage search menu item to the context menu.
	 *
	 * @param contextMenu context menu
	 * @param dsEntityType type of the entity to search usages for
	 * @param id id of the entity, or null to use the id of the tree item's value
	 */
	protected void addSearchMenuItem(final ContextMenu contextMenu, final DsEntityType dsEntityType, final Long id) {

		final MenuItem usageSearchItem = new MenuItem("Usage Search",
				IconService.getIconAsImageView(IconSize.PIX16, Icon.SEARCH));

		// The usage search action.
		usageSearchItem.setOnAction(event -> {

			// Use the given ID if present.
			Long internalId = id;

			// Get ID
			if (internalId == null) {
				// Without an explicit id, setTreeItem must have been called, since the tree item's
				// value supplies the id. The path below also reads treeItem.
				internalId = getTreeItem().getValue().getId();
			}

			// Artifacts without ID - replace MIN_VALUE with null
			if (Objects.equals(internalId, Long.MIN_VALUE)) {
				// Long.MIN_VALUE marks an artifact without an id, and the search receives null for
				// it.
				internalId = null;
			}

			// Build path
			final String path = TreeNavigation.path(treeItem.getValue());

			// Create object to search for usage.
			final DsEntity searchLocation = new DsEntity(dsEntityType, internalId);

			// Open dialog.
			final UsageResultDialog dialog = UsageResultDialog.getInstance(transDbConnection, getDomainInstance(),
					searchLocation, path);
			dialog.show();
			dialog.toFront();

		});

		final ConnectionItem connectionItem;
		if (this instanceof final ConnectionItem ci) {
			connectionItem = ci;
		} else {
			connectionItem = TreeNavigation.findConnectionItem(dbConnection);
		}

		if (connectionItem != null) {
			// The entry is visible only while the connection item reports loaded. It follows later
			// changes of that state.
			usageSearchItem.visibleProperty()
					.bind(Bindings.isNotNull(new SimpleObjectProperty<>(connectionItem)).and(connectionItem.isLoadedProperty()));
		} else if (!(this instanceof ProjectsRootItem)) {
			usageSearchItem.setVisible(false);
		}

		// Finally add menu items.
		contextMenu.getItems().add(new SeparatorMenuItem());
		contextMenu.getItems().add(usageSearchItem);
	}

	/**
	 * Adds mandatory copy/paste menu item to context menu.
	 *
	 * @param contextMenu context menu
	 * @param read read rights to check (disable the copy function)
	 * @param create create rights to check (disable the paste function)
	 */
	protected void addCopyPasteMenuItems(final ContextMenu contextMenu, final Right read, final Right create) {

		// Copy/paste requires a transactional connection.
		if (transDbConnection != null) {

			final MenuItem copyArtifact = new MenuItem("Copy", IconService.getIconAsImageView(IconSize.PIX16, Icon.COPY));
			final MenuItem pasteHere = new MenuItem("Paste", IconService.getIconAsImageView(IconSize.PIX16, Icon.PASTE));

			copyArtifact.setOnAction(this::onCopy);
			pasteHere.setOnAction(this::onPaste);

			contextMenu.getItems().addAll(new SeparatorMenuItem(), copyArtifact, pasteHere);

			// The read right governs Copy and the create right governs Paste.
			authorization.setDisable(copyArtifact, transDbConnection, read);
			authorization.setDisable(pasteHere, transDbConnection, create);
		}
	}

	/**
	 * Performs all actions required to paste an artifact.
	 *
	 * @param actionEvent event data
	 */
	protected void onPaste(final ActionEvent actionEvent) {
		// Must be implemented by derived class if needed.
	}

	/**
	 * Performs all actions required to copy an artifact.
	 *
	 * @param actionEvent event data
	 */
	protected void onCopy(final ActionEvent actionEvent) {
		// Must be implemented by derived class if needed.
	}

	/**
	 * Hook method for indicating that the loading has been finished.
	 */
	protected void loadingSuccessful() {
		// Ensure UI updates run on FX thread.
		if (Platform.isFxApplicationThread()) {
			// Callers may be on any thread; the state and icon changes always run on the FX
			// thread.
			doLoadingSuccessful();
		} else {
			Platform.runLater(this::doLoadingSuccessful);
		}
	}

	private void doLoadingSuccessful() {
		// isLoaded is set before the hook, so onLoadingSuccessful already sees the item as loaded.
		isLoadedProperty.set(true);
		currentIcon = defaultIcon;
		refreshIcon();
		onLoadingSuccessful();
		// A forced refresh requested during this load runs now. isLoaded is true at this point, so
		// only the force flag makes it reload.
		if (consumePendingReload()) {
			startLoading(true);
		}
	}

	/**
	 * Hook method executed on the FX-Thread after successful loading.
	 */
	protected void onLoadingSuccessful() {
		// Must be implemented by derived class if needed.
	}

	/**
	 * Sets another icon to the tree item.
	 *
	 * @param icon other icon
	 */
	protected void setTreeIcon(final Icon icon) {
		currentIcon = icon;
		refreshIcon();
	}

	/**
	 * Restores the current default icon to the tree item.
	 */
	protected void restoreDefaultTreeIcon() {
		setTreeIcon(defaultIcon);
	}

	/**
	 * Hook method for indicating that the loading has failed or has been cancelled.
	 */
	protected void loadingFailedOrCancelled() {
		// Dropping the future lets the next startLoading begin a fresh task instead of returning
		// the failed one.
		loadingFuture = null;
		isLoadedProperty.set(false);
		// A queued reload takes priority over the failure display, so the item is neither
		// collapsed nor marked as failed.
		if (consumePendingReload()) {
			startLoading(true);
			return;
		}
		Platform.runLater(() -> {
			expandedProperty().set(false);
			currentIcon = Icon.FAILED;
			refreshIcon();
		});
	}

	/**
	 * Updates the tree item icon based on whether the item is marked as failed. If the item has not failed, it applies
	 * the default tree icon or creates a new graphic based on the default icon. In the case of a failure, the icon is
	 * replaced with a failure-specific icon.
	 *
	 * Ensures the tree item is refreshed after updating the icon.
	 *
	 * Actions performed:
	 * 1. Updates the graphic of the tree item by either reusing the default
	 * image icon or creating a new graphic using the default icon. 2. For
	 * failed items, sets the graphic to a failure-specific icon. 3. Refreshes
	 * the tree item through the `refreshItem` method.
	 *
	 * This method is called internally whenever there is a need to update the appearance
	 * of the tree item's icon.
	 */
	private void refreshIcon() {
		// While the item has not failed, the stored default graphic always wins, so setTreeIcon
		// changes the graphic only when no default graphic exists.
		if (currentIcon != Icon.FAILED) {
			// Restore the initial icon when the tree item has not failed.
			super.setGraphic(defaultImageIcon != null ? defaultImageIcon
					: createGraphic(currentIcon, null));
		} else {
			// Show the dedicated failure symbol.
			final Image image = createImage(currentIcon, IconSize.PIX16);
			super.setGraphic(new ImageView(image));
		}
		refreshItem();
	}

	/**
	 * Provides the loading state property indicating whether the associated tree item has been fully loaded.
	 * 
	 * @return This is true if the tree item data has successfully loaded, false otherwise.
	 */
	public SimpleBooleanProperty isLoadedProperty() {
		return isLoadedProperty;
	}

	/**
	 * Resets the loading state of the item and clears the reference to the loading task.
	 *
	 * This allows the item to be reloaded later. If a load is still running, the job is canceled.
	 */
	protected void resetLoadingState() {
		if (loadingFuture != null && !loadingFuture.isDone()) {
			// The queued forced reload is also discarded below, so nothing restarts after the
			// reset.
			loadingFuture.cancel(true);
		}
		loadingFuture = null;
		reloadAfterCurrentLoad = false;
		isLoadedProperty.set(false);
	}

	/**
	 * Sets an effect to the icon of the tree item.
	 *
	 * @param effect any effect
	 */
	public void setEffect(final Effect effect) {
		if (this.getGraphic() != null) {
			this.getGraphic().setEffect(effect);
		}
	}

	/**
	 * Updates the appearance and behavior of the provided tree cell.
	 *
	 * @param treeCell the tree cell to update
	 * @param text the text node to be updated (or null)
	 */
	public void updateTreeCell(final TextFieldTreeCell<TreeElementEntity> treeCell, final Text text) {
		// Cells are reused for different items, so style and hover handler are reset first.
		treeCell.setStyle(null);
		treeCell.setOnMouseEntered(null);
		if (contextMenu != null) {
			treeCell.setContextMenu(contextMenu);
		}
	}

	/**
	 * Selects this item in the domain tree.
	 */
	public void selectInTree() {
		// Deferred to the FX thread, so this can be called from any thread.
		Platform.runLater(() -> {

			// Get the left tree view.
			final TreeView<TreeElementEntity> tree = getLeftTreeView();

			// Select item.
			if (tree != null) {
				tree.getSelectionModel().select(this);
			}
		});
	}

	/**
	 * Returns the root item by traversing up the tree hierarchy.
	 *
	 * @param item the starting tree item from which to navigate to the root.
	 *
	 * @return the root item if found; null if no root exists or the input is null.
	 */
	public static RootItem getRootItem(EditorTreeItem item) {

		while (item != null) {
			if (item instanceof RootItem) {
				return (RootItem) item;
			}

			TreeItem<TreeElementEntity> parent = item.getParent();
			// The TreeView parent is preferred. An item not attached to a tree falls back to its
			// logical parentItem. The loop ends at the first null.
			item = (parent instanceof final EditorTreeItem editorTreeItem) ? editorTreeItem : item.getParentItem();
		}

		// Root was not found.
		return null;
	}

	/*========================================================================================
	 * Helper Methods
	 *========================================================================================*/

	/**
	 * Retrieves the left tree view component.
	 *
	 * @return the left tree view component
	 */
	protected static TreeView<TreeElementEntity> getLeftTreeView() {
		try {
			// Any failure to obtain the tree becomes null. Every caller checks for null before
			// using it.
			return RootItems.getLeftTree();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Refreshes the tree view, updating the displayed structure of the tree.
	 */
	public void refreshItem() {
		final TreeView<TreeElementEntity> tree = getLeftTreeView();
		if (tree != null) {
			tree.refresh();
		}
	}

	/**
	 * Returns a string representation of the tree item's title by extracting the value of the title property.
	 *
	 * @return the string representation, which corresponds to the title property of the tree item
	 */
	@Override
	public String toString() {
		// This returns null while no title has been set.
		return titleProperty.getValue();
	}

	/**
	 * Provides a hook for setting a context menu to the tree item.
	 *
	 * @param contextMenu the context menu to be assigned
	 */
	public void setContextMenu(final ContextMenu contextMenu) {
		this.contextMenu = contextMenu;
	}

	/**
	 * Provides the expandable property of the tree item. This property indicates whether the tree item is expandable
	 * (i.e., it can have children that may be loaded or displayed). The property uses a BooleanProperty to allow for
	 * observers to detect changes made to its value.
	 *
	 * @return the expandable property as a BooleanProperty, representing the expandable state of the tree item.
	 */
	public BooleanProperty expandableProperty() {
		return expandableProperty;
	}

	/**
	 * Allows the current title property related directly to the tree element.
	 *
	 * @param title the title to be set
	 */
	protected void setTitle(final String title) {
		titleProperty.set(title);
	}

	/**
	 * Clears internal references by resetting the value of this tree item.
	 */
	public void clearReferences() {
		setValue(null);
	}

	/*========================================================================================
	 * Class LoadingTask
	 *========================================================================================*/

	/**
	 * Loads the tree item asynchronously.
	 */
	public class LoadingTask extends Task<Void> {

		@Override
		protected Void call() throws Exception {

			// This runs on the background thread of the task, not on the FX thread.
			load();

			return null; // Nothing to provide
		}

		@Override
		protected void succeeded() {
			// JavaFX calls this and the other state callbacks on the FX Application Thread.
			super.succeeded();
			loadingSuccessful();
		}

		@Override
		protected void cancelled() {
			super.cancelled();
			loadingFailedOrCancelled();
		}

		@Override
		protected void failed() {
			super.failed();
			final Throwable exception = getException();
			final TreeElementEntity item = EditorTreeItem.this.getValue();

			// Without an exception object, only the loading state is reset and no dialog is shown.
			if (exception != null) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load tree item",
						(item != null) ? item.toString() : null, exception);
			}
			loadingFailedOrCancelled();
		}
	}
}
