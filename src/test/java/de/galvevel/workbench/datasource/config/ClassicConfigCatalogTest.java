/*
 * Starts the workbench, takes the config catalog ConfigModel hands out and checks that it is the
 * classic implementation. The catalog's environment list is then compared with fixed names, and
 * the rights granted to the current OS system and user are split by the TransDb id they belong to,
 * 0 or 1. The two id sets together must account for every right that Right lists.
 */
package de.galvevel.workbench.datasource.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.RightFromUserLoginJoin;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.os.OSInfo;
import de.galvevel.workbench.testsupport.Workbench;

/**
 * The repository paths the start rests on: the config catalog's environments and the user's rights,
 * read from the shipped schema and the stand-in's seed.
 */
class ClassicConfigCatalogTest {

	@Test
	void environmentsAndRightsOfTheStart() throws Exception {
		Workbench.start();
		ConfigCatalog catalog = ConfigModel.getConfigCatalog();
		// The later checks hold only for this implementation, so its type is asserted before
		// anything is read.
		assertTrue(catalog instanceof ClassicConfigCatalog);

		List<TransDbConnection> environments = catalog.listEnvironments();
		assertEquals(List.of("TransDB", "ProdDB"), environments.stream().map(TransDbConnection::getName).toList());
		// The first environment's URL must equal the one Workbench.jdbcUrl() reports for the
		// running test setup.
		assertEquals(Workbench.jdbcUrl(), environments.get(0).getUrl());

		List<RightFromUserLoginJoin> rights = catalog.listRightsBySystemAndUser(OSInfo.getSystem(), OSInfo.getUserName());
		// Rights with TransDb id 0 count as rights on the config DB and those with id 1 as rights
		// on the TransDB; rights under any other id fall into neither set.
		Set<Long> onConfigDb = rights.stream().filter(r -> r.getTransDbId() == 0).map(r -> r.getMappedPK().getId())
				.collect(Collectors.toSet());
		Set<Long> onTransDb = rights.stream().filter(r -> r.getTransDbId() == 1).map(r -> r.getMappedPK().getId())
				.collect(Collectors.toSet());
		assertTrue(onConfigDb.contains(Right.ADMIN_AUTHORIZATION_UPDATE.getId()), onConfigDb.toString());
		assertTrue(onTransDb.contains(Right.EDITOR_TRANSFORMATIONS_SHEET_CREATE.getId()), onTransDb.toString());
		// The two set sizes are summed, so a right missing from both sets, or granted under
		// another TransDb id, lowers the sum below the number of all rights.
		assertEquals(Right.getAllRights().size(), onConfigDb.size() + onTransDb.size());
	}
}
