/*
 * Requests a single-file export script for one folder over that folder's own connection and saves
 * it through a .dsr save dialog. Before saving, the line endings are adapted to the local OS, and
 * the file is written in the encoding the server reports. A payload that cannot be decoded is
 * rethrown as a DatasqillException. Errors from the server call pass through to the caller
 * unchanged. Write failures are only logged and shown, and a cancelled dialog just logs.
 */
package de.galvevel.workbench.gui.editor.export.folder;

import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.exportsheetscript.ExportSheetScriptResponsePayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportTransformationFolderScriptRequestPayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.gui.controls.PersistentFileChooser;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.util.FilenameUtils;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.os.EOLConverter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import org.springframework.stereotype.Component;

/**
 * Handler for folder script export from frontend
 */
@Component
public class FolderScriptExport {


	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(FolderScriptExport.class.getName());


	/**
	 * Server call to request folder export script.
	 * Shows a file save dialog to save the script to a file.
	 *
	 * @param folder      sheet or artifact folder to export
	 * @param withContent passed to the server as the export's content flag
	 */
	public void showExportFoldersDialog(Folder folder, boolean withContent) throws DatasqillException {
		// This flag is always sent as true, and the response is handled as one script written to
		// one file.
		final boolean singleFile = true;
		// The folder and its mapped key must be non-null, because nothing here catches a null. The
		// id is reused in the error target if the write fails.
		final long folderId = folder.getMappedPK().getId();
		// This call sits outside any try, so its exceptions go straight to the caller.
		final ServerResponse response = folder.getDbConnection().callServer(
				new ServerRequest(ServerCommand.EXPORT_TRANSFORMATION_FOLDER_SCRIPT,
						(new ExportTransformationFolderScriptRequestPayload(folderId, withContent, singleFile))));
		ExportSheetScriptResponsePayload responsePayload;

		try {
			responsePayload = response.getPayload(ExportSheetScriptResponsePayload.class);
		} catch (IOException e) {
			// An IOException from decoding is wrapped as an unexpected IO error so the method only
			// needs to declare DatasqillException.
			DatasqillError datasqillError = new DatasqillError(
					DatasqillErrorID.ERR_UNEXPECTED_IO_ERROR,
					"gui",
					"show export Folder",
					this.getClass().getName(),
					e);

			throw new DatasqillException(datasqillError);
		}

		String script = responsePayload.getSheetScript();
		// If Java does not know this encoding name, opening the writer throws an
		// UnsupportedEncodingException, which is an IOException, so it lands in the same catch as
		// a write failure.
		String fileEncoding = responsePayload.getFileEncoding();

		// --- Select file to save script
		PersistentFileChooser persistentFileChooser = new PersistentFileChooser("Export folders", getClass());
		FileChooser saveFileDialog = persistentFileChooser.getFileChooser();

		// -- set filter
		saveFileDialog.getExtensionFilters().add(new FileChooser.ExtensionFilter("datasqill Repository Files (*.dsr)", "*.dsr"));
		// The catch-all filter is added after the .dsr filter, so .dsr is listed first.
		saveFileDialog.getExtensionFilters().add(new FileChooser.ExtensionFilter("All files (*.*)", "*.*"));

		// -- set current filename
		saveFileDialog.setInitialFileName(FilenameUtils.removeExtensionSuffix(folder.getName() + ".dsr", "dsr"));

		// -- show dialog to select file
		File file = persistentFileChooser.showSaveDialog();

		// A null file means the user cancelled, and nothing is written.
		if (file == null) {
			LOGGER.info("No file selected!");

			return;
		}

		// --- adjust EOL character
		String convertedScript = EOLConverter.convertToLocalOS(script);

		// --- save
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
				fileEncoding))) {
			writer.write(convertedScript);
		} catch (final IOException e) {
			// For example, a folder titled "Sales" with id 42 gives the target "Sales (#42)".
			final String target = folder.getTitle() + " (#" + folderId + ")";

			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Export folder", target, e);
		}
	}
}
