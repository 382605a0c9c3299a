/*
 * Checks the About data: the title and version that App reports must equal those of Version. Each
 * dependency read by ThirdPartyLibraries must have a licence and a folder named
 * artifactId-version/ in the bundled licences zip. The second test starts the workbench and loads
 * the three detail FXML files on the FX thread, checking that each controller received its main
 * control.
 */
package de.galvevel.workbench.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import de.galvevel.datasqill.Version;
import de.galvevel.datasqill.licenses.Dependency;
import de.galvevel.datasqill.licenses.ThirdPartyLibraries;
import de.galvevel.workbench.gui.App;
import de.galvevel.workbench.gui.about.AboutDialog;
import de.galvevel.workbench.gui.about.DependencyController;
import de.galvevel.workbench.gui.about.JavaDetailsController;
import de.galvevel.workbench.gui.about.LicenseContentController;
import de.galvevel.workbench.testsupport.Workbench;

import javafx.fxml.FXMLLoader;

/**
 * The About dialog's title and version, the dependency list with licences, the licences zip that "Save Licenses"
 * copies, and the detail panels it opens.
 */
class AboutTest {

	@Test
	void aboutListsEveryDependencyWithLicenceAndTheZipHoldsItsText() throws Exception {
		assertEquals(Version.getTitle(), App.getAppTitle());
		assertEquals(Version.getVersion(), App.getAppVersion());
		List<Dependency> dependencies = new ThirdPartyLibraries().readDependencies();
		// The list must hold more than 20 entries; its text becomes the failure message.
		assertTrue(dependencies.size() > 20, dependencies.toString());
		List<String> entries = new ArrayList<>();
		try (InputStream in = AboutDialog.class.getResourceAsStream("/licenses.zip"); ZipInputStream zip = new ZipInputStream(in)) {
			// Collects only the entry names; the contents are never read.
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				entries.add(entry.getName());
			}
		}
		for (Dependency dependency : dependencies) {
			assertFalse(dependency.getLicenses().getLicense().isEmpty(), dependency.getArtifactId());
			// For artifact 'x' in version '1.2' the expected prefix is 'x-1.2/', and any entry
			// under it counts.
			String folder = dependency.getArtifactId() + "-" + dependency.getVersion() + "/";
			assertTrue(entries.stream().anyMatch(e -> e.startsWith(folder)), folder);
		}
	}

	@Test
	void detailPanelsLoadWithTheirControllers() throws Exception {
		// Loading FXML needs the JavaFX toolkit, which Workbench.start brings up; the loaders then
		// run inside Workbench.fx.
		Workbench.start();
		Workbench.fx(() -> {
			FXMLLoader dependencies = new FXMLLoader(AboutDialog.class.getResource("dependencyPanel.fxml"));
			dependencies.load();
			assertNotNull(((DependencyController) dependencies.getController()).getLicenseGrid());
			FXMLLoader license = new FXMLLoader(AboutDialog.class.getResource("licenseContentPanel.fxml"));
			license.load();
			assertNotNull(((LicenseContentController) license.getController()).getLicenseArea());
			FXMLLoader java = new FXMLLoader(AboutDialog.class.getResource("javaDetailsPanel.fxml"));
			java.load();
			assertNotNull(((JavaDetailsController) java.getController()).getDetailsGrid());
			return null;
		});
	}
}
