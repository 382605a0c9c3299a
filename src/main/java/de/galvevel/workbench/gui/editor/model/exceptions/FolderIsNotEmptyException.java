/*
 * Checked exception with a fixed message reporting that a folder is not empty.
 */
package de.galvevel.workbench.gui.editor.model.exceptions;

public class FolderIsNotEmptyException extends Exception {

	private static final long serialVersionUID = 1L;

	public FolderIsNotEmptyException() {
		super("Folder is not empty!");
	}

}
