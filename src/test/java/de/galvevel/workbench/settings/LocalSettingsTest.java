/*
 * Runs against the one workbench instance that Workbench.start launches per JVM, so the
 * ConfigModel singleton and its settings file are shared with other tests. The test flips
 * followNavigationPath, saves, reads the file back as JSON, and restores the old value before
 * checking the export.
 */
package de.galvevel.workbench.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import de.galvevel.datasqill.json.JsonMapper;
import de.galvevel.workbench.gui.App;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.Property;
import de.galvevel.workbench.testsupport.Workbench;

/**
 * A changed appearance setting is saved to the settings file the program was started with;
 * The export holds the fields of the form, with the additional logging properties.
 */
class LocalSettingsTest {

	@Test
	void savedSettingsGoToTheStartFileAndTheExportHoldsTheFormFields() throws Exception {
		Workbench.start();
		ConfigModel model = ConfigModel.getInstance();
		boolean before = model.followNavigationPath();
		try {
			model.applyFollowNavigationPath(!before);
			model.saveSettings();
			// Reading the file from disk, not from the model, shows that saveSettings wrote the
			// value there.
			JsonNode saved = JsonMapper.objectMapper().readTree(Files.readString(App.getLocalSettingsFile()));
			assertEquals(!before, saved.get("followNavigationPath").asBoolean());
		} finally {
			// Restoring and saving in finally puts the old value back in the shared file even if
			// the assertion fails.
			model.applyFollowNavigationPath(before);
			model.saveSettings();
		}
		String export = model.toCanonicalSettingsJson(false, "", "jdbc:h2:mem:p2", "usr", "", "/tmp/p2", "FINE",
				List.of(new Property("org.h2.level", "WARNING"), new Property("de.level", "FINE")), true, true);
		JsonNode json = JsonMapper.objectMapper().readTree(export);
		assertEquals("FINE", json.at("/logging/logLevel").asText());
		// Two properties were passed, so two entries are expected, and index 0 is the first one
		// given.
		assertEquals(2, json.at("/logging/logProperties").size());
		assertEquals("WARNING", json.at("/logging/logProperties/0/value").asText());
		assertTrue(json.get("useLineStyleArrows").asBoolean());
	}
}
