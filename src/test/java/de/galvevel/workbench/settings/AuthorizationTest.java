/*
 * Saves a user, a role and the links between them through AuthorizationModel while the
 * authorization resource is locked, then reads the rows back over plain JDBC. The lock is taken
 * first and the edit state must report editing, and transactionCommit ends it. Ids for the user
 * and the role come from the model's next-id calls and are set as non-generated keys before
 * saving. The SQL checks find the rows by the last name 'O2' and the role name.
 */
package de.galvevel.workbench.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.ConfigDbConnectionEditState;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.AuthorizationModel;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.RightDb;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Role;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.UserLogin;
import de.galvevel.workbench.testsupport.Workbench;

/**
 * Under the permissions edit (which puts the tab in edit mode), a new user with an OS login, a new role with
 * rights, and the user's roles and single rights on an environment are saved and committed.
 */
class AuthorizationTest {

	@Test
	void newUserAndRoleWithTheirRightsAreCommitted() throws Exception {
		Workbench.start();
		AuthorizationModel model = Workbench.bean(AuthorizationModel.class);
		ConfigDbConnectionEditState state = Workbench.bean(ConfigDbConnectionEditState.class);
		TransDbConnection transDb = Workbench.bean(TransDbModel.class).getTransDbConnections().get(0);
		// Locking comes before every save; after it, editAuthorization must be true.
		model.lockAuthorizationResource();
		assertTrue(state.editAuthorization());
		User user = new User();
		// The key is not generated, so the next free user id is fetched and set before the save.
		user.getMappedPK().setValueOfNotGeneratedMappedPkProperty((long) model.getNextUserDatabaseId());
		user.setFirstName("Olga");
		user.setLastName("O2");
		UserLogin login = new UserLogin();
		login.setUserName("olga");
		// The login key holds the system, which reads back with the user name as 'host-o2/olga'.
		login.getMappedPK().setSystem("host-o2");
		user.getUserLogins().add(login);
		Role role = new Role();
		role.getMappedPK().setValueOfNotGeneratedMappedPkProperty((long) model.getNextRoleDatabaseId());
		role.setName("O3-Role");
		role.setType("T");
		// At most two rights of type 'T', the same type as the role; the role count below expects
		// exactly 2, so the repository must hold two such rights.
		List<RightDb> rights = model.loadAllRights().stream().filter(r -> "T".equals(r.getType())).limit(2).toList();
		model.saveUserWithUserLogins(user);
		model.saveRole(role);
		model.saveRightsForRole(role, rights);
		// Role links and single rights are saved per environment, here the first TransDB
		// connection; the role query filters on its id.
		model.saveRolesForUser(user, transDb, List.of(role));
		// Only the first of the two rights is granted to the user directly, which the last count
		// expects as 1.
		model.saveSingleRightForUser(user, transDb, rights.subList(0, 1));
		// The commit ends the authorization edit, so editAuthorization turns false.
		model.transactionCommit();
		assertFalse(state.editAuthorization());
		try (Connection conn = Workbench.repository(); Statement st = conn.createStatement()) {
			assertEquals("host-o2/olga", one(st, "SELECT l.SYSTEM || '/' || l.USER_NAME FROM VV_SQTS_USER u"
					+ " JOIN VV_SQTS_USER_LOGIN l ON l.USER_ID = u.USER_ID WHERE u.LAST_NAME = 'O2'"));
			assertEquals("O3-Role", one(st, "SELECT r.ROLE_NAME FROM VV_SQTS_USER2ROLE ur JOIN VV_SQTS_ROLE r"
					+ " ON r.ROLE_ID = ur.ROLE_ID JOIN VV_SQTS_USER u ON u.USER_ID = ur.USER_ID WHERE u.LAST_NAME = 'O2'"
					+ " AND ur.TRANS_DATABASE_ID = " + transDb.getId()));
			assertEquals("2", one(st, "SELECT COUNT(*) FROM VV_SQTS_ROLE2USER_RIGHT rr JOIN VV_SQTS_ROLE r"
					+ " ON r.ROLE_ID = rr.ROLE_ID WHERE r.ROLE_NAME = 'O3-Role'"));
			assertEquals("1", one(st, "SELECT COUNT(*) FROM VV_SQTS_USER2USER_RIGHT ur JOIN VV_SQTS_USER u"
					+ " ON u.USER_ID = ur.USER_ID WHERE u.LAST_NAME = 'O2'"));
		}
	}

	/**
	 * Returns the first column of the first row as text, so COUNT(*) comes back as a string such
	 * as '2'; a query with no rows fails the test with the SQL as the message.
	 */
	private static String one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			assertTrue(rs.next(), sql);
			return rs.getString(1);
		}
	}
}
