/*
 * Carries total instances and bytes with the per-area breakdown rows.
 */
package de.galvevel.workbench.gui.status;

import java.util.List;

public record UsedObjectReport(long instances, long bytes, List<UsedObjectArea> areas) {
}
