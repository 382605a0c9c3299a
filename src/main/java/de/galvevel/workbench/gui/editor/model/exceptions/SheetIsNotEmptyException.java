/*
 * Checked exception with a fixed message reporting that a sheet is not empty.
 */
package de.galvevel.workbench.gui.editor.model.exceptions;

public class SheetIsNotEmptyException extends Exception {

	private static final long serialVersionUID = 1L;

	public SheetIsNotEmptyException() {
		super("Sheet is not empty!");
	}

}
