package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog;

import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.datasqill.serverinterface.ServerResponse;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.concurrent.ThreadPool;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.controls.dialog.DialogModality;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.controls.spacer.HGrowSpace;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.tabs.editinfo.EditInfoLoader;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tabs.sheet.SheetTab;
import de.galvevel.workbench.gui.editor.tabs.sheet.actionValidationDialog.ActionValidationCTL;
import de.galvevel.workbench.gui.editor.tabs.sheet.actionValidationDialog.ActionValidationView;
import de.galvevel.workbench.gui.editor.tabs.sheet.actionValidationDialog.model.ActionValidationModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.Attribute;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.AttributeDefinition;
import de.galvevel.workbench.gui.editor.tabs.sheet.toolbar.SheetToolbar;
import de.galvevel.workbench.gui.frame.FXMLView;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.log.LogUtilities;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Separator;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * This dialog is used to edit an <i>action</i>, that is an element of a <i>sheet</i> that defines a single
 * action of a whole <i>transformation</i>, or in other words a single code element being run inside the
 * <i>data engine</i>.
 */
public class ActionDialog extends ToolBarDialog<ActionCTL>
{
    private static final Logger LOGGER = Logger.getLogger(ActionDialog.class.getName());

    /**
     * The action to edit
     */
    private final Action action;

    /**
     * The transformation data base which contains the action to edit
     */
    private final TransDbConnection transDb;

    /**
     * A manager for hot keys to be used in this dialog
     */
    private final HotKeyManager hotKeyManager;

    /**
     * Checks access rights for actions on model entities
     */
    private final Authorization auth;

    /**
     * The toolbar of the sheet editor from which this dialog has been triggered
     */
    private final SheetToolbar sheetToolbar;

    /**
     * Loads edit info of object from server
     */
    private final EditInfoLoader editInfoLoader;

    /**
     * A thread pool to run tasks in the background
     */
    private final ThreadPool threadPool;

    /**
     * Creates a new action dialog
     * 
     * @param action
     *            the action object of which this dialog should show and edit the contents
     * @param actionView
     *            the {@link ActionView} containing the {@link #getCtl() CTL}
     * @param sheetToolbar
     *            the toolbar of the {@link SheetEditor} this {@link DialogDefault dialog} is opened from
     * @param editInfoLoader
     *            Loads edit info of object from server
     * @param hotKeyManager
     *            A manager for hot keys to be used in this dialog
     * @param authorization
     *            Checks access rights for actions on model entities
     * @param threadPool
     *            A thread pool to run tasks in the background
     */
    public ActionDialog(Action action, FXMLView<ActionCTL> actionView, SheetToolbar sheetToolbar, EditInfoLoader editInfoLoader,
            HotKeyManager hotKeyManager, Authorization authorization, ThreadPool threadPool)
    {
        // The title is bound to the name property, so it follows renames live. For example, the
        // name Load gives "Edit Action 'Load'".
        super(Bindings.concat("Edit Action '", action.nameProperty(), "'"), actionView);

        this.action = action;
        // The action's connection must be a TransDbConnection, otherwise construction fails with a
        // ClassCastException.
        this.transDb = (TransDbConnection) action.getDbConnection();
        this.sheetToolbar = sheetToolbar;
        this.editInfoLoader = editInfoLoader;
        this.hotKeyManager = hotKeyManager;
        this.auth = authorization;
        this.threadPool = threadPool;

        configureDialogModality(DialogModality.TAB_SCOPED, sheetToolbar.getSheetTab());

        // Enable resizing of dialog
        setResizable(true);

        // One button instance is both added to the toolbar and handed to the CTL. Each call to
        // getEditButton creates a new button and registers the EDIT hot key again.
        Button editButton = getEditButton();

        // Add buttons and edit info to toolbar
        getToolBar().getItems().addAll(editButton, new Separator(Orientation.VERTICAL), getSaveButton(), getCancelButton(),
                new Separator(Orientation.VERTICAL), getValidationButton(), getRunButton(), new HGrowSpace(),
                new Separator(Orientation.VERTICAL), new Text(action.getActionEditInfo().getEditInfoString()));

        // Add reference to edit button to CTL in order to invoke edit dialog via hot keys
        getCtl().setEditButton(editButton);

        // Method for closing the action dialog via hot keys when the code editor has focus (as it consumes
        // the event)
        getCtl().getCodeEditor().setCloseCallback(param -> {
            // call this with "null" instead of the event because it may come from the keyboard
            safeClose(null);
            return null;
        });
    }

    /**
     * Creates the edit button of the toolbar.
     * 
     * @return the edit button of the toolbar.
     */
    public ToolbarIconButton getEditButton()
    {
        EventHandler<ActionEvent> onEdit = event -> {
            // Store edit time stamp from sheet as it was before opening the action dialog
            LocalDateTime currentSheetEditTimestamp = action.getSheet().getSheetEditInfo().getEditTimeStamp();

            try
            {
                // check, if sheet (this action) was changed by other users in between
                // compare edit timestamp of sheet as it was before opening the action dialog to edit
                // timestamp of sheet from server
                EditInfo editInfo = editInfoLoader.loadEditInfo(transDb, action);

                LocalDateTime editTimeStamp = editInfo.getEditTimeStamp();
                // The dialog is closed only when both timestamps exist and the server's is
                // strictly later. For example, local 10:00 and server 10:05 closes and refreshes,
                // while equal times or a missing timestamp go on to edit mode.
                if (editTimeStamp != null && currentSheetEditTimestamp != null && editTimeStamp.isAfter(currentSheetEditTimestamp))
                {
                    // Sheet was modified by other user in between
                    // Show info box with information on user and date and close action dialog
                    String message = String.format("Sheet has changed in between by %s at %s!", editInfo.getEditUser(),
                            editInfo.getEditTimeStamp());
                    DialogDefault.infoDialog(message, "Sheet changed.", sheetToolbar.getSheetTab());

                    // Close action dialog
                    getCtl().closeActionDialog();

                    // refresh sheet editor
                    sheetToolbar.refreshSheet();
                }
                else
                {
                    // No change of sheet in between -> load action and set edit mode
                    getCtl().loadActionAndOpenInEditMode(action, sheetToolbar);
                }
            }
            catch (Exception ex)
            {
                // A failed load is only logged. The dialog stays open in its current mode and no
                // message is shown to the user.
                LOGGER.log(Level.SEVERE, "EditInfo could not be loaded.", ex);
            }
        };

        // Hot keys call button::fire, and fire does nothing while the button is disabled. The
        // disable binding below therefore also blocks the EDIT hot key, which is why it matters
        // even when the button is visible.
        ToolbarIconButton button = new ToolbarIconButton(onEdit, Icon.EDIT, HotKey.EDIT.getLabel());

        // bind disable state to authorization. Important even if the button will not be hidden!
        button.disableProperty()
                .bind(auth.isAuthorizedProperty(transDb, Right.EDITOR_TRANSFORMATIONS_SHEET_CONTENT_EDIT).not()
                        .or(transDb.editInTransDbConnectionProperty()));

        // register hotkey (as action dialog may be opened in action view mode)
        hotKeyManager.registerOnDialog(this, HotKey.EDIT, button::fire);

        return button;
    }

    /**
     * Creates the save button of the toolbar.
     * 
     * @return the save button of the toolbar.
     */
    private ToolbarIconButton getSaveButton()
    {
        EventHandler<ActionEvent> onSave = event -> {
            onSave();
        };

        // Save is enabled only when the user is authorized, validation passes, there are unsaved
        // changes and notEditThisSheetProperty is false. The SAVE hot key goes through fire, so
        // the same conditions apply to it.
        ToolbarIconButton button = new ToolbarIconButton(onSave, Icon.SAVE, HotKey.SAVE.getLabel());

        // Bind disable property to authorization and validation state of the action dialog
        button.disableProperty()
                .bind(auth.isAuthorizedProperty(transDb, Right.EDITOR_TRANSFORMATIONS_SHEET_CONTENT_EDIT).not()
                        .or(getCtl().getValidationSupport().invalidProperty()).or(getCtl().isDirty().not())
                        .or(transDb.notEditThisSheetProperty(action.getSheet())));

        hotKeyManager.registerOnDialog(this, HotKey.SAVE, button::fire);

        return button;
    }

    /**
     * Creates the cancel button of the toolbar.
     * 
     * @return the cancel button of the toolbar.
     */
    private ToolbarIconButton getCancelButton()
    {
        EventHandler<ActionEvent> onCancel = actionEvent -> {
            safeClose(actionEvent);
        };

        // Cancel has no disable binding, so it and its hot key are always available.
        ToolbarIconButton button = new ToolbarIconButton(onCancel, Icon.CANCEL, HotKey.CANCEL.getLabel(), IconSize.PIX32, 32, 32);

        // Bind hot key
        hotKeyManager.registerOnDialog(this, HotKey.CANCEL, button::fire);

        return button;
    }

    /**
     * Creates the validation button of the toolbar.
     * 
     * @return the validation button of the toolbar.
     */
    private ToolbarIconButton getValidationButton()
    {
        // The code text, module type and attribute map are read here on the JavaFX thread before
        // the pool task starts, because the pool thread must not touch the controls. The attribute
        // map is passed on as the same reference.
        EventHandler<ActionEvent> onValidation = event -> {

            // set this dialog busy so that parent tab is busy as well
            setDialogBusy(true);
            // also set sheet editing tab of the dialogs
            SheetTab sheetTab = sheetToolbar.getSheetTab();
            sheetTab.setBusy(true, "Action validation for '" + action.getName() + "'...");
            // The epoch taken right after setBusy is handed back to clearBusy when this validation
            // finishes.
            int busyEpoch = sheetTab.getBusyEpoch();

            // get client state, perform validation asynchronous 
            ActionCTL actionCTL = getCtl();
            String sql = actionCTL.getCodeEditor().getText();
            String moduleType = actionCTL.getModuleTypeOfAction();
            Map<AttributeDefinition, Attribute> attributeMap = actionCTL.getAttributeMap();

            threadPool.execute(() -> {
                ServerResponse response = null;
                Exception error = null;

                try
                {
                    // The bean lookup sits inside the try, so a failing lookup is reported like a
                    // failing validation.
                    ActionValidationModel model = BeanProvider.getBean(ActionValidationModel.class);

                    // run the actual validation on server
                    response = model.validateAction(action, sql, moduleType, attributeMap);
                }
                catch (Exception ex)
                {
                    error = ex;
                }

                // Lambdas can only capture effectively final locals, hence these copies of
                // response and error.
                ServerResponse finalResponse = response;
                Exception finalError = error;
                // pass response back to JavaFX thread, present results in new window
                Platform.runLater(() -> {
                    try
                    {
                        // A background error is rethrown so that it and errors while building the
                        // view share one handler. Either way, the finally block below resets the
                        // busy state.
                        if (finalError != null)
                            // Call error handling in catch() sequence
                            throw finalError;
                        // Open view with validation loading results
                        ActionValidationView view = new ActionValidationView(action, sql, moduleType, attributeMap);
                        // controller of the new view
                        ActionValidationCTL ctl = view.getPresenter();
                        // set owner of this validation: the sheet editor tab
                        ctl.setOwnerEditorTab(sheetTab);
                        // apply validation response from server to the validation dialog gui
                        ctl.acceptValidationResponse(finalResponse);
                        ctl.applyDebugChannelsToGui();
                        ctl.updateGuiWithValidationResponse(actionCTL.getCodeEditor());
                        // present validation dialog to user
                        Dialog<Void> dialog = DialogDefault.emptyDialog("Action validation for '" + action.getName() + "'");
                        dialog.getDialogPane().setContent(view.getView());
                        dialog.setHeaderText(null);
                        // Non-modal, so the action dialog and other windows stay usable while the
                        // validation results are open.
                        dialog.initModality(Modality.NONE);
                        dialog.initOwner(ownerWindowForTab(sheetToolbar.getSheetTab()));
                        dialog.setResizable(true);
                        sheetToolbar.getSheetTab().trackDialog(dialog);
                        dialog.show();

                        // The dialog may have been activated after the user switched to another tab.
                        // If this tab is in foreground set focus to window of the new dialog
                        if (sheetTab.isSelected())
                        {
                            Window validationStage = dialog.getDialogPane().getScene().getWindow();
                            if (validationStage instanceof Stage)
                                ((Stage) validationStage).toFront();
                        }

                        // If the dialog is closed and the user switched to another tab in between
                        // set focus to the window of (this) action dialog. This window may be NOT
                        // fully closed if (this) action dialog was opened in action view mode!
                        dialog.setOnHidden(ev -> {
                            if (!sheetTab.isSelected()) // SheetTab is not selected, no need to ...
                                return;

                            // Set focus to (this) action dialog
                            Window actionWindow = getWindow();
                            if (actionWindow instanceof Stage && ((Stage) actionWindow).isShowing())
                            {
                                // set focus to action dialog
                                ((Stage) actionWindow).toFront();
                                ((Stage) actionWindow).requestFocus();
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Validate action", action.getName(), ex);
                    }
                    finally
                    {
                        // reset busy state of the dialog and the tab
                        setDialogBusy(false);
                        // Runs on the JavaFX thread after success and after failure alike, so the
                        // dialog and the tab never stay busy.
                        sheetTab.clearBusy(busyEpoch);
                    }
                });
            });
        };

        ToolbarIconButton button = new ToolbarIconButton(onValidation, Icon.VALIDATE_ACTION, HotKey.VALIDATE.getLabel());

        hotKeyManager.registerOnDialog(this, HotKey.VALIDATE, button::fire);

        return button;
    }

    /**
     * Creates the run button of the toolbar.
     * 
     * @return the run button of the toolbar.
     */
    private ToolbarIconButton getRunButton()
    {
        EventHandler<ActionEvent> onRun = event -> {
            // If onRun returns false, the dialog stays open and no result is set.
            if (getCtl().onRun())
            {
                // apply (perform action after close == run button) and close dialog
                setResult(ButtonType.APPLY);
                close();
            }
        };

        ToolbarIconButton button = new ToolbarIconButton(onRun, Icon.RUN, HotKey.RUN.getLabel(), IconSize.PIX32, 32, 32);

        // Run is disabled without execute rights or while editThisSheetProperty is true for this
        // action's sheet. The RUN hot key is gated the same way through fire.
        button.disableProperty()
                .bind(auth.isAuthorizedProperty(transDb, Right.EDITOR_TRANSFORMATIONS_SHEET_EXECUTE).not()
                        .or(transDb.editThisSheetProperty(action.getSheet())));

        // register hotkey (as action dialog may be opened in action view mode)
        hotKeyManager.registerOnDialog(this, HotKey.RUN, button::fire);

        return button;
    }

    @Override
    protected void onSave()
    {
        // 1. store current state of controls
        // 2. set proper dialog result
        // 3. close dialog
        getCtl().runOnSaveOrOK();

        // The controls' state is stored first. APPLY is then set before close(), so whoever reads
        // the dialog result after closing sees APPLY.
        setResult(ButtonType.APPLY);
        close();
    }

}
