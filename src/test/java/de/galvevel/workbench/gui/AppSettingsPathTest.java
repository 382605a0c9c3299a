/*
 * Checks how App.resolveSettingsPath picks the settings file from the command-line arguments, and
 * what App.isLocalSettingsFileFromArgument reports after each call, which follows the most
 * recently resolved arguments.
 */
package de.galvevel.workbench.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.ConfigJson;

/**
 * Start with another settings file.
 */
class AppSettingsPathTest {

	@Test
	void settingsFileFromArguments() {
		assertEquals(Path.of("/tmp/a.json"), App.resolveSettingsPath(new String[] {"--settings=/tmp/a.json"}));
		assertTrue(App.isLocalSettingsFileFromArgument());
		assertEquals(Path.of("/tmp/b.json"), App.resolveSettingsPath(new String[] {"-x", "--settings", "/tmp/b.json"}));
		// A plain first argument is taken as the path too, the later --other is ignored, and the
		// flag is still set.
		assertEquals(Path.of("c.json"), App.resolveSettingsPath(new String[] {"c.json", "--other"}));
		assertTrue(App.isLocalSettingsFileFromArgument());
	}

	@Test
	void defaultSettingsFileWithoutArgument() {
		assertEquals(ConfigJson.defaultSettingsFile(), App.resolveSettingsPath(new String[] {}));
		assertFalse(App.isLocalSettingsFileFromArgument());
		// An empty value after --settings= falls back to the default file and leaves the flag
		// false, as if no argument had been given.
		assertEquals(ConfigJson.defaultSettingsFile(), App.resolveSettingsPath(new String[] {"--settings=", "-v"}));
		assertFalse(App.isLocalSettingsFileFromArgument());
	}
}
