/*
 * Toolbar button that lets the user pick a file from disk, reads its bytes, base64-encodes them
 * and inserts them into the markdown editor at the cursor as an inline HTML img element whose
 * source is a data URL.
 */
package de.galvevel.workbench.gui.controls.dialog.markdown;

import de.galvevel.workbench.gui.controls.PersistentFileChooser;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.img.Icon;

import java.io.File;
import java.io.FileInputStream;
import java.util.Base64;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Toolbar button that inserts a chosen image file as base64 encoded img tag into the markdown editor.
 */
public class MarkdownImageUploadButton extends ToolbarIconButton {

    /**
     * Opening half of the inserted tag: the image is stretched to full width and centered, and the
     * base64 payload follows the data URL prefix directly.
     */
    private static final String IMAGE_PNG_BASE_64_OPEN_TAG = "<img style=\"width:100%;display:block;margin-left:auto;margin-right:auto\" alt=\"image\" src=\"data:image/png;base64,";
    private static final String IMAGE_PNG_BASE_64_END_TAG = "\">";

    /**
     * The tooltip text.
     */
    public static final String TOOLTIP = "add image";

    /**
     * Constructor.
     * 
     * @param markdownCTL the markdown CTL
     */
    public MarkdownImageUploadButton(MarkdownCTL markdownCTL) {
        super(e -> {
            // The file chooser is owned by the parent dialog's window, so setParentDialog must
            // have been called on the controller before the button is clicked.
            Window window = markdownCTL.getParentDialog().getDialogPane().getScene().getWindow();
            PersistentFileChooser persistentFileChooser = new PersistentFileChooser("Open File", MarkdownImageUploadButton.class);
            File selectedFile = persistentFileChooser.showOpenDialog((Stage) window);
            if (selectedFile != null) {
                byte[] byteData = new byte[(int) selectedFile.length()];
                try (FileInputStream fis = new FileInputStream(selectedFile)) {
                    fis.read(byteData);
                } catch (Exception ex) {
                    Platform.runLater(() -> DialogDefault.errorDialog("Upload image", selectedFile.getName(), ex));
                }
                String encodedString = Base64.getEncoder().encodeToString(byteData);
                // The encoded bytes sit between the open and end tags, which gives one line of
                // text for addLineAtCurrentPosition to write into the editor.
                String imageBase64Text = IMAGE_PNG_BASE_64_OPEN_TAG + encodedString + IMAGE_PNG_BASE_64_END_TAG;
                markdownCTL.getCodeEditor().addLineAtCurrentPosition(imageBase64Text);
            }
        }, Icon.IMAGE_UPLOAD, TOOLTIP);
    }

}
