/*
 * Navigator tree node for one business area, with a context menu offering Refresh and copy path,
 * and a load() that rebuilds its children. load() fetches the area's root connection once and
 * caches it in a field. If the EDITOR_PROJECT_READ right is granted, it adds a projects root and a
 * deployment instances root built on that connection. Connection items for the area from
 * TransDbModel are added in every case, so a user without the right sees only those. The new
 * children are collected in a list and replace the old ones in a single step at the end.
 */
package de.galvevel.workbench.gui.editor.tree.item.businessarea;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.businessarea.entity.BusinessAreaEntity;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.FolderEntityFactory;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.Openable;
import de.galvevel.workbench.gui.editor.tree.item.deployment.DeploymentInstancesRootItem;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectsRootEntity;
import de.galvevel.workbench.gui.editor.tree.item.project.ProjectsRootItem;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

/**
 * Tree item representing a business area in the database navigator tree.
 * Loads connections for this business area.
 */
public class BusinessAreaTreeItem extends EditorTreeItem implements Openable {

    private static final Logger LOGGER = Logger.getLogger(BusinessAreaTreeItem.class.getName());

    private final BusinessAreaEntity businessAreaEntity;
    private final TransDbModel transDbModel;
    /**
     * Cached root connection of the business area; null until the first load fetches it from
     * TransDbModel.
     */
    private TransDbConnection projectDbConnection;

    /**
     * Constructs a business area tree item.
     *
     * @param businessAreaEntity the business area entity
     * @param parentItem the parent TreeItem
     */
    public BusinessAreaTreeItem(final BusinessAreaEntity businessAreaEntity, final EditorTreeItem parentItem) {
        super(businessAreaEntity, Icon.DB, true, parentItem);
        this.businessAreaEntity = businessAreaEntity;
        this.transDbModel = BeanProvider.getBean(TransDbModel.class);
        setContextMenu(createContextMenu());
    }

    /**
     * Creates the context menu for this business area tree item.
     *
     * @return the context menu
     */
    private ContextMenu createContextMenu() {
        final ContextMenu contextMenu = new ContextMenu();

        final MenuItem refreshItem = new MenuItem("Refresh", IconService.getIconAsImageView(IconSize.PIX16, Icon.NET_RECONNECT));
        refreshItem.setOnAction(e -> refresh());

        MenuItem[] items = {refreshItem};
        contextMenu.getItems().addAll(items);

        // Added after the items array so Copy path sits below Refresh.
        addCopyPathMenuItem(contextMenu);

        return contextMenu;
    }

    @Override
    protected void load() throws Exception {
        LOGGER.fine("Loading connections for business area " + businessAreaEntity.getBusinessAreaId());

        // Get or create the project root database connection (cached)
        final ConnectionItem rootDbConnectionItemForBusinessArea = getRootDbConnectionItemForBusinessArea();

        // Local variable shadows the cached field of the same name.
        final TransDbConnection projectDbConnection = rootDbConnectionItemForBusinessArea.getTransDbConnection();

        // Children are gathered here first so the old ones are cleared only after every new item
        // is built; an exception earlier leaves the existing children in place.
        final List<EditorTreeItem> addLater = new ArrayList<EditorTreeItem>();

        // Checked against the inherited transDbConnection, not the root connection just fetched;
        // without the right, the projects and deployment roots are left out.
        boolean authorized = authorization.isAuthorized(transDbConnection, Right.EDITOR_PROJECT_READ);
        if (authorized) {
            LOGGER.fine("Loading projects and deployment instances for business area " + businessAreaEntity.getBusinessAreaId());

            // Ensure the project instance is in the JWT
            authorization.ensureInstanceInJwt(projectDbConnection);

            // Create projects root item
            final ProjectsRootEntity projectRootFolderEntity = FolderEntityFactory.createProjectRootFolderEntity(projectDbConnection);
            final ProjectsRootItem projectsRootItem = new ProjectsRootItem(projectRootFolderEntity, this);

            // Create deployment instances root item
            final DeploymentInstancesRootItem deploymentInstancesRootItem = new DeploymentInstancesRootItem(projectDbConnection, this);

            // Order in the tree: projects root, deployment instances root, then connection items.
            addLater.add(projectsRootItem);
            addLater.add(deploymentInstancesRootItem);
        }

        // Get or create a ConnectionItem for each of the business areas database connections
        final List<ConnectionItem> list = loadConnectionItemsForBusinessArea();
        addLater.addAll(list);

        clearChildren();
        getChildren().addAll(addLater);
    }

    private List<ConnectionItem> loadConnectionItemsForBusinessArea() {
        return transDbModel.createConnectionItems(businessAreaEntity.getBusinessAreaId(), this, false);
    }

    private ConnectionItem getRootDbConnectionItemForBusinessArea() {
        // Fetched only while the field is null, so a null result is asked for again on the next
        // load.
        if (projectDbConnection == null) {
            projectDbConnection = transDbModel.getRootDbConnection(businessAreaEntity.getBusinessAreaId());
        }

        // A new ConnectionItem is made on every call; only the connection it wraps is cached.
        return new ConnectionItem(projectDbConnection, this);
    }

}
