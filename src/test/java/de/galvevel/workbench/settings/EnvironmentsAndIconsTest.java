/*
 * Exercises two settings paths against the first TransDB connection. The first saves a new
 * environment under an id from getNextTdbDatabaseId while domain 1's environments are locked. It
 * checks the stored name, parent and AES-encrypted password over JDBC, deletes that row again, and
 * tests connections with the right and a wrong password. The second drives the icon library
 * through HostMasterDataSource (lock, save, relock, load, unlock). It then drives the same library
 * through the icons tab's hot keys, again after an Environments tab is closed.
 */
package de.galvevel.workbench.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javafx.event.Event;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.Test;

import de.datasqill.entity.tree.ElementIcon;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.crypto.AES;
import de.galvevel.workbench.datasource.HostMasterDataSource;
import de.galvevel.workbench.domain.DomainInstanceList;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.ConfigDbConnectionEditState;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.editor.tabs.domain.icons.IconsTab;
import de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.TransformationDatabasesTab;
import de.galvevel.workbench.gui.editor.tabs.settings.transformationdatabases.model.TransDbTableModel;
import de.galvevel.workbench.gui.editor.tree.FolderEntityFactory;
import de.galvevel.workbench.gui.editor.tree.item.settings.EnvironmentsEntity;
import de.galvevel.workbench.gui.editor.tree.item.settings.IconsEntity;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.rest.IconLibraryServiceClient;
import de.galvevel.workbench.rest.TreeMetadataServiceClient;
import de.galvevel.workbench.testsupport.Workbench;

/**
 * Environments added under the edit lock, tested and committed; the icon library loaded, locked,
 * saved and unlocked on the domain's root TransDB.
 */
class EnvironmentsAndIconsTest {

	@Test
	void newEnvironmentIsStoredUnderItsNewIdWithEncryptedPasswordAndTested() throws Exception {
		Workbench.start();
		TransDbTableModel model = Workbench.bean(TransDbTableModel.class);
		TransDbModel transDbModel = Workbench.bean(TransDbModel.class);
		TransDbConnection root = transDbModel.getTransDbConnections().get(0);
		// Locks the environments of domain 1; the edit state must then report editing for id 1.
		model.lockTransDbsResource(1L);
		assertTrue(Workbench.bean(ConfigDbConnectionEditState.class).isEditingEnvironmentsFor(1L));
		long id = model.getNextTdbDatabaseId();
		// Starts with an empty password; it is replaced below by its AES ciphertext, so
		// saveTdbInDb receives the encrypted form.
		TransDbConnection env = new TransDbConnection("N3-ENV", root.getUrl(), root.getUsr(), "");
		env.getMappedPK().setValueOfNotGeneratedMappedPkProperty(id);
		// The new environment hangs under the first connection, which the stored
		// TRANS_DATABASE_PARENT_ID is checked against.
		env.setDatabaseParentId(root.getId());
		env.setDomainId(1L);
		env.setRestBaseUri(root.getRestBaseUri());
		env.setPwd(new AES().encrypt("secret"));
		model.saveTdbInDb(env);
		model.transactionCommit();
		try (Connection conn = Workbench.repository(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT TRANS_DATABASE_NAME, TRANS_DATABASE_PARENT_ID, CONNECTION_PASSWORD"
						+ " FROM VV_SQTS_TRANS_DATABASE WHERE TRANS_DATABASE_ID = " + id)) {
			assertTrue(rs.next(), "no row under the new id " + id);
			assertEquals("N3-ENV", rs.getString(1));
			assertEquals(root.getId().longValue(), rs.getLong(2));
			assertEquals("secret", new AES().decrypt(rs.getString(3)));
			// The committed row is deleted again over this JDBC connection, outside the model.
			st.execute("DELETE FROM VV_SQTS_TRANS_DATABASE WHERE TRANS_DATABASE_ID = " + id);
		}
		// The commit above released the lock, so editTransDbs is false.
		assertFalse(Workbench.bean(ConfigDbConnectionEditState.class).editTransDbs());
		// The stand-in's user has an empty password; a wrong one fails
		assertTrue(transDbModel.testConnection(root));
		// This connection carries the encrypted text 'wrong' as its password, and testConnection
		// must throw for it.
		TransDbConnection wrong = new TransDbConnection("N4-WRONG", root.getUrl(), root.getUsr(), new AES().encrypt("wrong"));
		assertThrows(Exception.class, () -> transDbModel.testConnection(wrong));
	}

	@Test
	void iconLibraryIsSavedUnderTheLockOnly() throws Exception {
		Workbench.start();
		TransDbConnection root = Workbench.bean(TransDbModel.class).getTransDbConnections().get(0);
		// Makes sure the REST service of the root TransDB is reachable before the data source
		// below calls it.
		Workbench.bean(TransDbModel.class).ensureRestReachable(root);
		HostMasterDataSource icons = new HostMasterDataSource(root, BeanProvider.getBean(TreeMetadataServiceClient.class),
				BeanProvider.getBean(IconLibraryServiceClient.class));
		String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
		// lockIcons returns a lock id, or null while the library is already locked, as the next
		// assertion shows.
		Long lockId = icons.lockIcons();
		assertNotNull(lockId);
		try {
			assertNull(icons.lockIcons(), "a second editor must not get the lock");
			// Icons with a null id are new; the result is keyed by icon id, which the lookup by
			// red's id further down relies on.
			Map<Long, ElementIcon> saved = icons.saveIcons(lockId,
					List.of(new ElementIcon(null, "N6-red", png), new ElementIcon(null, "N6-green", png)));
			assertTrue(saved.values().stream().map(ElementIcon::iconName).toList().containsAll(List.of("N6-red", "N6-green")));
			ElementIcon red = saved.values().stream().filter(i -> i.iconName().equals("N6-red")).findFirst().orElseThrow();
			// the save ends the lock: no second save under it, and the next Edit gets a new one
			assertThrows(Exception.class, () -> icons.saveIcons(lockId, List.of(new ElementIcon(null, "N6-late", png))));
			Long next = icons.lockIcons();
			assertNotNull(next);
			// Reusing red's id renames that icon instead of adding a new one.
			saved = icons.saveIcons(next, List.of(new ElementIcon(red.iconId(), "N6-red2", png)));
			assertEquals("N6-red2", saved.get(red.iconId()).iconName());
			// The map returned by the save has the same ids as a fresh load of the library.
			assertEquals(saved.keySet(), icons.loadIcons().keySet());
		} finally {
			// The unlock with the first lock id runs in finally, whether or not the assertions
			// above pass.
			icons.unlockIcons(lockId);
		}
		// the icons tab's F4 locks the library into edit mode, Ctrl+S saves and unlocks it, its F5 unlocks it
		IconsEntity entity = FolderEntityFactory.createIconsEntity(root);
		// Domain instance 1 matches the domain id used for the environments above.
		entity.setDomainInstance(DomainInstanceList.get().get(1L));
		Workbench.fx(() -> {
			Workbench.bean(EditorTabs.class).addIconSettingsTab(entity);
			return null;
		});
		// The right-hand tab pane is looked up by its id, and the newly added tab becomes its
		// selected item.
		TabPane tabs = (TabPane) Workbench.primaryStage().getScene().lookup("#rightTabs");
		Workbench.waitFor(() -> tabs.getSelectionModel().getSelectedItem() instanceof IconsTab);
		IconsTab tab = Workbench.fx(() -> (IconsTab) tabs.getSelectionModel().getSelectedItem());
		// Each hot key press is followed by a check of the tab's edit mode, read on the FX thread.
		Workbench.key(HotKey.EDIT);
		assertTrue(Workbench.fx(tab::isInEditMode));
		Workbench.key(HotKey.SAVE);
		assertFalse(Workbench.fx(tab::isInEditMode));
		Workbench.key(HotKey.EDIT);
		assertTrue(Workbench.fx(tab::isInEditMode));
		// While the tab holds the lock, a direct lockIcons gets null.
		assertNull(icons.lockIcons());
		// CANCEL_RELOAD takes the tab out of edit mode.
		Workbench.key(HotKey.CANCEL_RELOAD);
		assertFalse(Workbench.fx(tab::isInEditMode));
		// The Environments tab closed by its x (JavaFX reports the close after the icons tab is selected again)
		Workbench.fx(() -> {
			EnvironmentsEntity environments = FolderEntityFactory.createEnvironmentsEntity(root);
			environments.setDomainId(1L);
			Workbench.bean(EditorTabs.class).addEnvironmentsTab(environments);
			return null;
		});
		Workbench.waitFor(() -> tabs.getSelectionModel().getSelectedItem() instanceof TransformationDatabasesTab);
		Workbench.fx(() -> {
			Tab environments = tabs.getSelectionModel().getSelectedItem();
			// Removing the tab from the list does not fire CLOSED_EVENT, so the event is fired by
			// hand, as the tab's x button would fire it.
			tabs.getTabs().remove(environments);
			Event.fireEvent(environments, new Event(Tab.CLOSED_EVENT));
			return null;
		});
		// After the close, F4 must still reach the icons tab and enter edit mode; the final cancel
		// leaves it again.
		Workbench.key(HotKey.EDIT);
		assertTrue(Workbench.fx(tab::isInEditMode));
		Workbench.key(HotKey.CANCEL_RELOAD);
	}
}
