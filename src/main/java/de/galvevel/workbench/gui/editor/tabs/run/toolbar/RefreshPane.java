package de.galvevel.workbench.gui.editor.tabs.run.toolbar;

import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Contains the refresh button, the countdown and a progress indicator.
 */
public class RefreshPane extends StackPane {

	private Text refreshCountdown;
	private Button refreshButton;
	private ProgressIndicator progressIndicator;


	/**
	 * Create the refresh control.
	 *
	 * @param refreshAction Action triggered for refreshing the data.
	 * @param disableRefreshButton If the button should be disabled or not.
	 */
	public RefreshPane(final EventHandler<ActionEvent> refreshAction, final boolean disableRefreshButton) {
		refreshCountdown = new Text();
		// A monospace font keeps the countdown the same width as the digits change.
		refreshCountdown.setFont(Font.font("'Consolas', monospace"));
		refreshButton = createMenuButton(refreshAction, Icon.EDITORRELOAD, "Refresh", disableRefreshButton);

		progressIndicator = new ProgressIndicator();
		progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
		progressIndicator.setVisible(false);

		setPrefWidth(40);

		// All three children share one spot in the stack; the state methods below choose which one
		// is visible, and the progress indicator is drawn on top.
		getChildren().setAll(refreshButton, refreshCountdown, progressIndicator);
	}



	/**
	 * Sets the display to a loading animation instead of the countdown.
	 */
	public void setLoadingAnimation() {
		// Each state method sets all three visibilities so that exactly one child shows.
		refreshCountdown.setVisible(false);
		refreshButton.setVisible(false);
		progressIndicator.setVisible(true);
	}


	/**
	 * Updates the countdown text of the refresh pane.
	 *
	 * @param seconds Seconds for the countdown display in the GUI.
	 */
	public void updateCountdown(int seconds) {
		refreshCountdown.setVisible(true);
		refreshButton.setVisible(false);
		progressIndicator.setVisible(false);
		// Pads to at least two digits, e.g. 5 gives "05 sec." and 300 gives "300 sec.".
		refreshCountdown.setText(String.format("%02d", seconds) + RefreshIntervalComboBox.SECONDS_PREFIX);
	}


	/**
	 * Reset the countdown and show the button again (e.g. if loading failed).
	 */
	public void resetAndShowButton() {
		refreshCountdown.setVisible(false);
		refreshButton.setVisible(true);
		progressIndicator.setVisible(false);
	}


	/**
	 * Switch to read-only mode: the refresh button is shown but disabled.
	 */
	public void readOnlyMode() {
		resetAndShowButton();
		// Nothing in this class enables the button again afterwards, and resetAndShowButton keeps
		// it disabled.
		refreshButton.setDisable(true);
	}


	/**
	 * Changes the action when the refresh button is pressed.
	 *
	 * @param refreshAction The new event handler to be set for the refresh button.
	 */
	public void setRefreshAction(final EventHandler<ActionEvent> refreshAction) {
		// Replaces the handler given in the constructor, so a reused pane calls the current
		// owner's action.
		refreshButton.setOnAction(refreshAction);
	}


	private Button createMenuButton(final EventHandler<ActionEvent> action, final Icon icon, final String tooltip,
			final boolean disable) {
		Button btnMenu = new Button();
		btnMenu.setOnAction(action);
		ImageView imgMenu = new ImageView();
		imgMenu.setImage(IconService.getIconAsImage(IconSize.PIX32, icon));
		imgMenu.setFitHeight(32.0);
		imgMenu.setFitWidth(32.0);
		// Clicks on transparent pixels of the icon still hit the button.
		imgMenu.setPickOnBounds(true);
		imgMenu.setPreserveRatio(true);
		btnMenu.setGraphic(imgMenu);
		btnMenu.setTooltip(new BeautyToolTip(tooltip));
		btnMenu.setDisable(disable);
		return btnMenu;
	}
}
