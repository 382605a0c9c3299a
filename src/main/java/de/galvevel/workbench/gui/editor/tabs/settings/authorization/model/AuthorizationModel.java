/*
 * Spring component that passes user, role, right and TransDB reads and writes to the ConfigCatalog
 * held by ConfigModel. Edits follow a lock, commit or rollback cycle: lockAuthorizationResource
 * begins a permissions edit and switches the shared ConfigDbConnectionEditState into authorization
 * edit mode, and transactionCommit or transactionRollback ends the edit and returns that state to
 * view mode. The save and delete methods neither begin nor end an edit.
 * applyAdminRoleAndAllRightsOnTransDbToUser runs a complete edit of its own for the first user and
 * does not touch the edit state.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model;

import de.galvevel.workbench.datasource.config.ConfigCatalog;
import de.galvevel.workbench.gui.editor.model.entity.ConfigDbConnectionEditState;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.RightDb;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.RightFromUserLoginJoin;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Role;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.UserLogin;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;

import jakarta.inject.Inject;

import java.util.List;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

/**
 * Users, roles and rights of the workbench, read and written through the {@link ConfigCatalog} of
 * {@link ConfigModel} (config DB in classic mode, auth server otherwise).
 */
@Component
public class AuthorizationModel {
	private static final Logger LOGGER = Logger.getLogger(AuthorizationModel.class.getName());

	/** Right and role type of the config DB (admin rights). */
	private static final String TYPE_CONFIG_DB = "C";
	/** Right and role type of the TransDBs. */
	private static final String TYPE_TRANS_DB = "T";

	/**
	 * Shared edit-mode state; only the lock, commit and rollback methods change it.
	 */
	@Inject
	private ConfigDbConnectionEditState configDbConnectionEditState;

	/**
	 * Looked up on every call instead of being cached, so a catalog replaced in ConfigModel takes
	 * effect at once; a null catalog fails here with IllegalStateException.
	 */
	private static ConfigCatalog catalog() {
		ConfigCatalog catalog = ConfigModel.getConfigCatalog();
		if (catalog == null) {
			throw new IllegalStateException("No config catalog");
		}
		return catalog;
	}

	public List<RightFromUserLoginJoin> loadRightsBySystemAndUser(String system, String user) throws Exception {
		return catalog().listRightsBySystemAndUser(system, user);
	}

	public int countUserLogins() throws Exception {
		return catalog().countUserLogins();
	}

	/**
	 * First-user bootstrap: creates the user with the login (system, user name), gives it a role of type "C"
	 * on the config DB (creating an "Admin" role with all "C" rights when there is none) and all "T" rights
	 * on the TransDB, and commits.
	 *
	 * @param userName OS user name of the login
	 * @param system system of the login
	 * @param tdbId TransDB that gets all rights
	 * @throws Exception on lock or database errors (the edit is rolled back)
	 */
	public void applyAdminRoleAndAllRightsOnTransDbToUser(String userName, String system, long tdbId) throws Exception {
		ConfigCatalog catalog = catalog();
		// The edit opens before any write, so a failure at any later step reaches the catch and
		// rolls back the user, login, role and rights together.
		catalog.beginPermissionsEdit();
		try {
			User user = new User();
			// The id comes from catalog.nextUserId() and is set before saving; the first name is
			// empty and the OS user name also serves as last name.
			user.getMappedPK().setValueOfNotGeneratedMappedPkProperty(catalog.nextUserId());
			user.setFirstName("");
			user.setLastName(userName);
			UserLogin login = new UserLogin();
			login.setUserName(userName);
			login.getMappedPK().setSystem(system);
			user.getUserLogins().add(login);
			catalog.saveUserWithUserLogins(user);

			// Fetched once and filtered twice below: rights of type "C" go to a newly created
			// admin role, rights of type "T" go to the user directly on the TransDB.
			List<RightDb> allRights = catalog.listRights();
			// Reuses the first existing role of type "C", whatever its name; an "Admin" role is
			// created only when none exists, so no second admin role appears.
			Role adminRole = catalog.listRoles().stream().filter(r -> TYPE_CONFIG_DB.equals(r.getType())).findFirst()
					.orElse(null);
			if (adminRole == null) {
				adminRole = new Role();
				adminRole.getMappedPK().setValueOfNotGeneratedMappedPkProperty(catalog.nextRoleId());
				adminRole.setName("Admin");
				adminRole.setType(TYPE_CONFIG_DB);
				adminRole.setDescription("All rights on the config DB");
				catalog.saveRole(adminRole);
				catalog.saveRightsForRole(adminRole, allRights.stream().filter(r -> TYPE_CONFIG_DB.equals(r.getType())).toList());
			}
			// The admin role is assigned against a TransDbConnection built from the Authorization
			// config-DB name and id, not against tdbId.
			catalog.saveRolesForUser(user, transDb(Authorization.CONFIG_DB_NAME_FOR_ADMIN_RIGHTS, Authorization.CONFIG_DB_ID_FOR_ADMIN_RIGHTS),
					List.of(adminRole));
			// The TransDB object carries only the id and a generated name; for example tdbId 3
			// gives "TransDB 3".
			catalog.saveSingleRightsForUser(user, transDb("TransDB " + tdbId, tdbId),
					allRights.stream().filter(r -> TYPE_TRANS_DB.equals(r.getType())).toList());
			catalog.commitPermissionsEdit();
			LOGGER.info("First user " + system + "/" + userName + " got the admin role and all rights on TransDB " + tdbId);
		} catch (Exception e) {
			catalog.rollbackPermissionsEdit();
			throw e;
		}
	}

	/**
	 * Builds a TransDbConnection with the given name and id and null for its three other
	 * constructor arguments.
	 */
	private static TransDbConnection transDb(String name, long id) {
		TransDbConnection transDb = new TransDbConnection(name, null, null, null);
		transDb.getMappedPK().setId(id);
		return transDb;
	}

	public List<RightDb> loadAllRights() throws Exception {
		return catalog().listRights();
	}

	public List<RightDb> loadRightsByRole(Role role) throws Exception {
		return catalog().listRightsByRole(role);
	}

	public List<Role> loadAllRoles() throws Exception {
		return catalog().listRoles();
	}

	public List<Role> loadRolesByUserAndTransDb(User user, TransDbConnection transDb) throws Exception {
		return catalog().listRolesByUserAndTransDb(user, transDb);
	}

	public List<RightDb> loadSingleRightsByUserAndTransDb(User user, TransDbConnection transDb) throws Exception {
		return catalog().listSingleRightsByUserAndTransDb(user, transDb);
	}

	public List<User> loadAllUser() throws Exception {
		return catalog().listUsers();
	}

	public List<UserLogin> loadUserLoginByUser(User user) throws Exception {
		return catalog().listUserLogins(user);
	}

	public List<TransDbConnection> loadAllTransDBs() throws Exception {
		return catalog().listEnvironments();
	}

	/**
	 * The edit begins before the state switches, so if beginPermissionsEdit throws, the state
	 * stays in view mode.
	 */
	public void lockAuthorizationResource() throws Exception {
		catalog().beginPermissionsEdit();
		configDbConnectionEditState.setEditModeOnAuthorization();
	}

	public void saveUserWithUserLogins(User user) throws Exception {
		catalog().saveUserWithUserLogins(user);
	}

	public void saveRolesForUser(User user, TransDbConnection transDb, List<Role> roles) throws Exception {
		catalog().saveRolesForUser(user, transDb, roles);
	}

	public void saveSingleRightForUser(User user, TransDbConnection transDb, List<RightDb> rights) throws Exception {
		catalog().saveSingleRightsForUser(user, transDb, rights);
	}

	public void deleteUserCascade(User user) throws Exception {
		catalog().deleteUserCascade(user);
	}

	public void saveRole(Role role) throws Exception {
		catalog().saveRole(role);
	}

	public void saveRightsForRole(Role role, List<RightDb> rights) throws Exception {
		catalog().saveRightsForRole(role, rights);
	}

	public void deleteRoleCascading(Role role) throws Exception {
		catalog().deleteRoleCascading(role);
	}

	/**
	 * Commit runs first; if it throws, setViewModeOnAuthorization is skipped and the state stays
	 * in edit mode.
	 */
	public void transactionCommit() throws Exception {
		catalog().commitPermissionsEdit();
		configDbConnectionEditState.setViewModeOnAuthorization();
	}

	/**
	 * Same order as in transactionCommit: a failing rollback leaves edit mode set.
	 */
	public void transactionRollback() throws Exception {
		catalog().rollbackPermissionsEdit();
		configDbConnectionEditState.setViewModeOnAuthorization();
	}

	/**
	 * Math.toIntExact throws ArithmeticException rather than truncating when the long id is
	 * outside the int range; for example 2147483648 fails.
	 */
	public int getNextUserDatabaseId() throws Exception {
		return Math.toIntExact(catalog().nextUserId());
	}

	public int getNextRoleDatabaseId() throws Exception {
		return Math.toIntExact(catalog().nextRoleId());
	}
}
