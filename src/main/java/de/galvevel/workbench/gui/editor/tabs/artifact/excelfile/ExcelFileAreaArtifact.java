/*
 * Builds a read-only box with a bold title and a tab pane that ExcelUtil fills from the raw
 * workbook bytes.
 */
package de.galvevel.workbench.gui.editor.tabs.artifact.excelfile;

import de.galvevel.workbench.gui.editor.tabs.artifact.ReadOnlyArtifactContentArea;
import de.galvevel.workbench.gui.util.ExcelUtil;
import de.galvevel.workbench.log.LogUtilities;

import java.io.ByteArrayInputStream;
import java.util.logging.Logger;

import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Shows some Excel file content, read-only.
 */
public class ExcelFileAreaArtifact extends ReadOnlyArtifactContentArea {

	private static final Logger LOGGER = Logger.getLogger(ExcelFileAreaArtifact.class.getName());

	public ExcelFileAreaArtifact(byte[] content) {
		setSpacing(10);
		if (content != null) {
			ByteArrayInputStream fis = new ByteArrayInputStream(content);
			// Null or zero-length content leaves the box with no children.
			if (fis.available() > 0) {
				Label titleLabel = new Label("Excel File Content - (read only):");
				titleLabel.setStyle("-fx-font-weight: bold;");

				TabPane tabPane = new TabPane();
				// A failed preview is logged and reported in a dialog, and the title and tab pane
				// are still added below.
				try {
					ExcelUtil.previewExcel(content, tabPane);
				} catch (Exception e) {
					LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Preview Excel file", e);
				}

				getChildren().addAll(titleLabel, tabPane);
				// Lets the tab pane take all spare height.
				VBox.setVgrow(tabPane, Priority.ALWAYS);
			}
		}
	}
}
