/*
 * Editor area for FreeMarker template text, reusing CodeEditorArea with the freemarker-square
 * language mode and the given artifact controller.
 */
package de.galvevel.workbench.gui.editor.tabs.artifact.freemarker;

import de.galvevel.workbench.gui.editor.tabs.artifact.ArtifactContentCTL;
import de.galvevel.workbench.gui.editor.tabs.artifact.CodeEditorArea;

/**
 * Edit an artifact's FreeMarker Template.
 */
public class FreeMarkerTemplateArea extends CodeEditorArea {

	public FreeMarkerTemplateArea(String content, ArtifactContentCTL artifactContentCTL) {
		super(content, artifactContentCTL, "freemarker-square");
	}
}
