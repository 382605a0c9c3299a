/*
 * Checked exception with a fixed message reporting a sheet blocked for editing.
 */
package de.galvevel.workbench.gui.editor.model.exceptions;

public class SheetIsBlockedException extends Exception {

	private static final long serialVersionUID = 1L;

	public SheetIsBlockedException() {
		super("Sheet is blocked for editing!");
	}

}
