package de.galvevel.workbench.gui.iconlib;

import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.stage.Stage;

/**
 * Controller for the icon library dialog. close() dereferences the stage, so setStage must run
 * before any button can close the dialog.
 */
public class IconBrowserController implements Initializable {

	private static final String EDIT_TOOL_TIP = "Edit the entries in the icon library";
	private static final String SAVE_TOOL_TIP = "Save all changes to the icon library";
	private static final String CANCEL_TOOL_TIP = "Cancel all changes and close the dialog";
	private static final String INSERT_TOOL_TIP = "Add new icon to icon library";
	private static final String DELETE_TOOL_TIP = "Delete selected icon from icon library";

	@FXML
	private ToolBar toolbar;
	@FXML
	private TableView<?> iconTable;

	private Button editButton;
	private Button saveButton;
	private Button cancelButton;
	private Button insertRowButton;
	private Button deleteRowButton;

	private Stage iconBrowser;

	/**
	 * Initialize the controller
	 */
	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		// The buttons must exist before setState below, which dereferences every one of them.
		editButton = createButton(e -> handleEdit(), Icon.EDIT, EDIT_TOOL_TIP);
		saveButton = createButton(e -> handleSave(), Icon.EDITORCOMMIT, SAVE_TOOL_TIP);
		cancelButton = createButton(e -> handleCancel(), Icon.CANCEL, CANCEL_TOOL_TIP);
		insertRowButton = createButton(e -> handleInsertRow(), Icon.TABLE_INS_ROW, INSERT_TOOL_TIP);
		deleteRowButton = createButton(e -> handleDeleteRow(), Icon.TABLE_DEL_ROW, DELETE_TOOL_TIP);

		toolbar.getItems().addAll(editButton, saveButton, cancelButton, new Separator(Orientation.VERTICAL), insertRowButton,
				deleteRowButton);

		// The dialog starts in view mode, where only Edit and Cancel are enabled.
		setState(State.VIEW_STATE);
	}

	/**
	 * Called when the "Edit" button is clicked.
	 * Enables the editing functions.
	 */
	void handleEdit() {
		setState(State.EDIT_STATE);
	}

	/**
	 * Called when the "Save" button is clicked.
	 * Closes the dialog.
	 */
	void handleSave() {
		close();
	}

	/**
	 * Called when the "Cancel" button is clicked.
	 * Closes the dialog.
	 */
	void handleCancel() {
		close();
	}

	/**
	 * Close the dialog window.
	 */
	private void close() {
		iconBrowser.hide();
		// Resetting to view mode means that reopening the same stage starts read-only again.
		setState(State.VIEW_STATE);
	}

	/**
	 * Called when the "Insert Row" button is clicked.
	 * Currently does nothing.
	 */
	void handleInsertRow() {
	}

	/**
	 * Called when the "Delete Row" button is clicked.
	 * Currently does nothing.
	 */
	void handleDeleteRow() {
	}

	/**
	 * Create a button with the given action, icon and tooltip text.
	 *
	 * @param action handler for the buttons action event
	 * @param icon icon to display on the button
	 * @param tooltip tooltip text to display on hover
	 * @return the created button
	 */
	private Button createButton(final EventHandler<ActionEvent> action, final Icon icon, final String tooltip) {
		final Button button = new Button();
		button.setOnAction(action);
		final ImageView imgMenu = new ImageView();
		imgMenu.setImage(IconService.getIconAsImage(IconSize.PIX32, icon));
		// The fit box matches the 32-pixel icon size. Because the aspect ratio is preserved, a
		// non-square image is scaled to fit inside it rather than stretched.
		imgMenu.setFitHeight(32.0);
		imgMenu.setFitWidth(32.0);
		// Clicks on transparent pixels still count as hits on the image.
		imgMenu.setPickOnBounds(true);
		imgMenu.setPreserveRatio(true);
		button.setGraphic(imgMenu);

		button.setTooltip(new BeautyToolTip(tooltip));

		return button;
	}

	/**
	 * Set the dialog's state.
	 * Enable/disable the buttons accordingly.
	 *
	 * @param state view or edit state
	 */
	private void setState(final State state) {
		switch (state) {
		case VIEW_STATE:
			editButton.setDisable(false);
			saveButton.setDisable(true);
			cancelButton.setDisable(false);
			insertRowButton.setDisable(true);
			deleteRowButton.setDisable(true);
			break;

		case EDIT_STATE:
			editButton.setDisable(true);
			saveButton.setDisable(false);
			cancelButton.setDisable(false);
			insertRowButton.setDisable(false);
			deleteRowButton.setDisable(false);
			break;

		// Unreachable while State has only these two constants.
		default:
			break;
		}
	}

	/**
	 * Setter for the stage, so we can close the window from within this controller.
	 *
	 * @param iconBrowser stage containing the dialog window
	 */
	public void setStage(final Stage iconBrowser) {
		this.iconBrowser = iconBrowser;

		// The stage must already have a scene; otherwise this is null and the next line throws.
		final Scene scene = iconBrowser.getScene();
		// add handler for escape key: close dialog
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE), () -> close());
	}

	private enum State {
		VIEW_STATE, EDIT_STATE
	}
}
