/*
 * Builds and shows a non-modal dialog that creates a new Domain or edits a copy of an existing
 * one, returning it only when OK is pressed. Name, sort key, code, description, icon and JWT token
 * URL are edited in a grid. Listeners keep the sort key, code and description derived from the
 * name until the user changes them, and OK stays disabled while the name, sort key or code is
 * empty. A chosen image file is scaled to a 16x16 PNG and kept as Base64, which the preview
 * decodes and the result converter stores. Blank fields are stored as null.
 */
package de.galvevel.workbench.gui.editor.tree.item.domain;

import de.datasqill.entity.domain.Domain;
import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import javax.imageio.ImageIO;

/**
 * Dialog for creating or editing a {@link Domain}
 *
 */
public final class DomainDialog {
	private static final Logger LOGGER = Logger.getLogger(DomainDialog.class.getName());

	/**
	 * Upper bound on the domain code length; codeFromName and the code text formatter both enforce
	 * it.
	 */
	private static final int CODE_MAX_LEN = 5;

	/**
	 * Edge length in pixels of the stored icon and of its preview.
	 */
	private static final int ICON_SIZE = 16;

	private DomainDialog() {
	}

	/**
	 * Shows a dialog to create a new domain or edit an existing one.
	 *
	 * @param existing existing domain holder (create mode when {@code null})
	 * @return updated domain, or empty if cancelled
	 */
	public static Optional<Domain> show(Domain existing) {
		boolean create = existing == null;
		final Dialog<Domain> dialog = new Dialog<Domain>();
		dialog.setResizable(true);
		dialog.setTitle("");
		dialog.setHeaderText(create ? "Create a new domain" : "Edit domain");
		dialog.initModality(Modality.NONE);
		dialog.initOwner(DialogDefault.getActiveWindow());
		dialog.setGraphic(IconService.getIconAsImageView(IconSize.PIX32, Icon.DB));

		ButtonType okType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(okType, ButtonType.CANCEL);

		String initialName = existing != null ? nullToEmpty(existing.getDomainName()) : "";
		String initialSort = existing != null ? nullToEmpty(existing.getDomainSorting()) : "";
		String initialDescription = existing != null ? nullToEmpty(existing.getDomainDescription()) : "";
		String initialCode = existing != null ? nullToEmpty(existing.getDomainCode()) : "";
		String initialTokenUrl = initialTokenUrlForEditor(existing);
		// One-element array so that the choose and clear button handlers and the result converter
		// can replace the current icon value from inside lambdas.
		String[] iconBase64 = new String[] { existing != null ? existing.getIcon() : null };

		TextField nameField = new TextField(initialName);
		TextField sortByField = new TextField(initialSort);
		TextField descriptionField = new TextField(initialDescription);
		TextField codeField = new TextField(initialCode);
		codeField.setTextFormatter(codeTextFormatter());
		TextField tokenUrlField = new TextField(initialTokenUrl);
		tokenUrlField.setPromptText("empty = primary login server (not persisted)");

		CheckBox sortByName = new CheckBox("Sort by name");
		// While the box is checked, the sort field is disabled and bound to the upper-cased name.
		// Unchecking unbinds it and keeps the last bound text as an editable value.
		sortByName.selectedProperty().addListener((observable, oldValue, newValue) -> {
			sortByField.setDisable(newValue);
			if (Boolean.TRUE.equals(newValue)) {
				sortByField.textProperty().bind(
					Bindings.createStringBinding(
						() -> nullToEmpty(nameField.getText()).toUpperCase(),
						nameField.textProperty()));
			} else {
				sortByField.textProperty().unbind();
			}
		});
		// The listener is added first so that this setSelected call installs the binding at once.
		// For example, name "Sales" with sort "SALES", or with an empty sort, starts in
		// name-derived mode.
		if (initialName.toUpperCase().equals(initialSort) || initialSort.isEmpty()) {
			sortByName.setSelected(true);
		}

		CheckBox codeFromName = new CheckBox("Code from name");
		codeFromName.selectedProperty().addListener((observable, oldValue, newValue) -> {
			codeField.setDisable(newValue);
			if (Boolean.TRUE.equals(newValue)) {
				codeField.textProperty().bind(
					Bindings.createStringBinding(
						() -> codeFromName(nameField.getText()),
						nameField.textProperty()));
			} else {
				codeField.textProperty().unbind();
			}
		});
		// Starts in derived mode when the code is empty or equals what codeFromName gives for the
		// name. For example, name "Sales" with code "SALES" is checked, while code "SLS" is not.
		if (initialCode.isEmpty() || initialCode.equals(codeFromName(initialName))) {
			codeFromName.setSelected(true);
		}

		// The description follows the name while it is empty or still equal to the previous name.
		// Typing "Sales2" over "Sales" turns a description "Sales" into "Sales2", but a
		// description the user wrote is left alone.
		nameField.textProperty().addListener((observable, oldName, newName) -> {
			String description = nullToEmpty(descriptionField.getText());
			if (description.isEmpty() || description.equals(nullToEmpty(oldName))) {
				descriptionField.setText(nullToEmpty(newName));
			}
		});
		if (initialDescription.isEmpty() && !initialName.isEmpty()) {
			descriptionField.setText(initialName);
		}

		ImageView iconPreview = new ImageView();
		iconPreview.setFitWidth(ICON_SIZE);
		iconPreview.setFitHeight(ICON_SIZE);
		iconPreview.setPreserveRatio(true);
		iconPreview.setSmooth(true);
		applyIconPreview(iconPreview, iconBase64[0]);
		Button chooseIcon = new Button("Choose…");
		Button clearIcon = new Button("Clear");
		// Cancelling the chooser keeps the current icon. A file that cannot be loaded is logged
		// and reported, and iconBase64 keeps its earlier value because the assignment never
		// happens.
		chooseIcon.setOnAction(event -> {
			FileChooser chooser = new FileChooser();
			chooser.setTitle("Choose domain icon");
			chooser.getExtensionFilters().add(
				new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"));
			File file = chooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
			if (file == null) {
				return;
			}
			try {
				iconBase64[0] = encodeIcon16x16PngBase64(file);
				applyIconPreview(iconPreview, iconBase64[0]);
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "Could not load domain icon from " + file, ex);
				DialogDefault.errorDialog("Load domain icon", file.getName(), ex);
			}
		});
		clearIcon.setOnAction(event -> {
			iconBase64[0] = null;
			applyIconPreview(iconPreview, null);
		});
		HBox iconRow = new HBox(8, iconPreview, chooseIcon, clearIcon);
		iconRow.setAlignment(Pos.CENTER_LEFT);

		Label nameLabel = new Label("Name");
		GridPane.setHalignment(nameLabel, HPos.RIGHT);
		Label sortByLabel = new Label("Sort by");
		GridPane.setHalignment(sortByLabel, HPos.RIGHT);
		Label codeLabel = new Label("Code");
		GridPane.setHalignment(codeLabel, HPos.RIGHT);
		Label descriptionLabel = new Label("Description");
		GridPane.setHalignment(descriptionLabel, HPos.RIGHT);
		Label iconLabel = new Label("Icon");
		GridPane.setHalignment(iconLabel, HPos.RIGHT);
		Label tokenUrlLabel = new Label("JWT Token URL");
		GridPane.setHalignment(tokenUrlLabel, HPos.RIGHT);

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 20, 10, 10));
		grid.add(nameLabel, 0, 0);
		grid.add(nameField, 1, 0);
		grid.add(sortByName, 2, 0);
		grid.add(sortByLabel, 0, 1);
		grid.add(sortByField, 1, 1);
		grid.add(codeLabel, 0, 2);
		grid.add(codeField, 1, 2);
		grid.add(codeFromName, 2, 2);
		grid.add(descriptionLabel, 0, 3);
		grid.add(descriptionField, 1, 3);
		grid.add(iconLabel, 0, 4);
		grid.add(iconRow, 1, 4, 2, 1);
		grid.add(tokenUrlLabel, 0, 5);
		grid.add(tokenUrlField, 1, 5);

		dialog.getDialogPane().setContent(grid);

		Node okButton = dialog.getDialogPane().lookupButton(okType);
		// OK is enabled only when the name, sort and code texts are all non-empty.
		okButton.disableProperty().bind(Bindings.when(nameField.textProperty().isEmpty()
			.or(sortByField.textProperty().isEmpty())
			.or(codeField.textProperty().isEmpty())).then(true).otherwise(false));

		// Deferred so that the focus request runs after the dialog has been shown and laid out.
		Platform.runLater(() -> nameField.requestFocus());

		// Any button other than OK yields null, which showAndWait turns into an empty Optional. On
		// OK a blank description falls back to the trimmed name, and blank sort, code, icon and
		// token URL become null.
		dialog.setResultConverter(button -> {
			if (button != okType) {
				return null;
			}
			Domain result = existing == null ? new Domain() : copyOf(existing);
			String name = nameField.getText().trim();
			result.setDomainName(name);
			String description = trimToNull(descriptionField.getText());
			result.setDomainDescription(description == null ? name : description);
			result.setDomainSorting(trimToNull(sortByField.getText()));
			result.setDomainCode(trimToNull(codeField.getText()));
			result.setIcon(trimToNull(iconBase64[0]));
			String tokenUrl = trimToNull(tokenUrlField.getText());
			result.setTokenUrl(tokenUrl);
			return result;
		});

		// showAndWait blocks until the dialog closes even though the dialog is not modal.
		return dialog.showAndWait();
	}

	/**
	 * Keeps only letters, upper-cased, and stops after CODE_MAX_LEN of them. "my-db 01" gives
	 * "MYDB" and "Data Hub" gives "DATAH"; null or empty gives "".
	 */
	static String codeFromName(String name) {
		if (name == null || name.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(CODE_MAX_LEN);
		for (int i = 0; i < name.length() && sb.length() < CODE_MAX_LEN; i++) {
			char c = name.charAt(i);
			if (Character.isLetter(c)) {
				sb.append(Character.toUpperCase(c));
			}
		}
		return sb.toString();
	}

	private static TextFormatter<String> codeTextFormatter() {
		// Returning null drops any edit that would make the text longer than CODE_MAX_LEN, so
		// typing a sixth character has no effect.
		UnaryOperator<TextFormatter.Change> filter = change -> {
			String next = change.getControlNewText();
			if (next == null) {
				return change;
			}
			if (next.length() > CODE_MAX_LEN) {
				return null;
			}
			return change;
		};
		return new TextFormatter<>(filter);
	}

	/**
	 * Falls back to the default DB icon when the value is null, blank or not valid Base64.
	 */
	private static void applyIconPreview(ImageView preview, String base64) {
		if (base64 == null || base64.isBlank()) {
			preview.setImage(IconService.getIconAsImage(IconSize.PIX16, Icon.DB));
			return;
		}
		try {
			byte[] bytes = Base64.getDecoder().decode(base64);
			preview.setImage(new Image(new ByteArrayInputStream(bytes)));
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.WARNING, "Invalid domain icon Base64", e);
			preview.setImage(IconService.getIconAsImage(IconSize.PIX16, Icon.DB));
		}
	}

	/**
	 * ImageIO.read returns null for a format it cannot decode, which is reported as an unsupported
	 * image. The image is drawn into a 16x16 ARGB buffer with bilinear interpolation, stretching
	 * it without keeping its aspect ratio, and is then written as PNG and Base64-encoded.
	 */
	static String encodeIcon16x16PngBase64(File file) throws DatasqillException {
		try {
			BufferedImage source = ImageIO.read(file);
			if (source == null) {
				final DatasqillError error = new DatasqillError(
					DatasqillErrorID.ERR_UNSUPPORTED_IMAGE,
					"gui",
					"Load domain icon",
					"DomainDialog.encodeIcon16x16PngBase64",
					"Unsupported or unreadable image: " + file.getName());
				throw new DatasqillException(error);
			}
			BufferedImage scaled = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = scaled.createGraphics();
			try {
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g.drawImage(source, 0, 0, ICON_SIZE, ICON_SIZE, null);
			} finally {
				// Released in finally so the graphics context is freed even if drawing throws.
				g.dispose();
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(scaled, "png", baos);
			return Base64.getEncoder().encodeToString(baos.toByteArray());
		} catch (DatasqillException e) {
			// Rethrown unchanged so that the general handler below does not wrap the
			// unsupported-image error as a read error.
			throw e;
		} catch (Exception e) {
			throw new DatasqillException(
				DatasqillErrorID.ERR_DURING_READ_FROM_FILE,
				"gui",
				"Load domain icon",
				"DomainDialog.encodeIcon16x16PngBase64",
				e);
		}
	}

	/**
	 * Initial token URL for the editor: the stored URL when set, the primary login server URL when set
	 * but blank, otherwise empty.
	 */
	private static String initialTokenUrlForEditor(Domain existing) {
		if (existing == null || !existing.isTokenUrlSet()) {
			return "";
		}
		if (existing.getTokenUrl() != null && !existing.getTokenUrl().isBlank()) {
			return existing.getTokenUrl().trim();
		}
		return ConfigModel.getInstance().getAuthTokenUrl();
	}

	/**
	 * Builds a separate Domain from every field of src, so edits made in the dialog reach the
	 * caller only through the returned result.
	 */
	private static Domain copyOf(Domain src) {
		return new Domain(
			src.getDomainId(),
			src.getDomainName(),
			src.getDomainDescription(),
			src.getTokenUrl(),
			src.isTokenUrlSet(),
			src.getDomainSorting(),
			src.getDomainCode(),
			src.getIcon());
	}

	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Trims the value and maps a null or whitespace-only value to null: "  " gives null and " a "
	 * gives "a".
	 */
	private static String trimToNull(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}
}
