/*
 * Asks the server for a repository export script for one transformation folder, lets the user
 * choose where to save it, and writes the script there as UTF-8. The steps run in order: server
 * call, payload check, save dialog setup, then the file write. Every failure ends in a logged
 * severe error and a dialog instead of an exception. An empty payload or a cancelled dialog ends
 * the method without writing anything.
 */
package de.galvevel.workbench.gui.editor.export.artifact;

import de.galvevel.datasqill.entity.exportsheetscript.ExportDsRepositoryRequestPayload;
import de.galvevel.datasqill.entity.exportsheetscript.ExportDsRepositoryScriptResponsePayload;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.gui.controls.PersistentFileChooser;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.log.LogUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

/**
 * Service class for exports
 **/
@Service
public class ArtifactFolderExportService {


	/**
	 * Logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(ArtifactFolderExportService.class.getName());

	/**
	 * Exports the specified transformation folders, all subfolders and all sheets in the specified folders.
	 *
	 * @param connection             Repository connection to use
	 * @param transformationFolderId ID of the transformation folder to export
	 * @param name                   Name of the script
	 * @param withContent            Passed to the server as the export's content flag
	 */
	public void exportArtifactsAndFolders(@NonNull final TransDbConnection connection,
										  @NonNull final Long transformationFolderId,
										  final String name,
										  final boolean withContent) {
		// The outer try also covers the server call and payload decoding, so errors from those
		// steps never reach the caller.
		try {
			final ServerRequest request = new ServerRequest(ServerCommand.EXPORT_DS_REPOSITORY_SCRIPT,
					new ExportDsRepositoryRequestPayload(
							transformationFolderId,
							name,
							withContent));
			final ServerResponse response = connection.callServer(request);
			final ExportDsRepositoryScriptResponsePayload responsePayload =
					response.getPayload(ExportDsRepositoryScriptResponsePayload.class);

			// A null payload means there is no script and no file name to use, so the user sees an
			// error and no dialog opens.
			if(responsePayload == null) {
				LogUtilities.logSevereExceptionAndShowDialog(
						LOGGER, "Export artifact folder", "Empty payload from server");

				return;
			}

			final PersistentFileChooser chooser = new PersistentFileChooser("Export responsePayload", getClass());
			final FileChooser fileChooser = chooser.getFileChooser();
			String initialName = responsePayload.getFileName();

			// When the server gives no file name, the connection name is used as a prefix: a
			// connection named "prod" gives "prod-responsePayload.dsdb", and an unnamed one gives
			// "responsePayload.dsdb".
			if(initialName == null) {
				final String suffix = "responsePayload.dsdb";
				final String connectionName = connection.getName();

				if(connectionName != null) {
					initialName = connectionName + "-" + suffix;
				} else {
					initialName = suffix;
				}
			}

			fileChooser.setInitialFileName(initialName);
			// Clearing the list first leaves exactly the two filters below, whatever the chooser
			// held before.
			fileChooser.getExtensionFilters().clear();
			fileChooser.getExtensionFilters().add(
					new FileChooser.ExtensionFilter("DataSqill Repository (*.dsdb)", "*.dsdb"));
			fileChooser.getExtensionFilters().add(
					new FileChooser.ExtensionFilter("All files (*.*)", "*.*"));

			final File file = chooser.showSaveDialog();

			// A null file means the user cancelled the dialog.
			if(file == null) {
				LOGGER.info("No file selected for export");

				return;
			}

			// The encoding is fixed to UTF-8, and try-with-resources closes the file even when the
			// write fails.
			try(BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
				writer.write(responsePayload.getScript());
			}
			catch(final IOException e) {
				// Write errors are reported here under their own title, so they do not reach the
				// outer catch.
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save exported artifact folder", e);
			}
		}
		catch(final Exception e) {
			// Catches any other exception, including unchecked ones, so the method always returns
			// normally.
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Export artifacts and folders", e);
		}
	}

}
