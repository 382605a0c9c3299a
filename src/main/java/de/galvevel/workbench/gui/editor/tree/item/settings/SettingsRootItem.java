package de.galvevel.workbench.gui.editor.tree.item.settings;

import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.FolderEntityFactory;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.domain.DomainTreeItem;
import de.galvevel.workbench.gui.img.Icon;

import java.util.Objects;

import javafx.scene.control.ContextMenu;

/**
 * This is a branch under which all settings are located, it could both be used for domain-spanning settings and settings
 * for a specific domain.
 */
public class SettingsRootItem extends EditorTreeItem {

    /** Hosted settings root: either project connections or the icon library (when hosted on this domain DB). */
    public enum Content {
        /**
         * CONNECTION is also the fallback when null is passed as content.
         */
        CONNECTION,
        ICON_LIBRARY
    }

    /**
     * Not final because clearReferences sets it to null. load guards the icon check against a null
     * connection.
     */
    private TransDbConnection transDbConnection;
    private final Content content;
    private final String domainName;

    /**
     * Creates a new SettingsRootItem
     *
     * @param projectDbConnection database connection to the project that this tree item should display
     * @param parentItem          the tree item that is the parent of this item
     */
    public SettingsRootItem(TransDbConnection projectDbConnection, EditorTreeItem parentItem) {
        // Defaults to connections content with no domain name.
        this(projectDbConnection, parentItem, Content.CONNECTION, null);
    }

    /**
     * @param projectDbConnection database connection
     * @param parentItem          parent tree item
     * @param content             whether this root hosts connections or icon library
     */
    public SettingsRootItem(TransDbConnection projectDbConnection, EditorTreeItem parentItem, Content content) {
        this(projectDbConnection, parentItem, content, null);
    }

    /**
     * @param projectDbConnection database connection
     * @param parentItem          parent tree item
     * @param content             whether this root hosts connections or icon library
     * @param domainName          domain name for tab titles
     */
    public SettingsRootItem(TransDbConnection projectDbConnection, EditorTreeItem parentItem, Content content,
                            String domainName) {
        super(FolderEntityFactory.createSettingsRootEntity(projectDbConnection), Icon.SETTINGS, true, parentItem);
        ((SettingsRootEntity) getValue()).setSettingsRootItem(this);
        this.transDbConnection = projectDbConnection;
        // A null content falls back to CONNECTION, so load never compares against null.
        this.content = content != null ? content : Content.CONNECTION;
        this.domainName = domainName;

        ContextMenu contextMenu = new ContextMenu();
        addCopyPathMenuItem(contextMenu);
        setContextMenu(contextMenu);
    }

    /**
     * Loads the children of this tree item depending on its content and the rights of the current user.
     *
     * @throws Exception problems occurred while loading all necessary data.
     */
    @Override
    public void load() throws Exception {
        // All right and capability checks run here, before switching to the FX thread, so they are
        // not executed on it.
        Authorization auth = BeanProvider.getBean(Authorization.class);

        boolean showIcons = false;
        // Icons appear only when this connection hosts the icon library for its domain and the
        // domain project DB is connected. The null check must come first because isIconLibraryHost
        // dereferences the connection.
        if (content == Content.ICON_LIBRARY && transDbConnection != null && isIconLibraryHost(transDbConnection) &&
                isDomainProjectDbConnected()) {
            showIcons = transDbConnection.supportsService(ServerCommand.LOAD_ICONS)
                    && auth.isAuthorized(transDbConnection, Right.EDITOR_SETTINGS_ICONS_READ);
        }
        // Copied into an effectively final local because showIcons is reassigned and the lambda
        // below cannot capture it.
        boolean showIconsFinal = showIcons;
        // Uses the same global admin gate as EnvironmentsItem.open. The child is added only when
        // it could also be opened.
        boolean canEditEnvironments = auth.isAuthorized(auth.dummyForAdminRights, Right.ADMIN_TRANSFORMATION_DB_UPDATE)
                || auth.isAuthorized(auth.dummyForAdminRights, Right.ADMIN_TRANSFORMATION_DB_CREATE);
        // Connections are never shown under an icon library root, whatever the rights.
        boolean showConnections = content != Content.ICON_LIBRARY &&
                auth.isAuthorized(transDbConnection, Right.EDITOR_SETTINGS_CONNECTIONS_READ);
        Long domainId = resolveDomainId();
        String resolvedDomainName = resolveDomainName();
        // Children are replaced on the FX thread and the caller waits. load therefore returns only
        // after the tree is updated.
        runOnFxThreadAndWait(() -> {
            // Clearing first lets load run repeatedly without duplicating children.
            clearChildren();

            if (content == Content.ICON_LIBRARY) {
                // The environments child needs a domain id. Without one, EnvironmentsItem would
                // never open a tab.
                if (canEditEnvironments && domainId != null) {
                    getChildren().add(new EnvironmentsItem(transDbConnection, domainId, resolvedDomainName, this));
                }
                if (showIconsFinal) {
                    getChildren().add(new IconsItem(transDbConnection, this));
                }
            } else if (showConnections) {
                 getChildren().add(new ConnectionsItem(transDbConnection, this));
            }
        });
    }

    /** @return {@code true} when the domain project DB is connected. */
    private boolean isDomainProjectDbConnected() {
        // Outside a domain item there is no project DB state to check, so it counts as connected.
        if (parentItem instanceof DomainTreeItem domainItem) {
            return domainItem.isProjectDbConnected();
        }
        return true;
    }

    private Long resolveDomainId() {
        // A domain parent takes precedence over the connection's own domain id.
        if (parentItem instanceof DomainTreeItem domainItem) {
            return domainItem.getDomainId();
        }
        return transDbConnection != null ? transDbConnection.getDomainId() : null;
    }

    private String resolveDomainName() {
        if (parentItem instanceof DomainTreeItem domainItem) {
            return domainItem.getDomainName();
        }
        // Returns empty instead of null, matching EnvironmentsItem's handling of a missing name.
        return domainName != null ? domainName : "";
    }

    private static boolean isIconLibraryHost(TransDbConnection connection) {
        Long domainId = connection.getDomainId();
        // A connection without a domain id always counts as the icon library host.
        if (domainId == null) {
            return true;
        }
        TransDbConnection projectDb =
                BeanProvider.getBean(TransDbModel.class).getRootDbConnection(domainId);
        // This connection is the host only if it is the domain's root connection. For example,
        // root id 7 and connection id 7 match. Objects.equals keeps null ids from throwing.
        return projectDb != null && Objects.equals(projectDb.getId(), connection.getId());
    }

    /**
     * Clear references of this item, makes GC easier, this item should then only accessed by its parent
     */
    @Override
    public void clearReferences() {
        super.clearReferences();

        // Released after the base cleanup so that a detached item does not keep the connection
        // reachable.
        transDbConnection = null;
    }

}
