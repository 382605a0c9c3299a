/*
 * Controls the authorization settings tab, where users, roles and rights are edited and assigned
 * per transformation database connection. Selecting in three list views (users, connections,
 * roles) rebuilds ListSelectionView controls. The target lists these controls edit are cached per
 * user/connection pair or per role, and listeners on those lists record which entries changed.
 * Added and removed users and roles live only in the GUI lists and queues until onSaveAction
 * writes everything through the AuthorizationModel and commits. Cancel, lock loss and save each
 * end in resetCache plus a reload that restores the previous selections.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization;

import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.datastruct.EqualsMap;
import de.galvevel.workbench.datastruct.PairKeyEqualsMap;
import de.galvevel.workbench.db.orm.MappedEntityUtil;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.SaveDiscardCancelButtonType;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.controls.listview.SimpleListViewText;
import de.galvevel.workbench.gui.controls.listview.SimpleTextCellFactory;
import de.galvevel.workbench.gui.editor.model.entity.ConfigDbConnectionEditState;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.AuthorizationModel;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.RightDb;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Role;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.UserLogin;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.roledialog.RoleCTL;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.roledialog.RoleView;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.userdialog.EditUserCTL;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.userdialog.EditUserView;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.controlsfx.control.ListSelectionView;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Spring prototype scope makes each lookup from the context yield a new instance, so the caches,
 * queues and selections below are never shared between instances.
 */
@Component
@Scope("prototype")
public class AuthTabCTL extends BaseCTL {
    private static final Logger LOGGER = Logger.getLogger(AuthTabCTL.class.getName());

    // SCREEN =====================================================================================================
    // Specifies the root of the authorization tab
    @FXML
    public VBox box;

    // MODEL =====================================================================================================
    @Inject
    AuthorizationModel authModel;

    /**
     * auth answers the right checks, while the separately injected field authorization supplies
     * dummyForAdminRights.
     */
    @Inject
    Authorization auth;

    // HOTKEYS =====================================================================================================
    @Inject
    HotKeyManager hotKeyMngr;

    // SCREEN ELEMENTS =====================================================================================================
    // User ====================
    @Inject
    ConfigDbConnectionEditState configDbConnectionEditState;

    /**
     * The selected user together with the selected connection picks the pair whose roles and
     * single rights are shown in the two user selectors.
     */
    @FXML
    ListView<User> userListView;
    /**
     * Filled with dummyForAdminRights first, followed by the connections loaded from the model.
     */
    @FXML
    ListView<TransDbConnection> transDBListView;

    @FXML
    Hyperlink addUserLink;

    @FXML
    Pane rolePane;
    /**
     * Replaced by a new control on every user or connection selection and on every reload, so it
     * always refers to what rolePane currently shows.
     */
    private ListSelectionView<Role> role4UserSelector;

    @FXML
    Pane singleRightsPane;
    private ListSelectionView<RightDb> singleRight4UserSelector;

    /**
     * Target lists of the role and single-right selectors keyed by user and connection, so
     * switching back to a pair shows its unsaved edits instead of reloading them; resetCache
     * replaces these maps, which is why they are not final.
     */
    private PairKeyEqualsMap<User, TransDbConnection, ObservableList<Role>> editedRoles4User = new PairKeyEqualsMap<>();
    private PairKeyEqualsMap<User, TransDbConnection, ObservableList<RightDb>> editedSingleRights4User = new PairKeyEqualsMap<>();

    /**
     * Pairs whose target lists changed since the last reset; IdentityHashMap makes membership
     * depend on the very Pair object captured by the selector listener, not on equals.
     * onSaveAction writes only pairs found here.
     */
    private final Set<Pair<User, TransDbConnection>> dirtyUserRoleAssignments = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Pair<User, TransDbConnection>> dirtyUserSingleRights = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Users removed in the GUI, deleted with cascade at save; created by resetCache, so it exists
     * only after init has run.
     */
    private ObservableList<User> userToDelete;

    // Role ====================
    @FXML
    ListView<Role> roleListView;
    @FXML
    Hyperlink addRoleLink;

    @FXML
    Pane rightPane;
    private ListSelectionView<RightDb> right4RoleSelector;
    /**
     * Target lists of the role right selector per role, so edits survive switching between roles
     * until the next reset.
     */
    private EqualsMap<Role, ObservableList<RightDb>> editedRights4Role = new EqualsMap<>();

    /**
     * Roles whose right lists changed, matched by identity; only these are written by
     * saveRightsForRole.
     */
    private final Set<Role> dirtyRoleRights = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * New roles from saveRole and roles confirmed in editRole, each saved by saveRole at save
     * time.
     */
    private ObservableList<Role> editedRolesToSave;

    /**
     * Roles removed in the GUI, deleted cascading at save after all other role writes.
     */
    private ObservableList<Role> rolesToDelete;

    // BINDINGS =====================================================================================================
    BooleanProperty inEditMode;

    /**
     * Right checks against dummyForAdminRights, set by calculateRights; edit controls bind to
     * inEditMode.and(one of these).not(), so each is enabled only in edit mode with the matching
     * right.
     */
    BooleanProperty isCreateAuthorized;
    BooleanProperty isUpdateAuthorized;
    BooleanProperty isDeleteAuthorized;

    // UTILITY =====================================================================================================
    private User selectedUser;
    /**
     * Last selections, kept across reloads so reloadDataAndPreserveSelection can select them
     * again.
     */
    private TransDbConnection selectedTdb;
    private Role selectedRole;

    /**
     * Source of dummyForAdminRights, the entry used both for the admin right checks and as the
     * first item of the connection list.
     */
    @Inject
    private Authorization authorization;

    // dialogs with tab scope belong to this tab
    private EditorTab<?> ownerTab;

    /**
     * When left null, showTabScoped shows dialogs without tab-scoped modality or tracking.
     */
    public void setOwnerTab(EditorTab<?> ownerTab) {
        this.ownerTab = ownerTab;
    }

    public EditorTab<?> getOwnerTab() {
        return ownerTab;
    }


    // CONSTRUCTOR, INIT =====================================================================================================
    public AuthTabCTL() {
        LOGGER.config("Constructor called");
    }

    /**
     * inEditMode must be taken from the edit state before anything else, and calculateRights must
     * run before the list setup, because the bindings made there use both. The save and cancel
     * callbacks go to the base controller, and the edit caches and queues are created last.
     */
    void init() {
        LOGGER.config("init called");
        // bind edit mode
        inEditMode = configDbConnectionEditState.editAuthorizationProperty();
        // The base controller's editable state follows the shared edit-authorization flag.
        editableProperty().bind(inEditMode);

        calculateRights();
        initUserList();
        initTransDB();

        initRoleList();

        // Both add links stay disabled unless the tab is in edit mode and the create right is
        // held.
        addRoleLink.disableProperty().bind(inEditMode.and(isCreateAuthorized).not());
        addUserLink.disableProperty().bind(inEditMode.and(isCreateAuthorized).not());

        loadDataForListViews();
        setOnSaveOrOK(this::onSaveAction);
        setOnCancelOrClose(this::onCancelReload);
        resetCache();
    }

    // ACTIONS =====================================================================================================

    private void calculateRights() {
        // All three admin rights are checked against the dummyForAdminRights connection, not
        // against a selected one.
        var adminRights = authorization.dummyForAdminRights;
        var create = Right.ADMIN_AUTHORIZATION_CREATE;
        var update = Right.ADMIN_AUTHORIZATION_UPDATE;
        var delete = Right.ADMIN_AUTHORIZATION_DELETE;

        isCreateAuthorized = auth.isAuthorizedProperty(adminRights, create);
        isUpdateAuthorized = auth.isAuthorizedProperty(adminRights, update);
        isDeleteAuthorized = auth.isAuthorizedProperty(adminRights, delete);
    }

    // Roles ====================

    private void initRoleList() {
        // Context menu items follow the same rule as the links: edit needs the update right,
        // remove needs the delete right.
        MenuItem editRoleItem = new MenuItem("Edit Role", IconService.getIconAsImageView(IconSize.PIX16, Icon.EDIT));
        MenuItem removeRoleItem = new MenuItem("Remove Role", IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
        SimpleTextCellFactory<Role> roleCellFactory = new SimpleTextCellFactory<>();
        editRoleItem.disableProperty().bind(inEditMode.and(isUpdateAuthorized).not());
        removeRoleItem.disableProperty().bind(inEditMode.and(isDeleteAuthorized).not());
        roleCellFactory.setContextMenu(new ContextMenu(editRoleItem, removeRoleItem));
        roleListView.setCellFactory(roleCellFactory);

        // A primary double click opens the edit dialog for the selected role.
        roleListView.setOnMouseClicked(event -> {
            if (UserInputUtil.isPrimaryDoubleClick(event)) {
                editRole();
            }
        });
        editRoleItem.setOnAction(event -> editRole());
        removeRoleItem.setOnAction(event -> removeRole());

        // On each non-null role selection the right selector is rebuilt. The source side shows
        // every right not yet assigned whose type equals the role's type; the target side shows
        // the role's rights. The first visit loads them from the model and caches the target list;
        // later visits reuse the cached list, so unsaved moves survive switching roles.
        roleListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newRoleValue) -> {
            Role newRole = newRoleValue;
            if (newRole != null) {
                selectedRole = newRole;
                try {
                    List<RightDb> allRights = authModel.loadAllRights();
                    if (!editedRights4Role.containsKey(selectedRole)) {
                        List<RightDb> rightsByRole = authModel.loadRightsByRole(selectedRole);
                        // Example: all rights {A, B, C}, role holds {B}: the source becomes {A, C}
                        // before the type filter removes rights of another type.
                        allRights.removeAll(rightsByRole);
                        //noinspection FunctionalExpressionCanBeFolded
                        allRights.removeIf((r) -> !r.getType().equals(selectedRole.getType()));
                        right4RoleSelector = initSelector(rightPane, FXCollections.observableList(allRights), FXCollections.observableList(rightsByRole));
                        ObservableList<RightDb> targetItems = right4RoleSelector.getTargetItems();
                        editedRights4Role.put(selectedRole, targetItems);
                        // The role is captured in a local so the listener marks the role it was
                        // created for, even after selectedRole changes.
                        var roleKey = selectedRole;
                        targetItems.addListener((ListChangeListener<? super RightDb>) c -> dirtyRoleRights.add(roleKey));
                    } else {
                        // Cached and possibly edited list; it is passed to the new selector as is,
                        // so further moves keep changing this same cached list.
                        ObservableList<RightDb> rightsByRole = editedRights4Role.get(selectedRole);
                        allRights.removeAll(rightsByRole);
                        //noinspection FunctionalExpressionCanBeFolded
                        allRights.removeIf((r) -> !r.getType().equals(selectedRole.getType()));
                        right4RoleSelector = initSelector(rightPane, FXCollections.observableList(allRights), rightsByRole);
                    }
                } catch (Exception e) {
                    LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load rights for role on TransDB", e);
                }
            }
        });
    }

    // User + TDB ====================
    private void initTransDB() {
        transDBListView.setCellFactory(new SimpleTextCellFactory<>());
        // Selecting a connection shows the selected user's roles and single rights for it.
        // selectedTdb is stored before the user check, so it is remembered even when no user is
        // selected and only the info dialog appears.
        transDBListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newTdbValue) -> {
            TransDbConnection newTdb = newTdbValue;
            if (newTdb != null) {
                this.selectedTdb = newTdb;
                var selectedUser = userListView.getSelectionModel().getSelectedItem();
                if (selectedUser == null) {
                    DialogDefault.infoDialog("Please select an User.");
                    return;
                }
                var selectedTdb = newTdb;
                // This pair is the cache key for the user and connection; the same instance is
                // captured by the listeners that mark it dirty.
                Pair<User, TransDbConnection> pairKey = new Pair<>(selectedUser, selectedTdb);
                try {
                    List<Role> allRoles = authModel.loadAllRoles();
                    List<RightDb> allRights = authModel.loadAllRights();
                    // A connection whose mapped id is 0 counts as isConfigDb, which decides which
                    // role and right types are filtered out.
                    boolean isConfigDb = selectedTdb.getMappedPK().getId() == 0L;

                    // FXCollections.observableList is backed by the given list, so the later
                    // filterAllRights call on allRights still shapes what this source list shows.
                    var sourceList = FXCollections.observableList(allRights);

                    // First visit of this pair: load assigned roles and single rights from the
                    // model, cache the selector target lists and attach listeners that mark the
                    // pair dirty on any change.
                    if (!editedRoles4User.containsKey(pairKey)) {
                        // Roles ===========================================================================================
                        List<Role> rolesByUserAndTransDb = authModel.loadRolesByUserAndTransDb(selectedUser, selectedTdb);
                        filterAllRoles(allRoles, isConfigDb, rolesByUserAndTransDb);
                        var targetList = FXCollections.observableList(rolesByUserAndTransDb);
                        role4UserSelector = initSelector(rolePane, FXCollections.observableList(allRoles), targetList);
                        editedRoles4User.put(pairKey, role4UserSelector.getTargetItems());

                        role4UserSelector.getTargetItems().addListener((ListChangeListener<? super Role>) c -> {
                            dirtyUserRoleAssignments.add(pairKey);
                        });

                        // Single rights ===================================================================================
                        List<RightDb> singleRightsByUserAndTransDb = authModel.loadSingleRightsByUserAndTransDb(selectedUser, selectedTdb);
                        filterAllRights(allRights, isConfigDb, singleRightsByUserAndTransDb);
                        var targetList1 = FXCollections.observableList(singleRightsByUserAndTransDb);
                        singleRight4UserSelector = initSelector(singleRightsPane, sourceList, targetList1);
                        editedSingleRights4User.put(pairKey, singleRight4UserSelector.getTargetItems());

                        singleRight4UserSelector.getTargetItems().addListener((ListChangeListener<? super RightDb>) c -> {
                            dirtyUserSingleRights.add(pairKey);
                        });
                    } else {
                        // Later visits reuse the cached target lists, which may hold edits, and
                        // rebuild only the source side from a fresh load.
                        ObservableList<Role> rolesByUserAndTransDb = editedRoles4User.get(pairKey);
                        filterAllRoles(allRoles, isConfigDb, rolesByUserAndTransDb);
                        role4UserSelector = initSelector(rolePane, FXCollections.observableList(allRoles), rolesByUserAndTransDb);
                        // Filter
                        ObservableList<RightDb> singleRightsByUserAndTransDb = editedSingleRights4User.get(pairKey);
                        filterAllRights(allRights, isConfigDb, singleRightsByUserAndTransDb);
                        singleRight4UserSelector = initSelector(singleRightsPane, sourceList, singleRightsByUserAndTransDb);
                    }

                } catch (Exception e) {
                    LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load roles and single rights for user on TransDB", e);
                }
            }
        });
    }

    /**
     * Sets up the user list: context menu and double-click editing, plus a selection listener that
     * empties both user selectors, reloads connections and clears the connection selection,
     * because the previous pair no longer applies.
     */
    private void initUserList() {
        MenuItem editUserItem = new MenuItem("Edit User", IconService.getIconAsImageView(IconSize.PIX16, Icon.EDIT));
        MenuItem removeUserItem = new MenuItem("Remove User", IconService.getIconAsImageView(IconSize.PIX16, Icon.DELETE));
        SimpleTextCellFactory<User> userCellFactory = new SimpleTextCellFactory<>();
        editUserItem.disableProperty().bind(inEditMode.and(isUpdateAuthorized).not());
        removeUserItem.disableProperty().bind(inEditMode.and(isDeleteAuthorized).not());
        userCellFactory.setContextMenu(new ContextMenu(editUserItem, removeUserItem));
        userListView.setCellFactory(userCellFactory);

        userListView.setOnMouseClicked(event -> {
            if (UserInputUtil.isPrimaryDoubleClick(event)) {
                editUser();
            }
        });
        editUserItem.setOnAction(event -> editUser());
        removeUserItem.setOnAction(event -> removeUser());

        userListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newUserValue) -> {
            User newUser = newUserValue;
            if (newUser != null) {
                // Reselecting the same user, as reloadDataAndPreserveSelection does, keeps
                // selectedTdb so it can be selected again; a different user drops it.
                boolean userChangedAfterEditCancel = !newUser.equals(selectedUser);
                this.selectedUser = newUser;
                role4UserSelector = initSelector(rolePane, null, null);
                singleRight4UserSelector = initSelector(singleRightsPane, null, null);
                loadAndSetTransDbs();
                transDBListView.getSelectionModel().clearSelection();
                if (userChangedAfterEditCancel) {
                    selectedTdb = null;
                }
            }
        });
    }

    /**
     * Each load reports its own failure, so a failing user load still lets connections and roles
     * load. All three selectors are reset to empty controls, replacing whatever the panes showed
     * for earlier selections.
     */
    private void loadDataForListViews() {
        try {
            userListView.getItems().setAll(authModel.loadAllUser());
            // Logins are loaded into each user here so that saveUserWithUserLogins writes them
            // with the user at save time.
            userListView.getItems().forEach(this::loadUserLogins);
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load users", e);
        }

        loadAndSetTransDbs();
        try {
            roleListView.getItems().setAll(authModel.loadAllRoles());
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load roles", e);
        }

        role4UserSelector = initSelector(rolePane, null, null);
        singleRight4UserSelector = initSelector(singleRightsPane, null, null);

        right4RoleSelector = initSelector(rightPane, null, null);

        // Runs on every call, so each reload registers the hotkeys again.
        registerHotKeys();
    }

    private void loadUserLogins(User user) {
        try {
            List<UserLogin> userLogins = authModel.loadUserLoginByUser(user);
            // On failure the user's logins stay as they were and the error is only reported.
            user.setUserLogins(FXCollections.observableList(userLogins));
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load user logins", user.toString(), e);
        }
    }

    /**
     * Removes in place from allRights the rights already assigned, then every right of the type
     * that does not fit the connection: "T" when isConfigDb, "C" otherwise. Example: rights typed
     * C, T, C with none assigned and isConfigDb true leave the two C rights.
     */
    private void filterAllRights(List<RightDb> allRights, final boolean isConfigDb, List<RightDb> singleRightsByUserAndTransDb) {
        allRights.removeAll(singleRightsByUserAndTransDb);
        if (isConfigDb) {
            allRights.removeIf((r) -> r.getType().equals("T"));
        } else {
            allRights.removeIf((r) -> r.getType().equals("C"));
        }
    }

    /**
     * Same in-place filtering as filterAllRights, applied to roles: assigned roles first, then
     * type "T" for the config DB or "C" for any other connection.
     */
    private void filterAllRoles(List<Role> allRoles, final boolean isConfigDb, List<Role> rolesByUserAndTransDb) {
        allRoles.removeAll(rolesByUserAndTransDb);
        if (isConfigDb) {
            allRoles.removeIf((role) -> role.getType().equals("T"));
        } else {
            allRoles.removeIf((role) -> role.getType().equals("C"));
        }
    }

    private void loadAndSetTransDbs() {
        try {
            List<TransDbConnection> allTransDBs = authModel.loadAllTransDBs();
            // The dummy entry goes first so it can be selected like a connection; the admin right
            // checks in calculateRights use this same entry.
            allTransDBs.add(0, authorization.dummyForAdminRights);
            transDBListView.getItems().setAll(allTransDBs);
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load transformation databases", e);
        }
    }

    /**
     * Builds a fresh ListSelectionView, makes it the only child of parentPane and returns it. Null
     * lists leave the control's own empty lists; passed lists are set directly, so moves in the
     * control change the given list, which is how cached target lists collect edits.
     */
    private <T extends SimpleListViewText> ListSelectionView<T> initSelector(Pane parentPane, ObservableList<T> sourceList, ObservableList<T> targetList) {
        ListSelectionView<T> roleSelector = new ListSelectionView<T>();
        roleSelector.setSourceHeader(null);
        roleSelector.setTargetHeader(null);

        roleSelector.setPadding(new Insets(3, 0, 0, 0));
        HBox.setHgrow(roleSelector, Priority.ALWAYS);
        VBox.setVgrow(roleSelector, Priority.ALWAYS);
        roleSelector.setCellFactory(new SimpleTextCellFactory<>());
        if (sourceList != null) {
            roleSelector.setSourceItems(sourceList);
        }
        if (targetList != null) {
            roleSelector.setTargetItems(targetList);
        }
        parentPane.getChildren().clear();
        parentPane.getChildren().add(roleSelector);
        // Each selector is usable only in edit mode with the update right.
        roleSelector.disableProperty().bind(inEditMode.and(isUpdateAuthorized).not());
        return roleSelector;
    }

    // EDIT OPERATION =====================================================================================================
    public void onEditAction() {
        // The authorization resource is locked only when the edit is not inside the config DB
        // connection and the update right is held. A lost lock or session leads out of edit mode
        // instead of a severe error dialog.
        var adminRights = authorization.dummyForAdminRights;
        var update = Right.ADMIN_AUTHORIZATION_UPDATE;
        boolean editInConfigDbConnection = configDbConnectionEditState.editInConfigDbConnection();
        if (!editInConfigDbConnection && auth.isAuthorized(adminRights, update)) {
            try {
                authModel.lockAuthorizationResource();
            } catch (Exception e) {
                if (isPermissionsLockLostOrSessionGone(e)) {
                    showPermissionsLockLostAndLeaveEdit();
                } else {
                    LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Lock authorization / permissions", "Auth Server", e);
                }
            }
        }
    }

    /**
     * Saves permission changes and commits them. Failures of single items are logged and shown;
     * any other failure leads to the rollback in the outer catch, without a commit.
     */
    public void onSaveAction() {
        // Outside edit mode saving does nothing.
        if (isInEditMode()) {
            try {
                // Save users with their user logins
                for (User user : userListView.getItems()) {
                    // Not wrapped per item: a failure saving any listed user aborts to the outer
                    // catch, which rolls back the whole transaction.
                    authModel.saveUserWithUserLogins(user);
                }
                // Roles for User
                for (Pair<User, TransDbConnection> p : editedRoles4User.keySet()) {
                    // Only pairs that were visited and then changed are written; visiting alone
                    // caches a list but does not mark it.
                    if (dirtyUserRoleAssignments.contains(p)) {
                        User user = p.getKey();
                        TransDbConnection tdb = p.getValue();
                        ObservableList<Role> roles = editedRoles4User.get(p);
                        try {
                            authModel.saveRolesForUser(user, tdb, roles);
                        } catch (Exception e) {
                            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save roles for user", user.toString(), e);
                        }
                    }
                }

                // Single rights for user
                for (Pair<User, TransDbConnection> p : editedSingleRights4User.keySet()) {
                    if (dirtyUserSingleRights.contains(p)) {
                        User user = p.getKey();
                        TransDbConnection tdb = p.getValue();
                        ObservableList<RightDb> singleRights = editedSingleRights4User.get(p);
                        try {
                            authModel.saveSingleRightForUser(user, tdb, singleRights);
                        } catch (Exception e) {
                            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save single rights for user", user.toString(), e);
                        }
                    }
                }

                // delete users cascading
                for (User user : userToDelete) {
                    // Each queued user is deleted on its own; a failure is reported and the loop
                    // goes on.
                    try {
                        authModel.deleteUserCascade(user);
                    } catch (Exception e) {
                        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete user", user.toString(), e);
                    }
                }

                // Roles
                for (Role role : editedRolesToSave) {
                    // Writes roles queued by saveRole or editRole before their rights are saved
                    // below.
                    try {
                        authModel.saveRole(role);
                    } catch (Exception e) {
                        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save role", role.toString(), e);
                    }

                }

                // Only roles whose right lists changed are written, each with its full cached
                // target list.
                for (Role role : editedRights4Role.keySet()) {
                    if (dirtyRoleRights.contains(role)) {
                        ObservableList<RightDb> rightList = editedRights4Role.get(role);
                        try {
                            authModel.saveRightsForRole(role, rightList);
                        } catch (Exception e) {
                            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save rights for role", role.toString(), e);
                        }
                    }
                }

                // Role deletions come last, after every role and role-right write.
                for (Role role : rolesToDelete) {
                    try {
                        authModel.deleteRoleCascading(role);
                    } catch (Exception e) {
                        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Delete role", role.toString(), e);
                    }
                }

                // Commit, clearing dirty and reload run only if nothing above threw out of the
                // loops; the reload replaces all caches and queues.
                authModel.transactionCommit();
                setDirty(false);
                reloadDataAndPreserveSelection();
            } catch (Exception e) {
                // A lost lock skips the rollback and leaves edit mode; other errors roll back, and
                // a rollback that fails because the lock is gone is only logged as a warning.
                if (isPermissionsLockLostOrSessionGone(e)) {
                    showPermissionsLockLostAndLeaveEdit();
                } else {
                    LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save authorization", "Auth Server", e);
                    try {
                        authModel.transactionRollback();
                    } catch (Exception e1) {
                        if (isPermissionsLockLostOrSessionGone(e1)) {
                            LOGGER.warning("Rollback after save failed — permissions lock already gone: "
                                    + DialogDefault.exceptionMessage(e1));
                        } else {
                            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Rollback transaction", e1);
                        }
                    }
                }
            }
        }
    }

    public void onCancelReload() {
        // Three cases: view mode just reloads; edit mode without changes ends the session; with
        // changes a dialog decides, where SAVE saves, DISCARD ends the session and any other
        // answer keeps edits and edit mode.
        if (isNotInEditMode()) {
            reloadDataAndPreserveSelection();
        } else {
            if (!isDirty().get()) {
                releaseAuthorizationEditSessionAndReload();
            } else {
                Optional<ButtonType> buttonTypeResult = DialogDefault.yesNoCancelDialog("Users, Roles & Rights changed", ownerTab);
                if (buttonTypeResult.get() == SaveDiscardCancelButtonType.SAVE) {
                    onSaveAction();
                } else if (buttonTypeResult.get() == SaveDiscardCancelButtonType.DISCARD) {
                    releaseAuthorizationEditSessionAndReload();
                }
            }
        }
    }

    /**
     * Rolls back the authorization edit session, reloads data and leaves edit mode.
     * If the permissions lock is already gone, the rollback error is only logged as a warning.
     */
    private void releaseAuthorizationEditSessionAndReload() {
        // The finally block runs even after the returns in the catch, so the reload and the switch
        // to view mode happen whether the rollback succeeds or not.
        try {
            authModel.transactionRollback();
        } catch (Exception e1) {
            if (isPermissionsLockLostOrSessionGone(e1)) {
                LOGGER.warning("Permissions unlock after lock loss: " + DialogDefault.exceptionMessage(e1));
                return;
            } else {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Release authorization lock", "Auth Server", e1);
                return;
            }
        } finally {
            reloadDataAndPreserveSelection();
            configDbConnectionEditState.setViewModeOnAuthorization();
        }
    }

    /**
     * Informs the user that the authorization / permissions edit lock was lost, leaves edit mode
     * and reloads data.
     */
    private void showPermissionsLockLostAndLeaveEdit() {
        // Dirty is cleared and view mode set before the reload, which drops all cached edits and
        // queues.
        DialogDefault.infoDialog(
                "The edit lock for authorization / permissions was lost (for example after an Auth Server restart). "
                        + "Your unsaved changes cannot be saved. Your captured data is lost.",
                "Edit lock lost");
        setDirty(false);
        configDbConnectionEditState.setViewModeOnAuthorization();
        reloadDataAndPreserveSelection();
	}

	/**
	 * Checks the error chain for {@link DatasqillErrorID#ERR_CTL_PERM_NOT_LOCKED} (direct and on every cause)
	 * or whether the error itself is an {@link IllegalStateException} with "No open permissions edit session".
	 */
    private static boolean isPermissionsLockLostOrSessionGone(Throwable error) {
        // Walks getCause until null. Example: a RuntimeException wrapping a DatasqillException
        // with ERR_CTL_PERM_NOT_LOCKED returns true on the second step.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof DatasqillException datasqillException
                    && datasqillException.getDatasqillError() != null
                    && datasqillException.getDatasqillError().getDatasqillErrorID() == DatasqillErrorID.ERR_CTL_PERM_NOT_LOCKED) {
                return true;
            }
        }
        // The message test looks only at the outermost error, not at its causes.
        String message = error.getMessage();
        return error instanceof IllegalStateException
                && message != null
                && message.contains("No open permissions edit session");
	}

	/**
	 * Drops cached edits and queues, reloads every list and selects the remembered user,
	 * connection and role again. The user must be selected before the connection: the user
	 * listener clears the connection selection, and only the later connection select rebuilds the
	 * user selectors. Selection finds items by equals, so reloaded objects equal to the remembered
	 * ones are picked.
	 */
	public void reloadDataAndPreserveSelection() {
		resetCache();
		loadDataForListViews();
		if(selectedUser != null) {
            userListView.getSelectionModel().select(selectedUser);
        }
		if(selectedTdb != null) {
            transDBListView.getSelectionModel().select(selectedTdb);
        }
		if(selectedRole != null) {
            roleListView.getSelectionModel().select(selectedRole);
        }

	}

	/**
	 * Maps and queues get new instances, while the final dirty sets are cleared; entries that
	 * old-list listeners add later are never reached, since the save loops iterate only the new
	 * maps.
	 */
	private void resetCache() {
	    editedRoles4User = new PairKeyEqualsMap<>();
	    editedSingleRights4User = new PairKeyEqualsMap<>();
	    dirtyUserRoleAssignments.clear();
	    dirtyUserSingleRights.clear();
	    userToDelete = FXCollections.observableArrayList();

	    editedRights4Role = new EqualsMap<>();
	    dirtyRoleRights.clear();

	    editedRolesToSave = FXCollections.observableArrayList();
	    rolesToDelete = FXCollections.observableArrayList();
	}

	// CRUD OPERATIONS USERS =====================================================================================================
	@FXML
    public void addUser(){
		// The new User reaches the list only when the dialog is confirmed, through saveUser; the
		// dialog's edit button calls onEditAction.
		User user = new User();

		EditUserView editUserView = new EditUserView(user, inEditMode, isCreateAuthorized);
		EditUserCTL editUserCTL = editUserView.getPresenter();
		editUserCTL.setOwnerTab(ownerTab);

		editUserCTL.setOnSaveOrOK(()-> {
			saveUser(user);
		});

		EventHandler<ActionEvent> onEdit = (event)->{onEditAction();};
		EditSaveCancelToolbarDialog dialog = new EditSaveCancelToolbarDialog("Add OS USer", editUserView, inEditMode.not(), isCreateAuthorized, onEdit);
		showTabScoped(dialog);
    }

	/**
	 * The id is the larger of the list's next id and the database's next id, so it cannot clash
	 * with unsaved or stored users; if the database call fails, -1 makes the list value win.
	 * Example: list gives 12, database 9, id is 12. The user is only added to the list;
	 * onSaveAction persists it with all listed users.
	 */
	private void saveUser(User user) {
		// Calculate next user id from current user list from GUI
		long nextIdInGui = MappedEntityUtil.nextMappedLongPkIdinList(userListView.getItems());

		// Load next user id from current database content
		int nextIdFromDb = -1;
		try {
			nextIdFromDb = authModel.getNextUserDatabaseId();
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load next user id", e);
		}

		// Store next user id
		long nextId = Long.max(nextIdInGui, nextIdFromDb);
		// The id is set through the non-generated mapped key, since the database does not assign
		// it.
		user.getMappedPK().setValueOfNotGeneratedMappedPkProperty(nextId);

		// Add the new User to the GUI user list
		userListView.getItems().add(user);

		//Persisting program is done at save event
	}

	/**
	 * The selected User instance itself goes to the dialog; OK only refreshes the list, and the
	 * user is written at save with every listed user.
	 */
	public void editUser() {
		User user = userListView.getSelectionModel().getSelectedItem();
		EditUserView editUserView = new EditUserView(user, inEditMode, isCreateAuthorized);
		EditUserCTL editUserCTL = editUserView.getPresenter();
		editUserCTL.setOwnerTab(ownerTab);
		editUserCTL.setOnSaveOrOK(() -> {
			userListView.refresh();
		});
		EventHandler<ActionEvent> onEdit = event -> onEditAction();
		EditSaveCancelToolbarDialog dialog = new EditSaveCancelToolbarDialog("Edit User", editUserView, this.inEditMode.not(), isCreateAuthorized, onEdit);
		showTabScoped(dialog);
	}

	/**
	 * Queues the user for cascading delete and removes it from the list, so the save loop over
	 * listed users no longer writes it.
	 */
	public void removeUser() {
		User removeThisUser = userListView.getSelectionModel().getSelectedItem();
		userToDelete.add(removeThisUser);
		userListView.getItems().remove(removeThisUser);
		userListView.refresh();
	}

	// CRUD OPERATIONS ROLES =====================================================================================================
	@FXML
    public void addRole() {
		// The role gets its id and joins the save queue only when the dialog is confirmed, through
		// saveRole.
		Role role = new Role();
		RoleView roleView = new RoleView(role, true, inEditMode, isCreateAuthorized);
		RoleCTL presenter = roleView.getPresenter();
		presenter.setOnSaveOrOK(() -> {
			saveRole(role);
		});
		EventHandler<ActionEvent> onEdit = (event) -> {
			onEditAction();
		};
		EditSaveCancelToolbarDialog dialog = new EditSaveCancelToolbarDialog("Add Role", roleView, this.inEditMode.not(), isCreateAuthorized, onEdit);
		showTabScoped(dialog);
	}

    /**
     * Same id rule as saveUser: the larger of the list's next id and the database's next id, -1 if
     * the database call fails. The role is also queued in editedRolesToSave, since roles are not
     * saved from the list view.
     */
    private void saveRole(Role role) {
        // Calculate next role id from current role list from GUI
        long nextIdInGui = MappedEntityUtil.nextMappedLongPkIdinList(roleListView.getItems());

        // Load next role id from current database content
        int nextIdFromDb = -1;
        try {
            nextIdFromDb = authModel.getNextRoleDatabaseId();
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load next role id", e);
        }

        // Store next role id
        long nextId = Long.max(nextIdInGui, nextIdFromDb);
        role.getMappedPK().setValueOfNotGeneratedMappedPkProperty(nextId);

        editedRolesToSave.add(role);

        roleListView.getItems().add(role);

        //Persisting program is done at save event
    }

    /**
     * On OK the role is queued once for saving; the contains check keeps a role that is edited
     * twice from being saved twice.
     */
    public void editRole() {
		Role role = roleListView.getSelectionModel().getSelectedItem();
		RoleView roleView = new RoleView(role, false, inEditMode, isCreateAuthorized);
        RoleCTL roleCTL = roleView.getPresenter();
        roleCTL.setOnSaveOrOK(() -> {
            if (!editedRolesToSave.contains(role)) {
                editedRolesToSave.add(role);
            }
            roleListView.refresh();
        });
		EventHandler<ActionEvent> onEdit = (event) -> {onEditAction();};
		EditSaveCancelToolbarDialog dialog = new EditSaveCancelToolbarDialog("Edit Role", roleView, this.inEditMode.not(), isCreateAuthorized, onEdit);
        showTabScoped(dialog);
	}
	/** Shows an edit dialog scoped to this tab. */
	private void showTabScoped(EditSaveCancelToolbarDialog dialog) {
		// Without an owner tab the dialog is shown with its default modality and is not tracked by
		// any tab.
		if (ownerTab != null) {
			dialog.configureDialogModality(DialogModality.TAB_SCOPED, ownerTab);
			ownerTab.trackDialog(dialog);
		}
		dialog.show();
	}

	/**
	 * Queues the role for cascading delete at save and removes it from the list.
	 */
	public void removeRole() {
		Role removeThisRole = roleListView.getSelectionModel().getSelectedItem();
		rolesToDelete.add(removeThisRole);
		roleListView.getItems().remove(removeThisRole);
		roleListView.refresh();
	}

	// HOTKEY =====================================================================================================
    void registerHotKeys() {
        // Binds the edit, cancel/reload and save hotkeys at application level to this instance's
        // handlers.
        hotKeyMngr.registerOnApp(HotKey.EDIT, this::onEditAction);
        hotKeyMngr.registerOnApp(HotKey.CANCEL_RELOAD, this::onCancelReload);
        hotKeyMngr.registerOnApp(HotKey.SAVE, this::onSaveAction);
    }

    /**
     * Removes the three application-level hotkeys bound by registerHotKeys.
     */
    void unregisterHotKeys() {
        hotKeyMngr.unregisterOnApp(HotKey.EDIT);
        hotKeyMngr.unregisterOnApp(HotKey.CANCEL_RELOAD);
        hotKeyMngr.unregisterOnApp(HotKey.SAVE);
    }

    // UTIL =====================================================================================================
    private boolean isInEditMode() {
        return inEditMode.get();
    }

    private boolean isNotInEditMode() {
        return !inEditMode.get();
    }

	/**
	 * Exposes the shared edit-authorization property taken from ConfigDbConnectionEditState in
	 * init.
	 */
	public BooleanProperty inEditMode() {
		return inEditMode;
	}
}
