/*
 * Checks the auth catalog operations against an AuthServerStandIn that runs on the program's
 * repository database. The server is started once on port 0 so that it picks a free port, and
 * before each test it is stopped and started again on that same port, which keeps the auth URL set
 * once in the local settings valid. Most tests take a lock on domains, environments or
 * permissions, make changes, then commit or roll back, and show that a second AuthConfigCatalog
 * cannot take the same lock. After all tests the server is stopped and the earlier auth URL is
 * restored.
 */
package de.galvevel.workbench.datasource.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.datasqill.entity.domain.Domain;
import de.datasqill.entity.permission.UserRight;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.datasqill.security.jwt.DsJWTPayload;
import de.galvevel.workbench.datasource.JwtClient;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.RightDb;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Role;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.User;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.UserLogin;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.model.TransDbTableModel;
import de.galvevel.workbench.os.OSInfo;
import de.galvevel.workbench.testsupport.Workbench;
import standin.AuthServerStandIn;
import standin.StandIns;

/**
 * Auth Server mode through the program's auth classes (JwtClient, AuthServerClient,
 * AuthConfigCatalog) against an auth server stand-in started here on the repository of the shared stand-ins; the
 * shared program runs in classic mode, so only the local settings' "auth" URL is pointed at this stand-in. Each test
 * gets a freshly started auth server (its initial state) on the same port.
 */
class AuthModeTest {

	/**
	 * The auth URL of the local settings before these tests; restoreSettings writes it back.
	 */
	private static String oldAuthUrl;
	/**
	 * The port picked on the first start with port 0; every restart reuses it.
	 */
	private static int port;
	private static AuthServerStandIn authServer;

	/**
	 * JUnit's default lifecycle creates it again for each test; the lock tests use a second,
	 * separate AuthConfigCatalog as the competing editor.
	 */
	private final AuthConfigCatalog catalog = new AuthConfigCatalog();

	@BeforeAll
	static void pointSettingsAtAuthServer() throws Exception {
		// The server is started before the setting is changed, because its port is only known once
		// it runs.
		authServer = startAuthServer(0);
		port = authServer.getPort();
		oldAuthUrl = ConfigModel.getInstance().getAuthUrl();
		ConfigModel.getInstance().setAuth("http://localhost:" + port);
	}

	@AfterAll
	static void restoreSettings() {
		authServer.stop();
		ConfigModel.getInstance().setAuth(oldAuthUrl);
	}

	@BeforeEach
	void restartAuthServer() throws Exception {
		// The old server must be stopped first, as the new one binds to the same port.
		authServer.stop();
		authServer = startAuthServer(port);
	}

	private static AuthServerStandIn startAuthServer(int port) throws Exception {
		// The auth server gets the program's repository URL with "AUTOCOMMIT=false;" removed, plus
		// the shared user and password.
		return new AuthServerStandIn(port, Workbench.jdbcUrl().replace("AUTOCOMMIT=false;", ""), StandIns.DB_USER,
				StandIns.DB_PASSWORD);
	}

	private TransDbConnection environment(String name) throws Exception {
		// Picks the first environment with exactly this name; Optional.orElseThrow throws
		// NoSuchElementException when there is none.
		return catalog.listEnvironments().stream().filter(te -> name.equals(te.getName())).findFirst().orElseThrow();
	}

	/** The start's token names the OS user and carries the admin rights and the rights on the environment. */
	@Test
	void startTokenAndCatalogComeFromAuthServer() throws Exception {
		// The token must not be blank, its user's last name must be the OS user name, and its
		// ADMIN entry must hold the domain create right.
		JwtClient jwtClient = new JwtClient(ConfigModel.getInstance().getAuthTokenUrl());
		assertFalse(jwtClient.getTokenString(false).isBlank());
		DsJWTPayload payload = jwtClient.getJwtPayload();
		assertEquals(OSInfo.getUserName(), payload.getUser().getLastName());
		assertTrue(payload.getPermissions().get("ADMIN").contains(UserRight.ADMIN_DOMAIN_CREATE.getUserRightId()));

		// The server's initial state has the single domain "Domain", and TransDB belongs to domain
		// 1 with the sheet update right under the environment's UUID key.
		assertEquals(List.of("Domain"), catalog.listDomains().stream().map(Domain::getDomainName).toList());
		TransDbConnection transDb = environment("TransDB");
		assertEquals(1L, transDb.getDomainId());
		assertTrue(payload.getPermissions().get(transDb.getTransformationEnvironmentUuid())
				.contains(UserRight.EDITOR_TRANSFORMATIONS_SHEET_UPDATE.getUserRightId()));
		// "Test" reads the server's instance UUID, which the auth server stores for the environment
		assertEquals(Optional.of(transDb.getTransformationEnvironmentUuid()),
				new TransDbTableModel().fetchInstanceUuid(transDb));
	}

	/** Add two domains, edit one, delete one, each under the domains lock; a second editor waits; a lost lock. */
	@Test
	void domainsAreAddedEditedAndDeletedUnderLock() throws Exception {
		// While this catalog holds the lock, a second catalog cannot take it. The test takes the
		// lock again before each save or delete.
		catalog.beginDomainsEdit();
		assertThrows(IllegalStateException.class, () -> new AuthConfigCatalog().beginDomainsEdit());
		catalog.saveDomain(new Domain(null, "Sales", "Sales marts", null, false, "SALES", "SALES", null));
		catalog.beginDomainsEdit();
		catalog.saveDomain(new Domain(null, "Finance", null, null, false, null, null, null));

		Domain finance = catalog.listDomains().stream().filter(d -> "Finance".equals(d.getDomainName())).findFirst()
				.orElseThrow();
		// The initial domain has id 1, Sales gets 2 and Finance 3; deleting id 2 then removes
		// Sales and leaves Domain and Controlling.
		assertEquals(3L, finance.getDomainId());
		finance.setDomainName("Controlling");
		catalog.beginDomainsEdit();
		catalog.saveDomain(finance);
		catalog.beginDomainsEdit();
		catalog.deleteDomain(catalog.listDomains().stream().filter(d -> d.getDomainId() == 2L).findFirst().orElseThrow());
		assertEquals(Set.of("Domain", "Controlling"),
				Set.copyOf(catalog.listDomains().stream().map(Domain::getDomainName).toList()));

		// The lock is taken and the server then restarts in its initial state, so the save must
		// fail with ERR_CTL_DOMAIN_NOT_LOCKED; the final begin and rollback run against the new
		// server.
		catalog.beginDomainsEdit();
		restartAuthServer();
		DatasqillException lost = assertThrows(DatasqillException.class,
				() -> catalog.saveDomain(new Domain(null, "Late", null, null, false, null, null, null)));
		assertEquals(DatasqillErrorID.ERR_CTL_DOMAIN_NOT_LOCKED, lost.getDatasqillError().getDatasqillErrorID());
		catalog.beginDomainsEdit();
		catalog.rollbackDomainsEdit();
	}

	/** Add two environments below TransDB, save, delete one, cancel; the last one cannot be deleted. */
	@Test
	void environmentsAreSavedUnderLock() throws Exception {
		TransDbConnection transDb = environment("TransDB");
		catalog.lockEnvironments();
		assertThrows(IllegalStateException.class, () -> new AuthConfigCatalog().lockEnvironments());
		for (String name : List.of("Test", "Prod")) {
			// Each new environment copies TransDB's URL, user, password and REST URI, takes its id
			// from nextEnvironmentId, and has TransDB as parent and domain 1.
			TransDbConnection te = new TransDbConnection(name, transDb.getUrl(), transDb.getUsr(), transDb.getPwd());
			te.getMappedPK().setValueOfNotGeneratedMappedPkProperty(catalog.nextEnvironmentId());
			te.setRestBaseUri(transDb.getRestBaseUri());
			te.setDatabaseParentId(transDb.getMappedPK().getId());
			te.setDomainId(1L);
			catalog.saveEnvironments(te);
		}
		assertTrue(catalog.commitEnvironments(), "new environments ask for a new JWT");
		TransDbConnection test = environment("Test");
		assertEquals(transDb.getMappedPK().getId(), test.getDatabaseParentId());

		// Deleting Test is committed while deleting Prod is rolled back, so only Test may be gone.
		catalog.lockEnvironments();
		catalog.deleteEnvironments(test);
		catalog.commitEnvironments();
		catalog.lockEnvironments();
		catalog.deleteEnvironments(environment("Prod"));
		catalog.rollbackEnvironments();
		Set<String> names = Set.copyOf(catalog.listEnvironments().stream().map(TransDbConnection::getName).toList());
		assertTrue(names.contains("Prod") && !names.contains("Test"), names.toString());

		catalog.lockEnvironments();
		// The list is read once, so the deletions and getLast refer to the same environments;
		// deleting all but one works, the last one throws IllegalStateException, and the rollback
		// undoes the deletions.
		List<TransDbConnection> all = catalog.listEnvironments();
		for (TransDbConnection te : all.subList(0, all.size() - 1)) {
			catalog.deleteEnvironments(te);
		}
		assertThrows(IllegalStateException.class, () -> catalog.deleteEnvironments(all.getLast()));
		catalog.rollbackEnvironments();
	}

	/** A new role with rights, a new user with a login and the role; the OS user loses all rights. */
	@Test
	void permissionsAreSavedAndTheTokenFollowsThem() throws Exception {
		TransDbConnection transDb = environment("TransDB");
		// Id 0 with no URL; only used so that the OS user's roles are also cleared for this entry.
		TransDbConnection configDb = new TransDbConnection("Config DB", null, null, null);
		configDb.getMappedPK().setId(0L);
		catalog.beginPermissionsEdit();
		Role viewer = new Role();
		viewer.getMappedPK().setValueOfNotGeneratedMappedPkProperty(catalog.nextRoleId());
		viewer.setName("Viewer");
		viewer.setDescription("Reads");
		viewer.setType("T");
		catalog.saveRole(viewer);
		// Keeps only the two read rights, which listRightsByRole must later return as 2.
		List<RightDb> rights = catalog.listRights().stream()
				.filter(r -> r.getMappedPK().getId() == UserRight.EDITOR_TRANSFORMATION_DB_READ.getUserRightId()
						|| r.getMappedPK().getId() == UserRight.EDITOR_TRANSFORMATIONS_SHEET_READ.getUserRightId())
				.toList();
		catalog.saveRightsForRole(viewer, rights);
		User anna = new User();
		anna.getMappedPK().setValueOfNotGeneratedMappedPkProperty(catalog.nextUserId());
		anna.setFirstName("Anna");
		anna.setLastName("Berg");
		UserLogin login = new UserLogin();
		login.setUserName("anna");
		login.getMappedPK().setSystem("host1");
		anna.getUserLogins().add(login);
		catalog.saveUserWithUserLogins(anna);
		catalog.saveRolesForUser(anna, transDb, List.of(viewer));
		String osUser = OSInfo.getUserName();
		User me = catalog.listUsers().stream().filter(u -> osUser.equals(u.getLastName())).findFirst().orElseThrow();
		// The OS user's roles are cleared for the Config DB entry and for every environment, so
		// its next token must carry an empty permissions map, including ADMIN.
		for (TransDbConnection te : Stream.concat(Stream.of(configDb), catalog.listEnvironments().stream()).toList()) {
			catalog.saveRolesForUser(me, te, List.of());
		}
		catalog.commitPermissionsEdit();

		assertEquals(List.of("Viewer"), catalog.listRolesByUserAndTransDb(anna, transDb).stream().map(Role::getName).toList());
		assertEquals(2, catalog.listRightsByRole(viewer).size());
		assertEquals(List.of("anna"), catalog.listUserLogins(anna).stream().map(UserLogin::getUserName).toList());
		// A new JwtClient fetches a fresh token after the commit.
		Map<String, Set<Long>> permissions = new JwtClient(ConfigModel.getInstance().getAuthTokenUrl()).getJwtPayload()
				.getPermissions();
		assertTrue(permissions.isEmpty(), "no rights left: " + permissions);

		// Every user, the OS user included, is deleted, and the commit must then fail with
		// IllegalStateException.
		catalog.beginPermissionsEdit();
		for (User user : catalog.listUsers()) {
			catalog.deleteUserCascade(user);
		}
		assertThrows(IllegalStateException.class, catalog::commitPermissionsEdit);
	}
}
