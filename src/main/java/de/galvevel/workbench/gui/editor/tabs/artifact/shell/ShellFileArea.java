/*
 * Editor area for shell script text, reusing CodeEditorArea with the shell language mode and the
 * given artifact controller.
 */
package de.galvevel.workbench.gui.editor.tabs.artifact.shell;

import de.galvevel.workbench.gui.editor.tabs.artifact.ArtifactContentCTL;
import de.galvevel.workbench.gui.editor.tabs.artifact.CodeEditorArea;

/**
 * Edit or view a shell script file.
 */
public class ShellFileArea extends CodeEditorArea {

	public ShellFileArea(String content, ArtifactContentCTL artifactContentCTL) {
		super(content, artifactContentCTL, "shell");
	}
}
