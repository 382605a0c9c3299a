package de.galvevel.workbench.gui.editor.tabs.domain.icons;

import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.log.LogUtilities;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * Dialog for editing an {@link IconEditRow}: name in a text field, icon loaded via a
 * {@link FileChooser} into a preview. The edits are made on a copy that is only handed to the
 * caller on OK, so Cancel leaves the source row untouched. With an owner tab the dialog is
 * attached to that tab and tracked by it.
 */
final class IconEditDialog {

    private static final Logger LOGGER = Logger.getLogger(IconEditDialog.class.getName());

    private IconEditDialog() {
        // utility class
    }

    /**
     * Returns at once because show() does not wait. onConfirmed may be null, and it runs later
     * only on OK with a loaded icon.
     */
    static void show(EditorTab<?> ownerTab, IconEditRow source, boolean isNew, Consumer<IconEditRow> onConfirmed) {
        // All edits go to this copy. The source is read only for the title.
        IconEditRow draft = copyOf(source);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(isNew
                ? "Add Icon"
                : "Edit Icon \"" + nullToEmpty(source.getName()) + "\"");

        TextField nameField = new TextField(draft.getName());
        nameField.setPrefWidth(320);

        // Fixed-size, click-to-load preview: the whole frame is the button. The image is scaled
        // to fit into 64x64 keeping its aspect ratio.
        ImageView preview = new ImageView();
        preview.setFitWidth(64);
        preview.setFitHeight(64);
        preview.setPreserveRatio(true);
        preview.setImage(draft.getPreview());

        Label placeholder = new Label("Click to\nload image");
        placeholder.setStyle("-fx-text-alignment: center; -fx-text-fill: #666;");
        placeholder.setAlignment(Pos.CENTER);
        // Hide the "load image" hint once an image is present, show it again when the image is cleared.
        placeholder.visibleProperty().bind(preview.imageProperty().isNull());
        // Binding managed to visible makes the hidden hint take no layout space.
        placeholder.managedProperty().bind(placeholder.visibleProperty());

        // The placeholder is stacked below the preview.
        StackPane previewClick = new StackPane(placeholder, preview);
        // A 72x72 frame around the 64x64 preview leaves (72 - 64) / 2 = 4 px on each side.
        previewClick.setPrefSize(72, 72);
        previewClick.setMinSize(72, 72);
        previewClick.setAlignment(Pos.CENTER);
        previewClick.setStyle("-fx-border-color: #999; -fx-border-style: dashed; -fx-border-width: 1; -fx-cursor: hand;");
        Tooltip.install(previewClick, new BeautyToolTip("Click to load image from file"));
        // The window is looked up at click time, and the file chooser is owned by it.
        previewClick.setOnMouseClicked(e -> loadFile(
                dialog.getDialogPane().getScene().getWindow(), draft, nameField, preview));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10));
        grid.add(new Label("Name"), 0, 0);
        grid.add(nameField, 1, 0);
        grid.add(new Label("Icon"), 0, 1);
        grid.add(previewClick, 1, 1);

        dialog.getDialogPane().setContent(new VBox(grid));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // OK is only enabled once a name is entered; a missing icon is rejected when the dialog closes.
        Node okButton = dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Only an empty field disables OK. A whitespace-only name passes and is trimmed to "" on
        // confirm.
        okButton.disableProperty().bind(nameField.textProperty().isEmpty());

        // Without an owner tab, modality and owner stay at their defaults and nothing tracks the
        // dialog.
        if (ownerTab != null) {
            dialog.initModality(Modality.NONE);
            dialog.initOwner(ToolBarDialog.ownerWindowForTab(ownerTab));
            ownerTab.trackDialog(dialog);
        }
        // Runs however the dialog is closed. Any result other than OK discards the draft.
        dialog.setOnHidden(e -> {
            if (dialog.getResult() != ButtonType.OK) {
                return;
            }
            // Without a loaded icon the draft is not accepted.
            if (draft.getIconBase64() == null || draft.getIconBase64().isBlank()) {
                // The dialog is already hidden here, so the entered name is dropped after the
                // error is shown.
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save icon",
                        new IllegalArgumentException("Please click the icon area to load an image file."));
                return;
            }
            // The name is copied into the draft only now. Until OK the draft keeps the name it
            // started with.
            draft.setName(nameField.getText().trim());
            if (onConfirmed != null) {
                onConfirmed.accept(draft);
            }
        });
        dialog.show();
    }

    /**
     * A cancelled chooser (null file) leaves draft, preview and name unchanged.
     */
    private static void loadFile(Window owner, IconEditRow draft, TextField nameField, ImageView preview) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Load icon image");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Images", "*.png", "*.gif", "*.jpg", "*.jpeg", "*.bmp"),
                new FileChooser.ExtensionFilter("All files", "*.*"));
        File file = chooser.showOpenDialog(owner);
        if (file == null) {
            return;
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // setIconBase64 also rebuilds the draft's preview, so the preview is read after it.
            draft.setIconBase64(Base64.getEncoder().encodeToString(bytes));
            preview.setImage(draft.getPreview());
            // Auto-name from the file's base name if the name is empty, blank or the
            // "New icon" placeholder.
            String current = nameField.getText();
            if (current == null || current.isBlank() || "New icon".equals(current)) {
                String fileName = file.getName();
                int dot = fileName.lastIndexOf('.');
                // "logo.png" becomes "logo", and "a.tar.gz" becomes "a.tar". ".hidden", where the
                // dot is at 0, and "README" stay as they are.
                nameField.setText(dot > 0 ? fileName.substring(0, dot) : fileName);
            }
        }
        catch (Exception e) {
            // If reading fails, the draft keeps its previous icon, because it is changed only
            // after the read succeeds.
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load icon file", e);
        }
    }

    private static IconEditRow copyOf(IconEditRow source) {
        // Rows with an id are copied through ElementIcon so the id is kept. Other rows copy name
        // and Base64, and the id stays null.
        if (source.getIconId() != null) {
            return new IconEditRow(source.toElementIcon());
        }
        return new IconEditRow(source.getName(), source.getIconBase64());
    }

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }
}
