/*
 * Supplies a dialog pane whose button bar can hold buttons built by the caller. When the pane
 * creates a button for a button type, the type's text decides whether a supplied button or a newly
 * built one is used. Supplied buttons keep their own handlers and are only given their bar
 * placement. Built buttons copy the type's cancel and default flags, and a built APPLY button also
 * sets its type as the owning dialog's result and closes that dialog.
 */
package de.galvevel.workbench.gui.controls.dialog.basedialog;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;

public class CustomDialogPane extends DialogPane {
  private Dialog<ButtonType> dialog;
  private Button leftButton;
  private Button customOkButton;
  
  public CustomDialogPane(final Dialog<ButtonType> dialog, Button leftButton, Button customOkButton) {
    this.dialog = dialog;
    this.leftButton = leftButton;
    this.customOkButton = customOkButton;
  }
  
  @Override
  protected Node createButton(final ButtonType buttonType) {
    // Matching is on the button type's text, so a type named "Left" maps to the supplied left
    // button whatever button data it carries.
    if (buttonType.getText().equals("customOkButton")) {
      ButtonBar.setButtonData(customOkButton, ButtonBar.ButtonData.APPLY);
      ButtonBar.setButtonUniformSize(customOkButton, false);
      return customOkButton;
    } else if (buttonType.getText().equals("Left")) {
      ButtonBar.setButtonData(leftButton, ButtonBar.ButtonData.LEFT);
      ButtonBar.setButtonUniformSize(leftButton, false);
      return leftButton;
    } else {
      final Button button = new Button(buttonType.getText());
      final ButtonBar.ButtonData buttonData = buttonType.getButtonData();
      ButtonBar.setButtonData(button, buttonData);
      button.setCancelButton(buttonData.isCancelButton());
      button.setDefaultButton(buttonData.isDefaultButton());
      button.addEventHandler(ActionEvent.ACTION, (ae) -> {
        if (ae.isConsumed()) {
          return;
        }
        if(dialog != null) {
          if(buttonData.equals(ButtonType.APPLY.getButtonData())) {
            this.dialog.setResult(buttonType);
            this.dialog.close();
            ae.consume();
          }
        }
      });
      return button;
    }
    
  }
}
