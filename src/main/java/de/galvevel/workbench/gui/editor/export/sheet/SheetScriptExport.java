package de.galvevel.workbench.gui.editor.export.sheet;

import de.galvevel.datasqill.entity.exportsheetscript.ExportConnectionScriptRequestPayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportDeletedSheetScriptRequestPayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportDeletedSheetScriptResponsePayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportSheetScriptRequestPayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportSheetScriptResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.gui.controls.PersistentFileChooser;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.util.FilenameUtils;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.os.EOLConverter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import org.springframework.stereotype.Component;

/**
 * Handler for sheet script export from frontend
 */
@Component
public class SheetScriptExport {


	/**
	 * Logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(SheetScriptExport.class.getName());

	/**
	 * Shows a file save dialog to save a script to a file.
	 *
	 * @param sheet        Currently displayed sheet or null
	 * @param script       The script to save in the file
	 * @param fileName     Proposed file name
	 * @param fileEncoding Name of the file encoding to use
	 * @return true if OK, false if the dialog was canceled
	 */
	private boolean showSaveScriptDialog(Sheet sheet, String script, String fileName, String fileEncoding)
			throws Exception {
		// Shared by the sheet, deleted-sheet and connections exports; only the caller-supplied
		// name, sheet and encoding differ.
		PersistentFileChooser persistentFileChooser = new PersistentFileChooser("Save As", SheetScriptExport.class);
		FileChooser fileChooser = persistentFileChooser.getFileChooser();
		fileChooser.setTitle("Save As");
		File file;
		String fileExtension = null;

		if (fileName != null && !fileName.isEmpty()) {
			// --- The file name is already set
			final int dotIndex = fileName.lastIndexOf('.');

			// Only the text after the last dot is taken as the extension, so "Sales.v2.dsr" gives
			// "dsr". A name starting with its only dot, such as ".dsr", gets no extension and no
			// filter.
			if (dotIndex > 0) {
				fileExtension = fileName.substring(dotIndex + 1);
			}
		} else if (sheet != null) {
			// --- No file name is set, a sheet is displayed
			fileName = sheet.getTitle() + ".dsr";
			fileExtension = "dsr";
		} else {
			// --- No file name is set. Probably connections have been selected
			fileName = "connections.dsr";
			fileExtension = "dsr";
		}

		// --- Provide a filter for the file's extension
		if (fileExtension != null && !fileExtension.isEmpty()) {
			final FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(fileExtension.toUpperCase() +
					" (*." + fileExtension + ")",
					"*." + fileExtension);
			// The extension filter is added before "All Files", so it comes first in the list.
			fileChooser.getExtensionFilters().add(filter);
			fileName = FilenameUtils.removeExtensionSuffix(fileName, fileExtension);
		}

		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files (*.*)", "*.*"));

		// --- Set current name
		fileChooser.setInitialFileName(fileName);

		// --- show save dialog ---
		file = persistentFileChooser.showSaveDialog();

		// A cancelled dialog returns false without writing anything.
		if (file == null) {
			return false;
		}

		OutputStreamWriter fileWriter = null;
		try {
			BufferedWriter output;

			// --- adjust EOL character
			String tmpSQL = EOLConverter.convertToLocalOS(script);


			// --- save ---
			if (fileEncoding != null && !fileEncoding.isEmpty()) {
				try {
					fileWriter = new OutputStreamWriter(new FileOutputStream(file), fileEncoding);
				} catch (final UnsupportedEncodingException e) {
					// An unknown encoding name is reported and the file is written with the
					// platform default charset instead of aborting the save.
					DialogDefault.infoDialog(
							"Unsupported Encoding: \"" + fileEncoding + "\".\nSaving with Default Encoding \"" +
									Charset.defaultCharset() + "\"...");

					fileWriter = new FileWriter(file, false);
				}
			} else {
				// With no encoding from the server, FileWriter uses the platform default charset.
				fileWriter = new FileWriter(file, false);
			}

			output = new BufferedWriter(fileWriter);
			output.write(tmpSQL);
			// Closing the BufferedWriter also closes the underlying writer, so the explicit close
			// below is needed only on failure.
			output.close();

			return true;
		} catch (Exception e) {
			// close file if possible
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (final Exception throwaway) {
					// Nothing more to handle
				}
			}

			// Connections exports pass no sheet, so the dialog then gets a null target.
			final String target = sheet == null ? null : sheet.getTitle() + " (#" + sheet.getMappedPK().getId() + ")";

			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Export sheet script", target, e);

			// The error is shown here and still rethrown, so callers can see the save failed.
			throw e;
		}
	}

	/**
	 * Asks the server to export the specified sheet and store the sheet script file.
	 *
	 * @param sheet Sheet to export as a server-side script file
	 */
	public void saveExportSheetScriptDialog(Sheet sheet) {

		try {
			// --- send command to get the sheet script from the server ---
			ExportSheetScriptRequestPayload exportSheetScriptRequestPayload = new ExportSheetScriptRequestPayload();
			exportSheetScriptRequestPayload.setSheetId(sheet.getMappedPK().getId());

			ServerResponse response = sheet.getDbConnection().callServer(
					new ServerRequest(ServerCommand.EXPORT_SHEET_SCRIPT, exportSheetScriptRequestPayload));
			ExportSheetScriptResponsePayload payload =
					response.getPayload(ExportSheetScriptResponsePayload.class);
			String script = payload.getSheetScript();

			// The name always ends in ".dsr", so the save dialog derives its extension from it.
			String fileName = sheet.getName() + ".dsr";
			String fileEncoding = payload.getFileEncoding();

			// The returned true or false is ignored; a cancel ends the export silently.
			showSaveScriptDialog(sheet, script, fileName, fileEncoding);
		} catch (Exception ex) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Export sheet script", sheet.getName(), ex);
		}
	}

	/**
	 * Asks the server to export the specified deleted sheet and store the sheet script file.
	 *
	 * @param sheet Sheet to export as a server-side script file:
	 * @return True, if the file was saved, false in case of a cancel dialog
	 * @throws Exception in case of an error
	 */
	public boolean saveExportDeletedSheetScriptDialog(Sheet sheet) throws Exception {
		ServerResponse response = sheet.getDbConnection().callServer(
				new ServerRequest(ServerCommand.EXPORT_DELETED_SHEET_SCRIPT,
						new ExportDeletedSheetScriptRequestPayload(sheet.getMappedPK().getId())));
		ExportDeletedSheetScriptResponsePayload payload =
				response.getPayload(ExportDeletedSheetScriptResponsePayload.class);
		String script = payload.getSheetScript();
		String fileName = payload.getFileName();

		// The server may send no name; then the sheet name plus ".dsr" is used.
		if (fileName == null || fileName.isEmpty()) {
			// --- Set default filename ---
			fileName = sheet.getName() + ".dsr";
		}

		String fileEncoding = payload.getFileEncoding();

		// Unlike the other exports, errors are not caught here and reach the caller, after the
		// save dialog has already shown them.
		return showSaveScriptDialog(sheet, script, fileName, fileEncoding);
	}

	/**
	 * Asks the server to export connections and store them in a script file
	 *
	 * @param tdb Transformation database connection
	 */
	public void saveExportConnectionsScriptDialog(TransDbConnection tdb) {
		try {
			// --- send command to get the connections script from the server ---
			ServerResponse response = tdb
					.callServer(new ServerRequest(ServerCommand.EXPORT_CONNECTIONS_SCRIPT,
							new ExportConnectionScriptRequestPayload()));
			ExportSheetScriptResponsePayload payload =
					response.getPayload(ExportSheetScriptResponsePayload.class);
			String script = payload.getSheetScript();

			String fileEncoding = payload.getFileEncoding();
			// The fixed name makes the save dialog offer a "DSR (*.dsr)" filter.
			String fileName = "connections.dsr";

			//--- Save to specified file
			showSaveScriptDialog(null, script, fileName, fileEncoding);
		} catch (Exception ex) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Export connections script", ex);
		}
	}
}
