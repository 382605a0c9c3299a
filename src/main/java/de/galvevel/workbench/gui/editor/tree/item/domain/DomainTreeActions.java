/*
 * Builds the left tree's domain context menus and runs the create, edit and delete actions behind
 * them. Menu items are enabled only in Auth Server mode and only with the matching domain or
 * transformation-database admin right. Their handlers route through addDomain, editDomain or
 * deleteDomain. Each of these wraps its dialog and catalog call in withDomainsEditSession, which
 * begins a domains edit session on the config catalog and always calls rollbackDomainsEdit
 * afterwards. After a successful change the left tree is reloaded. Errors carrying a lost-lock id
 * anywhere in their cause chain get an info dialog instead of a severe error report.
 */
package de.galvevel.workbench.gui.editor.tree.item.domain;

import de.datasqill.entity.domain.Domain;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.domain.DomainService;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.editor.tree.EditorTree;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeView;

/**
 * Left-tree domain actions: background context menu, per-domain Edit/Delete menu items, and handlers.
 */
public final class DomainTreeActions {

    private static final Logger LOGGER = Logger.getLogger(DomainTreeActions.class.getName());

    /**
     * Static-only holder; no instances are created.
     */
    private DomainTreeActions() {
    }

    /**
     * Context menu for the background of the left tree.
     *
     * @return configured context menu
     */
    public static ContextMenu createTreeBackgroundMenu() {
        ContextMenu menu = new ContextMenu();
        MenuItem addItem = new MenuItem("Add Domain", IconService.getIconAsImageView(IconSize.PIX16, Icon.ADD));
        addItem.setOnAction(event -> addDomain());
        MenuItem editItem = new MenuItem("Edit Domain", IconService.getIconAsImageView(IconSize.PIX16, Icon.EDIT));
        editItem.setOnAction(event -> editSingleDomain());
        MenuItem deleteItem = new MenuItem("Delete Domain", IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
        deleteItem.setOnAction(event -> deleteSingleDomain());
        menu.getItems().addAll(addItem, editItem, deleteItem);
        // Rights and domain count are re-read on every opening, so later changes to rights or
        // domains show up. Each opening calls loadDomains; if that fails, an error dialog appears
        // and the empty result hides Edit and Delete.
        menu.setOnShowing(event -> {
            Authorization authorization = BeanProvider.getBean(Authorization.class);
            // A right counts as granted when either the domain right or its
            // transformation-database counterpart is held; outside Auth Server mode all three
            // flags are false.
            boolean canCreate = useAuthServer()
                    && isAuthorized(authorization, Right.ADMIN_DOMAIN_CREATE, Right.ADMIN_TRANSFORMATION_DB_CREATE);
            boolean canUpdate = useAuthServer()
                    && isAuthorized(authorization, Right.ADMIN_DOMAIN_UPDATE, Right.ADMIN_TRANSFORMATION_DB_UPDATE);
            boolean canDelete = useAuthServer()
                    && isAuthorized(authorization, Right.ADMIN_DOMAIN_DELETE, Right.ADMIN_TRANSFORMATION_DB_DELETE);
            addItem.setDisable(!canCreate);
            List<Domain> domains = loadDomains();
            // The background menu edits or deletes only when exactly one domain exists; with two
            // domains, for example, singleDomain is false and Edit is hidden and disabled.
            boolean singleDomain = useAuthServer() && domains.size() == 1;
            editItem.setDisable(!canUpdate || !singleDomain);
            editItem.setVisible(singleDomain);
            // get(0) is reached only when singleDomain is true, because the && short-circuits when
            // the size is not 1. A failed TransDB check returns true, which hides Delete.
            boolean deletable = singleDomain && !hasTransDbs(domains.get(0).getDomainId());
            deleteItem.setDisable(!canDelete || !deletable);
            deleteItem.setVisible(deletable);
        });
        return menu;
    }

    /**
     * Appends Edit/Delete Domain items to a TransDB manage menu when a domain is given.
     *
     * @param contextMenu existing context menu
     * @param domain      domain the menu items act on
     */
    public static void addBaManageMenuItems(final ContextMenu contextMenu, final Domain domain) {
        // With a null menu or domain nothing is appended.
        if (contextMenu == null || domain == null) {
            return;
        }
        MenuItem editItem = createEditMenuItem(domain);
        MenuItem deleteItem = createDeleteMenuItem(domain);
        contextMenu.getItems().add(editItem);
        contextMenu.getItems().add(deleteItem);
        // This assignment replaces any onShowing handler already set on the menu. It re-evaluates
        // rights each time the menu opens, overriding the state fixed when createEditMenuItem ran.
        contextMenu.setOnShowing(event -> {
            Authorization authorization = BeanProvider.getBean(Authorization.class);
            boolean canUpdate = useAuthServer()
                    && isAuthorized(authorization, Right.ADMIN_DOMAIN_UPDATE, Right.ADMIN_TRANSFORMATION_DB_UPDATE);
            boolean canDelete = useAuthServer()
                    && isAuthorized(authorization, Right.ADMIN_DOMAIN_DELETE, Right.ADMIN_TRANSFORMATION_DB_DELETE);
            // Delete is shown only while no TransDB connection points at this domain; Edit stays
            // visible and is only enabled or disabled.
            boolean emptyOfTransDbs = !hasTransDbs(domain.getDomainId());
            editItem.setDisable(!canUpdate);
            deleteItem.setDisable(!canDelete || !emptyOfTransDbs);
            deleteItem.setVisible(emptyOfTransDbs);
        });
    }

    /**
     * Edit Domain menu item.
     *
     * @param domain domain to edit
     * @return menu item
     */
    public static MenuItem createEditMenuItem(final Domain domain) {
        MenuItem editItem = new MenuItem("Edit Domain", IconService.getIconAsImageView(IconSize.PIX16, Icon.EDIT));
        editItem.setOnAction(event -> editDomain(domain));
        // Rights are evaluated once, when the item is built; later changes apply only if a caller
        // re-checks them, as addBaManageMenuItems does.
        Authorization authorization = BeanProvider.getBean(Authorization.class);
        boolean canUpdate = useAuthServer()
                && isAuthorized(authorization, Right.ADMIN_DOMAIN_UPDATE, Right.ADMIN_TRANSFORMATION_DB_UPDATE);
        editItem.setDisable(!canUpdate);
        return editItem;
    }

    /**
     * Delete Domain menu item.
     *
     * @param domain domain to delete
     * @return menu item
     */
    public static MenuItem createDeleteMenuItem(final Domain domain) {
        MenuItem deleteItem = new MenuItem("Delete Domain", IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
        // No enablement is set here; deleteDomain itself refuses outside Auth Server mode and
        // while TransDBs exist.
        deleteItem.setOnAction(event -> deleteDomain(domain));
        return deleteItem;
    }

    /**
     * Opens a new-domain dialog.
     */
    public static void addDomain() {
        // Checked before any session is opened, so no lock is requested outside Auth Server mode.
        if (!useAuthServer()) {
            DialogDefault.infoDialog("Domains can only be created in Auth Server mode.");
            return;
        }
        withDomainsEditSession(() -> {
            // A null argument requests a new domain; an empty result saves nothing, and the
            // session is still closed afterwards.
            Optional<Domain> result = DomainDialog.show(null);
            result.ifPresent(domain -> saveAndRefresh(domain, "Create domain"));
        }, "Lock domains");
    }

    /**
     * Opens edit dialog when exactly one domain exists.
     */
    public static void editSingleDomain() {
        List<Domain> domains = loadDomains();
        // A failed load yields an empty list, so the user sees this hint after the load error
        // dialog.
        if (domains.size() != 1) {
            DialogDefault.infoDialog("Edit from the domain node when multiple domains exist.");
            return;
        }
        editDomain(domains.get(0));
    }

    /**
     * Deletes domain when exactly one exists.
     */
    public static void deleteSingleDomain() {
        List<Domain> domains = loadDomains();
        if (domains.size() != 1) {
            DialogDefault.infoDialog("Delete from the domain node when multiple domains exist.");
            return;
        }
        deleteDomain(domains.get(0));
    }

    /**
     * Opens edit dialog for domain.
     *
     * @param existing domain
     */
    public static void editDomain(final Domain existing) {
        // The mode check comes first, so even a null domain produces this hint outside Auth Server
        // mode.
        if (!useAuthServer()) {
            DialogDefault.infoDialog("Domains can only be edited in Auth Server mode.");
            return;
        }
        if (existing == null) {
            return;
        }
        withDomainsEditSession(() -> {
            Optional<Domain> result = DomainDialog.show(existing);
            result.ifPresent(domain -> saveAndRefresh(domain, "Save domain"));
        }, "Lock domains");
    }

    /**
     * Deletes domain after yes/no confirmation.
     *
     * @param existing domain
     */
    public static void deleteDomain(final Domain existing) {
        if (!useAuthServer()) {
            DialogDefault.infoDialog("Domains can only be deleted in Auth Server mode.");
            return;
        }
        // A missing domain or one without an id returns silently, with no dialog.
        if (existing == null || existing.getDomainId() == null) {
            return;
        }
        // Checked before locking; since a failed check counts as "has TransDBs", deletion is
        // refused when the check itself fails.
        if (hasTransDbs(existing.getDomainId())) {
            DialogDefault.infoDialog("Cannot delete domain \"" + existing.getDomainName()
                    + "\" while it still has transformation databases.");
            return;
        }
        // The "?" appears only in the dialog text; the error report below also uses this name.
        String name = existing.getDomainName() == null ? "?" : existing.getDomainName();
        withDomainsEditSession(() -> {
            Optional<ButtonType> confirm = DialogDefault.yesNoDialog(
                    "Delete domain \"" + name + "\"?", "Delete Domain");
            // Closing the dialog without a choice yields an empty Optional, which is handled like
            // No.
            if (confirm.isEmpty() || confirm.get() != ButtonType.YES) {
                return;
            }
            try {
                // The tree is reloaded only after deleteDomain returns; the session rollback in
                // withDomainsEditSession still runs after a successful delete.
                ConfigModel.getConfigCatalog().deleteDomain(existing);
                refreshLeftTree();
            } catch (Exception e) {
                // A lost lock gets an explanatory info dialog and only a warning in the log, not a
                // severe error report.
                if (isDomainsLockLost(e)) {
                    showDomainsLockLostDialog();
                    LOGGER.warning("Domain delete skipped after lock loss: " + DialogDefault.exceptionMessage(e));
                } else {
                    LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete domain", name, e);
                }
            }
        }, "Lock domains");
    }

    /**
     * Whether any TransDB connection references this domain.
     *
     * @param domainId domain id
     * @return true when at least one TransDB exists or the check fails
     */
    public static boolean hasTransDbs(final Long domainId) {
        // A null id counts as unreferenced, so callers treat the domain as having no TransDBs.
        if (domainId == null) {
            return false;
        }
        try {
            TransDbModel transDbModel = BeanProvider.getBean(TransDbModel.class);
            for (TransDbConnection connection : transDbModel.getTransDbConnections(true)) {
                // Objects.equals compares the boxed Long ids by value, so equal ids held in
                // distinct Long objects still match.
                if (Objects.equals(connection.getDomainId(), domainId)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            LOGGER.warning("Could not check TransDBs for domain " + domainId + ": "
                    + DialogDefault.exceptionMessage(e));
            // Failure answers true, so menus hide or disable Delete and deleteDomain refuses to
            // proceed.
            return true;
        }
    }

    /**
     * The tree reloads only after the save succeeds. Reload failures are logged inside
     * refreshLeftTree and are never reported as save errors.
     */
    private static void saveAndRefresh(final Domain domain, final String errorTitle) {
        try {
            ConfigModel.getConfigCatalog().saveDomain(domain);
            refreshLeftTree();
        } catch (Exception e) {
            if (isDomainsLockLost(e)) {
                showDomainsLockLostDialog();
                LOGGER.warning("Domain save skipped after lock loss: " + DialogDefault.exceptionMessage(e));
            } else {
                String target = domain.getDomainName();
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, errorTitle, target, e);
            }
        }
    }

    /**
     * Opens a domains edit session for the callback, then rolls it back.
     */
    private static void withDomainsEditSession(Runnable action, String lockErrorTitle) {
        // If the session cannot be started, the action never runs and no rollback is attempted.
        try {
            ConfigModel.getConfigCatalog().beginDomainsEdit();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, lockErrorTitle, e);
            if (isDomainsLockLost(e)) {
                showDomainsLockLostDialog();
            } else {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, lockErrorTitle, "Auth Server", e);
            }
            return;
        }
        try {
            // The finally block makes rollbackDomainsEdit run whether the action saved, was
            // cancelled or threw; an exception from the action propagates after the rollback.
            action.run();
        } finally {
            try {
                ConfigModel.getConfigCatalog().rollbackDomainsEdit();
            } catch (Exception e) {
                // Rollback failures are only logged, never shown, so they cannot hide the action's
                // own outcome; the two branches differ only in log wording.
                if (isDomainsLockLost(e) || isDomainsSessionGone(e)) {
                    LOGGER.warning("Domains unlock after lock loss: " + DialogDefault.exceptionMessage(e));
                } else {
                    LOGGER.warning("Could not release domains lock: " + DialogDefault.exceptionMessage(e));
                }
            }
        }
    }

    private static void showDomainsLockLostDialog() {
        DialogDefault.infoDialog(
                "The edit lock for domains was lost (for example after an Auth Server restart). "
                        + "Your unsaved changes cannot be saved. Your captured data is lost.",
                "Edit lock lost");
    }

    private static boolean isDomainsLockLost(final Throwable error) {
        // Walks the whole cause chain, so a wrapper such as a RuntimeException whose cause is a
        // DatasqillException with ERR_CTL_DOMAIN_NOT_LOCKED still returns true.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof DatasqillException datasqillException) {
                if (datasqillException.getDatasqillError() != null
                        && datasqillException.getDatasqillError().getDatasqillErrorID()
                        == DatasqillErrorID.ERR_CTL_DOMAIN_NOT_LOCKED) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isDomainsSessionGone(final Throwable error) {
        // Unlike isDomainsLockLost, only the top-level exception is inspected, using a substring
        // match on its message.
        String message = error.getMessage();
        return error instanceof IllegalStateException
                && message != null
                && message.contains("No open domains edit session");
    }

    private static void refreshLeftTree() {
        try {
            // A reload failure is logged as a warning and does not undo the change already made.
            BeanProvider.getBean(EditorTree.class).reloadCatalog();
        } catch (Exception e) {
            LOGGER.warning("Could not refresh left tree after domain change: "
                    + DialogDefault.exceptionMessage(e));
        }
    }

    private static List<Domain> loadDomains() {
        try {
            DomainService service = BeanProvider.getBean(DomainService.class);
            return service.loadDomains();
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load domains", "Auth Server", e);
            // The empty list after the error dialog makes callers see "not exactly one domain".
            return List.of();
        }
    }

    private static boolean useAuthServer() {
        try {
            // Any failure reading the setting counts as not being in Auth Server mode, which
            // disables every domain action.
            return ConfigModel.getInstance().useAuthServer();
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isAuthorized(
            final Authorization authorization,
            final Right primary,
            final Right fallback) {
        // Without an authorization bean or its dummyForAdminRights value, no right is granted.
        if (authorization == null || authorization.dummyForAdminRights == null) {
            return false;
        }
        // The primary right is checked first; the fallback is consulted only when it is missing.
        return authorization.isAuthorized(authorization.dummyForAdminRights, primary)
                || authorization.isAuthorized(authorization.dummyForAdminRights, fallback);
    }

    /**
     * Installs background context menu on the left tree view.
     *
     * @param leftTree left tree view
     */
    public static void installTreeBackgroundMenu(final TreeView<?> leftTree) {
        // A null tree is ignored; otherwise any existing context menu is replaced by a fresh
        // background menu.
        if (leftTree == null) {
            return;
        }
        leftTree.setContextMenu(createTreeBackgroundMenu());
    }
}
