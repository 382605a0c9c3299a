package de.galvevel.workbench.settings;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.galvevel.workbench.gui.status.UsedClassCount;
import de.galvevel.workbench.gui.status.UsedObjectsHistogram;

/**
 * The class histogram of this JVM, filtered by the minimum count, as the used-objects view shows it.
 */
class UsedObjectsTest {

	@Test
	void histogramListsTheClassesAboveTheMinimumCount() throws Exception {
		// The histogram is of this running JVM, so java.lang.String is expected in it.
		List<UsedClassCount> rows = UsedObjectsHistogram.load();
		assertTrue(rows.stream().anyMatch(r -> r.className().equals("java.lang.String")), rows.toString());
		List<UsedClassCount> visible = UsedObjectsHistogram.atLeast(rows, 100);
		assertFalse(visible.isEmpty());
		assertTrue(visible.stream().allMatch(r -> r.instances() >= 100));
	}
}
