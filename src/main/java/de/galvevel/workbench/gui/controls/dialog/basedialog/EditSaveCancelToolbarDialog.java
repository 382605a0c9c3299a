/*
 * Shows an editor view in a dialog topped by a toolbar of edit, save and cancel buttons,
 * optionally beside a second rendered view in a split pane. The constructors only store
 * collaborators, bind the title and install an Escape filter. The toolbar and content are built in
 * initialize when the dialog starts to show, and that step installs a new dialog pane. Save
 * enablement follows the controller's dirty and validation state. Cancel and window close go
 * through the close callback if one is set, otherwise through the controller's safe-close
 * handling.
 */
package de.galvevel.workbench.gui.controls.dialog.basedialog;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.frame.FXMLView;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;

import java.net.URL;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.When;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

public class EditSaveCancelToolbarDialog extends Dialog<ButtonType> implements SafeCloseable {
  private final BaseCTL baseCTL;
  private final BooleanExpression editButtonDisableProperty;
  private final HotKeyManager hotKeyManager;
  private final ToolBar toolbar;
  private final BooleanExpression editSaveAuthorizedProperty;
  /**
   * Tab this dialog belongs to; only the tab overload of configureDialogModality sets it, and it
   * is null otherwise.
   */
  private EditorTab<?> ownerEditorTab;
  
  public static final ButtonType SAVE = new ButtonType("Save", ButtonBar.ButtonData.APPLY);
  public static final ButtonType CANCEL = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
  
  /**
   * Replaces the default cancel handling when set. The cancel button captures it when the button
   * is built, while the window close handler reads it at each close request.
   */
  private Callback<Void, Void> closeCallback;
  
  public EditSaveCancelToolbarDialog(String title, FXMLView<? extends BaseCTL> contentView, BooleanExpression readOnlyProperty,
                                     BooleanExpression editSaveAuthorizedProperty, EventHandler<ActionEvent> onEdit, ButtonBase... additionalButtons) {
    // Passes readOnly.not() as the edit-disable expression, so edit is enabled only while the view
    // is read-only; for example, read-only true gives disable false.
    this(title, contentView, null, readOnlyProperty, readOnlyProperty.not(), editSaveAuthorizedProperty, onEdit, null, additionalButtons);
  }
  
  public EditSaveCancelToolbarDialog(String title, FXMLView<? extends BaseCTL> contentView, BooleanExpression readOnlyProperty,
                                     BooleanExpression editButtonDisableProperty, BooleanExpression editSaveAuthorizedProperty,
                                     EventHandler<ActionEvent> onEdit, ButtonBase... additionalButtons) {
    this(title, contentView, null, readOnlyProperty, editButtonDisableProperty, editSaveAuthorizedProperty, onEdit, null, additionalButtons);
  }
  
  public EditSaveCancelToolbarDialog(String title, FXMLView<? extends BaseCTL> editView, FXMLView<? extends BaseCTL> renderedView,
                                     BooleanExpression readOnlyProperty, BooleanExpression editButtonDisableProperty,
                                     BooleanExpression editSaveAuthorizedProperty, EventHandler<ActionEvent> onEdit, ButtonBase... buttons) {
    this(title, editView, renderedView, readOnlyProperty, editButtonDisableProperty, editSaveAuthorizedProperty, onEdit, null, buttons);
  }
  
  public EditSaveCancelToolbarDialog(String title, FXMLView<? extends BaseCTL> editView, FXMLView<? extends BaseCTL> renderedView,
                                     BooleanExpression readOnlyProperty, BooleanExpression editButtonDisableProperty,
                                     BooleanExpression editSaveAuthorizedProperty, EventHandler<ActionEvent> onEdit,
                                     TextField searchField, ButtonBase... additionalButtons) {
    super();
    baseCTL = editView.getPresenter();
    this.editButtonDisableProperty = editButtonDisableProperty;
    hotKeyManager = BeanProvider.getBean(HotKeyManager.class);
    toolbar = new ToolBar();
    this.editSaveAuthorizedProperty = editSaveAuthorizedProperty;
    
    // While the controller reports unsaved changes the title gains a leading star, so "Settings"
    // becomes "*Settings".
    this.titleProperty()
      .bind(new When(baseCTL.isDirty()).then(Bindings.concat("*", title)).otherwise(title));
    
    // The toolbar, content and owner are built only when the dialog starts to show, so modality,
    // owner and close callback can still be set before that.
    this.setOnShowing(ev -> initialize(editView, renderedView, readOnlyProperty, onEdit, searchField, additionalButtons));
    
    this.setResizable(true);
    
    // Escape closes at once only when nothing is dirty, with JavaFX's ButtonType.CANCEL as the
    // result rather than this class's CANCEL constant. With unsaved changes this filter ignores
    // the key.
    getDialogPane().getScene().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      if (event.getCode() == KeyCode.ESCAPE && !baseCTL.isDirty().get()) {
        this.setResult(ButtonType.CANCEL);
        this.close();
      }
    });
  
  }
  
  private void initialize(FXMLView<?> editView, FXMLView<? extends BaseCTL> renderedView, BooleanExpression readOnlyProperty,
                          EventHandler<ActionEvent> onEdit, TextField searchField, ButtonBase... additionalButtons) {
    // A fresh pane is installed as the dialog pane further down; the toolbar and content go onto
    // it, not onto the pane created in the constructor.
    DialogPane dialogPane = new DialogPane();
    ToolbarIconButton saveButton = initSaveButton();
    // The toolbar order is edit, a vertical separator, save and cancel. Additional buttons and
    // then the search field follow, each group preceded by its own separator.
    toolbar.getItems()
      .addAll(initEditButton(onEdit), new Separator(Orientation.VERTICAL), saveButton, initCancelButton());
    
    if (additionalButtons != null && additionalButtons.length > 0) {
      toolbar.getItems().add(new Separator());
      toolbar.getItems().addAll(additionalButtons);
    }
    if (searchField != null) {
      toolbar.getItems().add(new Separator());
      toolbar.getItems().add(searchField);
    }
    
    // The pane must be installed before noPaddingAroundContent, which reaches the stylesheet list
    // through the pane's scene.
    this.setDialogPane(dialogPane);
    
    noPaddingAroundContent(dialogPane);
    if (renderedView != null) {
      // The edit view sits on the left and the rendered view on the right; re-adding at index 0 in
      // the listener keeps that order when read-only mode ends.
      SplitPane splitPane = new SplitPane(editView.getView(), renderedView.getView());
      splitPane.setPrefWidth(1000);
      
      // Applies the current read-only state once, because the listener below reacts only to later
      // changes.
      if (readOnlyProperty.get()) {
        splitPane.getItems()
          .remove(editView.getView());
      }
      readOnlyProperty.addListener((observable, oldValue, newValue) -> {
        if (newValue) {
          splitPane.getItems()
            .remove(editView.getView());
        } else {
          splitPane.getItems()
            .add(0, editView.getView());
        }
      });
      dialogPane.setContent(new VBox(toolbar, splitPane));
    } else {
      dialogPane.setContent(new VBox(toolbar, editView.getView()));
    }
    // Falls back to the active window only when no owner was set before showing, for example by
    // configureDialogModality.
    if (getOwner() == null) {
      initOwner(DialogDefault.getActiveWindow());
    }
  }
  
  /**
   * Only tab-scoped dialogs are made non-modal and owned by the given window (or the active window).
   */
  public void configureDialogModality(DialogModality modality, javafx.stage.Window owner) {
    // Other modalities leave the default modality and owner untouched. initModality and initOwner
    // must run before the dialog is shown.
    if (modality != DialogModality.TAB_SCOPED) {
      return;
    }
    initModality(Modality.NONE);
    initOwner(owner != null ? owner : DialogDefault.getActiveWindow());
  }

  public void configureDialogModality(DialogModality modality, EditorTab<?> ownerTab) {
    this.ownerEditorTab = ownerTab;
    // Records the tab before resolving its window, so getOwnerEditorTab reports the tab even when
    // the modality is not tab-scoped.
    configureDialogModality(modality, ToolBarDialog.ownerWindowForTab(ownerTab));
  }

  public EditorTab<?> getOwnerEditorTab() {
    return ownerEditorTab;
  }
  
  private void noPaddingAroundContent(DialogPane dialogPane) {
    // The stylesheet is looked up next to this class; if it is absent, the content keeps its
    // default padding.
    URL cssUrl = EditSaveCancelToolbarDialog.class.getResource("dialog-empty.css");
    if (cssUrl != null) {
      dialogPane.getScene().getRoot().getStylesheets().add(cssUrl.toExternalForm());
    }
  }
  
  
  // =========================================================================
  // CANCEL
  // =========================================================================
  
  private ToolbarIconButton initCancelButton() {
    // The choice between callback and safeClose is made once, when the button is built during
    // showing.
    EventHandler<ActionEvent> onCancel = closeCallback != null
      ? (evt) -> closeCallback.call(null)
      : evt -> safeClose(evt);
    ToolbarIconButton cancelToolbarIconButton = new ToolbarIconButton(onCancel, Icon.CANCEL, HotKey.CANCEL.getLabel(), IconSize.PIX32, 32, 32);
    
    // The cancel hotkey fires the button, so it follows the same callback-or-safeClose path.
    hotKeyManager.registerOnDialog(this, HotKey.CANCEL, cancelToolbarIconButton::fire);
    // A close request on the window takes the same path, but checks for the callback at the moment
    // of each request.
    this.getWindow().setOnCloseRequest(event -> {
      if (closeCallback != null) {
        closeCallback.call(null);
      } else {
        safeClose(event);
      }
    });
    
    return cancelToolbarIconButton;
  }
  
  // =========================================================================
  // SAVE
  // =========================================================================
  
  private ToolbarIconButton initSaveButton() {
    EventHandler<ActionEvent> onSave = e -> {
      baseCTL.runOnSaveOrOK();
      this.setResult(SAVE);
    };
    ToolbarIconButton saveToolbarIconButton = new ToolbarIconButton(onSave, Icon.SAVE, HotKey.SAVE.getLabel());
    // Save is disabled when the user is not authorized, validation fails or nothing is dirty. For
    // example, an authorized and valid but unchanged form still shows save disabled.
    saveToolbarIconButton.disableProperty()
      .bind(editSaveAuthorizedProperty.not()
              .or(baseCTL.getValidationSupport()
                    .invalidProperty())
              .or(baseCTL.isDirty()
                    .not())
      );
    
    hotKeyManager.registerOnDialog(this, HotKey.SAVE, saveToolbarIconButton::fire);
    
    return saveToolbarIconButton;
  }
  
  // =========================================================================
  // EDIT
  // =========================================================================
  
  private ToolbarIconButton initEditButton(EventHandler<ActionEvent> onEdit) {
    ToolbarIconButton editToolbarIconButton = new ToolbarIconButton(onEdit, Icon.EDIT, HotKey.EDIT.getLabel());
    // Edit enablement is governed entirely by the caller's expression; the constructors that omit
    // it derive it from the read-only flag.
    editToolbarIconButton.disableProperty()
      .bind(editButtonDisableProperty);
    hotKeyManager.registerOnDialog(this, HotKey.EDIT, editToolbarIconButton::fire);
    
    return editToolbarIconButton;
  }
  
  // =========================================================================
  // CLOSE
  // =========================================================================
  
  @Override
  public void safeClose(Event event) {
    safeClose(event, baseCTL);
  }
  
  
  @Override
  public void setCloseCallback(Callback<Void, Void> closeCallback) {
    this.closeCallback = closeCallback;
  }
  
  /**
   * Hands the dirty check and any prompt to the given controller, passing this dialog and the
   * triggering event.
   */
  public void safeClose(Event event, BaseCTL baseCTL) {
    baseCTL.safeClose(this, event);
  }
  
  /**
   * Closes the dialog and its window without asking to save pending changes.
   */
  public void forceCloseWithoutSavePrompt() {
    // The result is set before hiding, so code waiting on the dialog sees CANCEL, and the
    // controller is disposed before the window goes away.
    this.setResult(CANCEL);
    baseCTL.runOnDispose();
    this.hide();
    // skip isDirty check
    javafx.stage.Window window = this.getWindow();
    // The owning stage is also hidden if hiding the dialog left it showing.
    if (window instanceof Stage stage && stage.isShowing()) {
      stage.hide();
    }
  }
  
  public Window getWindow() {
    Scene scene = this.getDialogPane()
      .getScene();
    // Returns null when the current pane has no scene.
    return scene != null ? scene.getWindow() : null;
  }
  
}
