package de.galvevel.workbench.gui.controls.progresspane;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * This class is used to display a progress indicator at the bottom of the dialog to show some progress
 * information. The class will be placed inside the BorderPane at the bottom.
 * To use it you need add it to the parent form (e.g., BorderPane) like this:
 * <p>
 * <pre>
 * {@code<BorderPane fx:id="rootNode" xmlns="http://javafx.com/javafx" xmlns:fx="http://javafx.com/fxml/1">
 *    <bottom>
 *       <ProgressPane fx:id="progressPane"/>
 *    </bottom>
 * </BorderPane>}
 * </pre>
 * <p>
 * You will need expose this instance to your controller code by adding the statement {@code fx:id="progressPane"}.
 * This will automatically initialize and connect the object to the variable in your controller code.
 */
public class ProgressPane extends StackPane {
  /**
   * This region is used as an opaque layer to block any user actions to this screen. This is the therefore the
   * modal layer while a progress is running.
   */
  private Region opaqueLayer;

  /**
   * This VBox contains the texts and progressbar or indicator to display the current progress. This also adds some
   * spacing around the elements to allow for the opaque background to be visible.
   */
  private VBox vboxPbText;

  /**
   * The ProgressBar is not visible until a mode is switched on.
   * This allows the progress pane to switch between a big spinning circle (indicator) or a classical progress bar.
   */
  private ProgressBar pb;
  /**
   * The ProgressIndicator is not visible until a mode is switched on.
   * This allows the progress pane to switch between a big spinning circle (indicator) or a classical progress bar.
   */
  private ProgressIndicator pi;

  /**
   * This label is used to display details about the current process state. This is in addition to the progress display
   * and can be used to display action details of the worker task.
   */
  private Label text;

  /**
   * This internal enum allows switching between the progress bar and the progress indicator.
   * The indicator will be a large spinning circle, while the bar will be a classic rectangle.
   */
  public enum ProgressMode {
    /**
     * Select a <code>ProgressBar</code>option.
     */
    BAR,
    /**
     * Select a <code>ProgressIndicator</code> option.
     */
    INDICATOR
  }

  // Controller data...
  /**
   * Indicates the modal state of this pane. If it is modal it will block input to the current window.
   */
  private boolean modal = false;

  // Flags...
  /**
   * This flag indicates, whether we already initialized those objects.
   * In this case this flag is true, false otherwise.
   */
  private boolean initialized = false;


  /**
   * Updates the message only.
   *
   * @param text The new message text to be displayed in addition to the progress bar.
   */
  public void updateMessage(final String text) {
    // The label is only created by the first modal() call, so calling this earlier throws a
    // NullPointerException.
    this.text.setText(text);
  }


  /**
   * Updates the progress bar and the message text.
   *
   * @param barProgress The new progress value for the progress bar.
   * @param text        The new message text to be displayed in addition to the progress bar.
   */
  public void updateProgress(final double barProgress, final String text) {
    // Like updateMessage, this needs a prior modal() call. In INDICATOR mode the bar is hidden, so
    // the value is stored but not shown.
    this.pb.setProgress(barProgress);
    this.text.setText(text);
  }


  /**
   * Activate the progress pane. From now on the progress pane cannot be hidden and the pointer cannot be used
   * until further notice.
   *
   * @param info         Information string displayed to the user.
   * @param progressMode What type of progress to display (bar or indicator)?
   */
  public void modal(final String info, final ProgressMode progressMode) {
    // This must run before the visibility switches below, because the bar and indicator only exist
    // after the first initOverlay call.
    initOverlay(info);
    // A null mode throws a NullPointerException here. Any mode other than BAR shows the indicator.
    final var barMode = progressMode.equals(ProgressMode.BAR);
    pb.setVisible(barMode);
    pi.setVisible(!barMode);
    addModalLayer();
  }


  /**
   * Add the modal layers to the scene graph.
   */
  private void addModalLayer() {
    // StackPane draws later children on top, so the opaque layer goes in first and the text box
    // sits above it.
    getChildren().add(opaqueLayer);
    getChildren().add(vboxPbText);
    modal = true;
  }


  /**
   * Remove the progress panel and the overlay from the scene again.
   */
  public void unModal() {
    // Both layers are removed, so the pane no longer blocks input.
    getChildren().remove(vboxPbText);
    getChildren().remove(opaqueLayer);
    modal = false;
  }


  /**
   * Initialize the overlay components. This is a container with a large label in the center and a progress bar below
   * this label.
   *
   * @param info Information string displayed to the user.
   */
  private void initOverlay(final String info) {
    // On the first call the pane must already be in a scene, because getScene() is used to attach
    // the stylesheet to that scene.
    if (!initialized) {
      // The stylesheet is resolved relative to this class's package. If the file is missing,
      // getResource returns null and toExternalForm throws.
      getScene().getStylesheets().add(ProgressPane.class.getResource("progresspane.css").toExternalForm());
      opaqueLayer = new Region();
      opaqueLayer.getStyleClass().add("overlay-background");

      text = new Label(info);
      text.getStyleClass().add("overlay-text");

      // The bar starts at 0. The indicator, built without a value, is indeterminate and spins.
      this.pb = new ProgressBar(0);
      pi = new ProgressIndicator();

      vboxPbText = new VBox(5.0);
      vboxPbText.setAlignment(Pos.CENTER);
      vboxPbText.getChildren().addAll(new Node[]{text, pb, pi});
      initialized = true;
    } else {
      // On reuse only the text and the bar are reset. The indicator keeps whatever progress it
      // had.
      text.setText(info);
      this.pb.setProgress(0);
    }
  }


  /**
   * Get the modal dialog status of this panel.
   *
   * @return The modal dialog status. This is <code>true</code>, in case this panel is displayed and modal.
   * In any other case it is <code>false</code>.
   */
  public boolean isModal() {
    return modal;
  }
}
