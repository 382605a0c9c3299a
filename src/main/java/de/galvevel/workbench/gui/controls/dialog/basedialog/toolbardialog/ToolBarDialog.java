/*
 * Builds a JavaFX dialog whose content is an FXML view placed under a toolbar, with the standard
 * button bar removed. Window close requests and Escape presses go through safeClose, which uses
 * the presenter (ctl) taken from that view. safeClose reads the presenter's validation state and
 * dirty flag to decide whether to close, prompt, save or keep the dialog open. The title also
 * follows the dirty flag. The layout is assembled on first showing, so the toolbar can be filled
 * beforehand; modality and owner must likewise be set before the dialog is shown, as JavaFX
 * requires.
 */
package de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog;

import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.App;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.SaveDiscardCancelButtonType;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.basedialog.EditSaveCancelToolbarDialog;
import de.galvevel.workbench.gui.controls.dialog.basedialog.SafeCloseable;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.frame.FXMLView;
import de.galvevel.workbench.log.LogUtilities;

import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.HostServices;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringExpression;
import javafx.beans.binding.When;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

import org.controlsfx.validation.ValidationMessage;
import org.controlsfx.validation.ValidationSupport;

/**
 * A base class for toolbar dialogs.
 */
@SuppressWarnings("UnusedReturnValue")
public abstract class ToolBarDialog<CTL extends BaseCTL> extends Dialog<ButtonType> implements SafeCloseable {
    private static final Logger LOGGER = Logger.getLogger(ToolBarDialog.class.getName());

    /**
     * css to empty default dialog
     */
    public static final String DIALOG_EMPTY_CSS = ToolBarDialog.class.getResource("dialog-empty.css").toExternalForm();

    /**
     * Presenter of the content view; its dirty flag, validation support and save, cancel and
     * dispose hooks drive the title and all close handling.
     */
    private CTL ctl;

    /**
     * Created empty in the constructor and placed at the top of the content by initialize; callers
     * fill it through getToolBar.
     */
    private ToolBar toolBar;

    /**
     * Set only by the EditorTab overload of configureDialogModality and passed to the
     * unsaved-changes prompt; it stays null if that overload is never called.
     */
    private EditorTab<?> ownerEditorTab;

    /**
     * Create a dialog from FXML
     *
     * @param contentView a view
     */
    @SuppressWarnings("unchecked")
    public ToolBarDialog(final StringExpression title, final FXMLView contentView) {
        // The presenter must be a BaseCTL; the cast to CTL itself is unchecked, so a presenter of
        // another BaseCTL subtype only fails where it is used as CTL.
        ctl = (CTL) contentView.getPresenter();
        // While the presenter is dirty the title gets a leading asterisk, e.g. a title of "Orders"
        // shows as "*Orders" after an edit and returns to "Orders" once dirty is false again.
        this.titleProperty().bind(
                new When(ctl.isDirty())
                        .then(Bindings.concat("*", title))
                        .otherwise(title));
        toolBar = new ToolBar();
        // Runs on every showing, but initialize does nothing once the pane has content, so
        // reshowing keeps the existing layout.
        this.setOnShowing(event -> initialize(contentView));
        // Window-manager close requests go through safeClose, which consumes the event to keep the
        // dialog open when the user backs out.
        getWindow().setOnCloseRequest(this::safeClose);
        // A filter on the window sees keys before focused controls; consuming F1 and Escape stops
        // them from also reaching the controls.
        getWindow().addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
            if (keyEvent.getCode() == KeyCode.F1) {
                handleHelp();
                keyEvent.consume();
            }
            if (keyEvent.getCode() == KeyCode.ESCAPE) {
                safeClose(keyEvent);
                keyEvent.consume();
            }
        });
        // Default owner; configureDialogModality may replace it, which JavaFX only allows before
        // the dialog is first shown.
        initOwner(DialogDefault.getActiveWindow());
        // Reset cursor when dialog becomes visible
        this.showingProperty().addListener((observable, oldValue, newValue) -> {
            // Only the change to showing resets the cursor, and it resets the primary stage's
            // scene, not the dialog's own scene.
            if (newValue) {
                App app = ctl.getApp();
                app.getPrimaryStage().getScene().setCursor(Cursor.DEFAULT);
            }
        });
    }

    /**
     * Set modality and owner window for this modal dialog (see {@link DialogModality}).
     * <p>
     * {@link DialogModality#APPLICATION_MODAL} dialogs are always application-modal; {@code ownerWindow} is ignored.
     * <p>
     * {@link DialogModality#TAB_SCOPED} uses {@link Modality#NONE} so dialogs may stack; owner is the given
     * window, or the active window when null.
     */
    public void configureDialogModality(final DialogModality modality, final Window ownerWindow) {
        // APPLICATION keeps the modality and owner set at construction; a value other than
        // APPLICATION or TAB_SCOPED also changes nothing.
        if (modality == DialogModality.APPLICATION) {
            return;
        }
        if (modality == DialogModality.TAB_SCOPED) {
            // NONE lets several tab-scoped dialogs be open and usable at once, while the owner
            // ties each to its tab's window.
            initModality(Modality.NONE);
            initOwner(ownerWindow != null ? ownerWindow : DialogDefault.getActiveWindow());
        }
    }

    public void configureDialogModality(final DialogModality modality, final EditorTab<?> ownerTab) {
        // The tab is kept for the unsaved-changes prompt and its content's window becomes the
        // owner; a null tab falls back to the active window.
        this.ownerEditorTab = ownerTab;
        configureDialogModality(modality, ownerWindowForTab(ownerTab));
    }

    public EditorTab<?> getOwnerEditorTab() {
        return ownerEditorTab;
    }


    /**
     * Returns the JavaFX window associated with a tab's content scene, or the active window fallback when unavailable.
     */
    public static Window ownerWindowForTab(final Tab tab) {
        // Falls back to the active window when the tab is null, has no content, or its content is
        // not yet in a scene.
        if (tab != null) {
            Node content = tab.getContent();
            if (content != null && content.getScene() != null) {
                return content.getScene().getWindow();
            }
        }
        return DialogDefault.getActiveWindow();
    }

    private void handleHelp() {
        String uri = "https://docs.workbench.example";
        HostServices hostServices = BeanProvider.getBean(HostServices.class);
        // Any exception from opening the document is logged and shown as an error dialog instead
        // of escaping the key filter.
        try {
            hostServices.showDocument(uri);
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open Help", uri, e);
        }
    }

    /**
     * build user interfaces
     *
     * @param contentView FXMLView
     */
    public void initialize(final FXMLView contentView) {
        // The null check makes this idempotent: only the first call builds the layout.
        if (getDialogPane().getContent() == null) {
            BorderPane content = new BorderPane();
            content.setTop(toolBar);
            content.setCenter(contentView.getView());
            DialogPane dialogPane = getDialogPane();
            dialogPane.setContent(content);
            Scene scene = dialogPane.getScene();
            // The stylesheet goes on the scene root so it applies to the whole dialog.
            scene.getRoot().getStylesheets().add(DIALOG_EMPTY_CSS);
            // The standard button bar is taken out of the pane, leaving only the toolbar and the
            // content view.
            final ButtonBar buttonBar = (ButtonBar) dialogPane.lookup(".button-bar");
            dialogPane.getChildren().remove(buttonBar);
        }
    }

    /**
     * Sets the dialog to busy/not busy state
     *
     * @param busy true for busy state, false for normal state
     */
    public void setDialogBusy(boolean busy) {
        DialogPane dialogPane = getDialogPane();
        // Disabling the pane blocks input to toolbar and content together; before the dialog has a
        // scene only the pane is disabled and no cursor is set.
        dialogPane.setDisable(busy);
        final Scene scene = dialogPane.getScene();
        if (scene != null) {
            scene.setCursor(busy ? Cursor.WAIT : Cursor.DEFAULT);
        }
    }

    /**
     * Saves the dialog's content.
     */
    protected abstract void onSave();

    /**
     * @param e that triggers the close
     */
    @Override
    @SuppressWarnings({"unchecked", "SizeReplaceableByIsEmpty", "OptionalIsPresent"})
    public void safeClose(final Event e) {
        // Invalid data is checked first: its messages, one per line, are shown, and only DISCARD
        // closes with CANCEL; any other answer consumes the event so the dialog stays open.
        ValidationSupport validationSupport = ctl.getValidationSupport();
        if (validationSupport != null && validationSupport.isInvalid()) {
            String messages = validationSupport.getValidationResult().getMessages().stream().map(ValidationMessage::getText).collect(Collectors.joining("\n"));
            Optional<ButtonType> discard = DialogDefault.warningDialog(messages, "Close", "Invalid data!");
            if (discard.isPresent() && discard.get().equals(SaveDiscardCancelButtonType.DISCARD)) {
                setResult(EditSaveCancelToolbarDialog.CANCEL);
                ctl.runOnCancelOrClose();
            } else if (e != null) {
                e.consume();
            }
        } else if (ctl.isDirty().get()) {
            // Valid but dirty content prompts; the prompt is tied to the owner tab when one was
            // set.
            Optional<ButtonType> yesNo = DialogDefault.yesNoCancelDialog("Changes detected!", getOwnerEditorTab());
            // Dismissing the prompt without a choice is treated like CANCEL.
            if (yesNo.isEmpty()) {
                if (e != null) {
                    e.consume();
                }
            } else if (yesNo.get().equals(SaveDiscardCancelButtonType.DISCARD)) {
                setResult(EditSaveCancelToolbarDialog.CANCEL);
                ctl.runOnCancelOrClose();
            } else if (yesNo.get().equals(SaveDiscardCancelButtonType.SAVE)) {
                // The presenter's save hook runs first, and SAVE becomes the result only after it
                // returns.
                ctl.runOnSaveOrOK();
                setResult(SaveDiscardCancelButtonType.SAVE);
            } else if (yesNo.get().equals(SaveDiscardCancelButtonType.CANCEL)) {
                if (e != null) {
                    e.consume();
                }
            }
        } else {
            // Valid, unchanged content closes straight away with CANCEL and the cancel hook.
            setResult(EditSaveCancelToolbarDialog.CANCEL);
            ctl.runOnCancelOrClose();
        }
    }


    public void forceCloseWithoutSavePrompt() {
        // Skips validation and the dirty check, and runs the dispose hook instead of the cancel
        // hook.
        setResult(EditSaveCancelToolbarDialog.CANCEL);
        ctl.runOnDispose();
        this.hide();
        Scene scene = getDialogPane().getScene();
        // The dialog's own stage is hidden too if it is still showing after hide().
        if (scene != null && scene.getWindow() instanceof Stage stage && stage.isShowing()) {
            stage.hide();
        }
    }

    @Override
    public void setCloseCallback(Callback<Void, Void> closeCallback) {
    }

    /**
     * Get dialogs window
     *
     * @return Window
     */

    public Window getWindow() {
        Scene scene = getDialogPane().getScene();
        // Before the pane is attached to a scene, the application's primary stage is returned
        // instead.
        if (scene == null) {
            return ctl.getApp().getPrimaryStage();
        }
        return scene.getWindow();
    }

    /**
     * Get toolbar of dialog
     *
     * @return ToolBar
     */
    public ToolBar getToolBar() {
        return toolBar;
    }

    protected CTL getCtl() {
        return ctl;
    }
}
