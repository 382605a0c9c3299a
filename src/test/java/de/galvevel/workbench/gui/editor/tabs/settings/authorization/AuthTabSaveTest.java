/*
 * Drives the authorization tab's controller on the FX thread as a user would. It enters edit mode,
 * adds a new user with one login to the user list and selects it, selects TransDB 1, moves one
 * role into the selected list, and saves. A SQL count then checks the stored rows.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.controlsfx.control.ListSelectionView;
import org.junit.jupiter.api.Test;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.AuthorizationModel;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Role;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.UserLogin;
import de.galvevel.workbench.testsupport.Workbench;

/**
 * Through the tab: a user added in the edit session gets a role on an environment, and Save stores the
 * user, its login and the role although the user's id is only set while saving.
 */
class AuthTabSaveTest {

	@Test
	@SuppressWarnings("unchecked")
	void roleOfAUserAddedInTheSameSessionIsSaved() throws Exception {
		Workbench.start();
		Workbench.fx(() -> {
			AuthTabCTL ctl = new AuthTabView().getPresenter();
			ctl.onEditAction();
			User user = new User();
			// The user's key is not generated; it is taken from the model's next user id.
			user.getMappedPK().setValueOfNotGeneratedMappedPkProperty(
					(long) Workbench.bean(AuthorizationModel.class).getNextUserDatabaseId());
			user.setFirstName("Tab");
			user.setLastName("O5");
			UserLogin login = new UserLogin();
			login.setUserName("tab-o5");
			login.getMappedPK().setSystem("host-o5");
			user.getUserLogins().add(login);
			ctl.userListView.getItems().add(user);
			ctl.userListView.getSelectionModel().select(user);
			TransDbConnection transDb = ctl.transDBListView.getItems().stream().filter(t -> t.getId() == 1L).findFirst()
					.orElseThrow();
			ctl.transDBListView.getSelectionModel().select(transDb);
			// The role pane's first child is the role ListSelectionView. Moving its first source
			// role into the targets gives the selected user that role on the selected TransDB.
			ListSelectionView<Role> roles = (ListSelectionView<Role>) ctl.rolePane.getChildren().get(0);
			roles.getTargetItems().add(roles.getSourceItems().remove(0));
			ctl.onSaveAction();
			return null;
		});
		// The joins tie the role row to this user by last name and to the login by user name, so
		// exactly one row means the user, its login and the role were all stored.
		try (Connection conn = Workbench.repository(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM VV_SQTS_USER2ROLE ur JOIN VV_SQTS_USER u"
						+ " ON u.USER_ID = ur.USER_ID JOIN VV_SQTS_USER_LOGIN l ON l.USER_ID = u.USER_ID"
						+ " WHERE u.LAST_NAME = 'O5' AND l.USER_NAME = 'tab-o5' AND ur.TRANS_DATABASE_ID = 1")) {
			assertTrue(rs.next() && rs.getInt(1) == 1, "the new user's role on TransDB 1 was not saved");
		}
	}
}
