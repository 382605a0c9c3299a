/*
 * Wraps a controller-backed view in a dialog with Save and Cancel buttons and an optional
 * left-hand button, built once on first showing through CustomDialogPane. Escape, the dialog's
 * close request and the window's close request all go to onClose. onClose asks about unsaved
 * changes while safe close is on and the controller is dirty. The left button and header setters
 * only take effect if they are called before the first showing.
 */
package de.galvevel.workbench.gui.controls.dialog.basedialog;

import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.SaveDiscardCancelButtonType;
import de.galvevel.workbench.gui.frame.FXMLView;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.When;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;

public class OkDialog extends Dialog<ButtonType> {
  private BaseCTL ctl;
  private Button okButton;
  private ButtonType cancelButtonType;
  private ButtonType okButtonType;
  private Button leftButton;
  private String headerText;
  private Node headerGraphic;
  /**
   * When false, onClose skips the unsaved-changes prompt and closes directly.
   */
  private boolean safeClose = true;
  private boolean isInit = false;
  /**
   * Height captured after each showing and restored on later showings.
   */
  private double height = 0;
  
  public OkDialog(String title, FXMLView contentView) {
    this(title, contentView, true);
  }
  
  public OkDialog(String title, FXMLView contentView, boolean borderSpace) {
    super();
    ctl = (BaseCTL) contentView.getPresenter();
    titleProperty()
      .bind(new When(ctl.isDirty()).then(Bindings.concat("*", title))
              .otherwise(title));
    // initialize runs on every showing but builds the pane only the first time.
    setOnShowing(e -> initialize(contentView, borderSpace));
    setOnShown(e -> this.height = this.getHeight());
    getDialogPane().getScene()
      .setOnKeyPressed(event -> {
        if (event.getCode()
              .equals(KeyCode.ESCAPE)) {
          onClose(event);
        }
      });
    // The owner is fixed at construction to whichever window is active at that moment.
    initOwner(DialogDefault.getActiveWindow());
  }
  
  public void initialize(final FXMLView contentView, boolean borderSpace) {
    // Build the pane only once; on later showings just restore the stored height
    if (isInit) {
      this.setHeight(height);
      return;
    }
    isInit = true;
    
    // Define Buttons
    okButtonType = EditSaveCancelToolbarDialog.SAVE;
    cancelButtonType = EditSaveCancelToolbarDialog.CANCEL;
    // Create DialogPane
    CustomDialogPane dialogPane;
    // The extra ButtonType named "Left" makes CustomDialogPane return the supplied left button
    // instead of building one. Null is passed for the custom OK button because no type with that
    // text is added.
    if (leftButton != null) {
      ButtonType left = new ButtonType("Left", ButtonBar.ButtonData.LEFT);
      dialogPane = new CustomDialogPane(this, leftButton, null);
      dialogPane.getButtonTypes()
        .setAll(okButtonType, cancelButtonType, left);
    } else {
      dialogPane = new CustomDialogPane(this, null, null);
      dialogPane.getButtonTypes()
        .setAll(okButtonType, cancelButtonType);
    }
    
    // Add Header
    dialogPane.setHeaderText(headerText);
    dialogPane.setGraphic(headerGraphic);
    setDialogPane(dialogPane);
    
    // Remove the padding around the content
    if (!borderSpace) {
      // The stylesheet is attached through the scene root, which is reachable once setDialogPane
      // has run above.
      getDialogPane().getScene()
        .getRoot()
        .getStylesheets()
        .add(OkDialog.class.getResource("dialog-empty.css")
               .toExternalForm());
    }
    
    // Set the Content
    getDialogPane().setContent(contentView.getView());
    
    // Now manipulate the Buttons
    okButton = (Button) getDialogPane().lookupButton(okButtonType);
    okButton.setDefaultButton(true);
    // if exists, overwrite the Action
    if (ctl.getOnSaveOrOK() != null) {
      // This action is added on top of that handler, so the controller's save step runs alongside
      // the close.
      okButton.setOnAction(e -> ctl.getOnSaveOrOK()
        .run());
    }
    bindOKButton(ctl, okButton);
    
    Button cancelButton = (Button) getDialogPane().lookupButton(cancelButtonType);
    // Overwrite the Action
    cancelButton.setOnAction(e -> {
      // Closes at once with the shared CANCEL type, without the unsaved-changes prompt.
      this.setResult(EditSaveCancelToolbarDialog.CANCEL);
      close();
    });
    
    setOnCloseRequest(event -> onClose(event));
    // The window close request is hooked only when the pane already has a window at this point.
    if (getWindow() != null) {
      getWindow().setOnCloseRequest(event -> {
        onClose(event);
      });
    }
  }
  
  private void onClose(Event event) {
    // If the controller is dirty and the user picks Save, the controller's save step runs if
    // present and the dialog closes. Discard closes without saving. Cancel or dismissing the
    // prompt consumes the event, so a close request is dropped.
    if (safeClose && ctl.isDirty()
          .get()) {
      Optional<ButtonType> yesNo = DialogDefault.yesNoCancelDialog("Changes detected!", null);
      if (yesNo.isPresent() && yesNo.get()
            .equals(SaveDiscardCancelButtonType.DISCARD)) {
        close();
      } else if (yesNo.isPresent() && yesNo.get()
            .equals(SaveDiscardCancelButtonType.SAVE)) {
        if (ctl.getOnSaveOrOK() != null) {
          ctl.getOnSaveOrOK()
            .run();
        }
        close();
      } else {
        event.consume();
      }
    } else {
      close();
    }
  }
  
  private Window getWindow() {
    Scene scene = this.getDialogPane()
      .getScene();
    if (scene != null) {
      return scene.getWindow();
    }
    return null;
  }
  
  public Button getOkButton() {
    return okButton;
  }
  
  public void setLeftButton(final Button leftButton) {
    this.leftButton = leftButton;
  }
  
  /**
   * Unlike the toolbar dialog's save, this button needs no pending change: it is disabled only
   * when the user is unauthorized, validation fails or the view is not editable. For example, an
   * authorized, valid and editable form with no edits keeps OK enabled.
   */
  protected void bindOKButton(BaseCTL ctl, Button okButton) {
    okButton.disableProperty()
      .bind(ctl.authProperty()
              .not()
              .or(ctl.getValidationSupport()
                    .invalidProperty())
              .or(ctl.editableProperty()
                    .not()));
  }
  
  public void setHeader(String headerText, Node headerGraphic) {
    this.headerText = headerText;
    this.headerGraphic = headerGraphic;
  }
  
  public boolean isSafeClose() {
    return safeClose;
  }
  
  public void setSafeClose(boolean safeClose) {
    this.safeClose = safeClose;
  }
  
  public ButtonType getOkButtonType() {
    return okButtonType;
  }
  
  protected BaseCTL getCtl() {
    return ctl;
  }
}
