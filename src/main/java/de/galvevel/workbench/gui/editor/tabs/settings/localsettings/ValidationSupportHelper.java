package de.galvevel.workbench.gui.editor.tabs.settings.localsettings;

import org.controlsfx.tools.ValueExtractor;
import org.controlsfx.validation.ValidationSupport;

public class ValidationSupportHelper {

	// True if any registered control currently holds an empty value.
	public static Boolean isInvalidBeforeDisplayed(ValidationSupport vs) {

		// Checks each value's string form. A single empty control is enough to return true.
		return vs.getRegisteredControls().stream()
				.anyMatch(c -> ValueExtractor.getValue(c).toString().isEmpty());
    }
}
