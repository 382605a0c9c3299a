/*
 * Controller for the common-attributes part of the action dialog, showing an action's id, name and
 * module type. wire must run before injectActionCTL, because injectActionCTL fills the type combo
 * box through that model, using the action's database connection. injectActionCTL then shows the
 * id and links the name field to the action's name. registerInputs hands the name field and combo
 * box to the ActionCTL for validation, so it needs injectActionCTL to have run first. cleanUp
 * releases the controls, after which getSelectedModule returns null.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog;

import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.ActionDialogModel;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.Module;
import de.galvevel.workbench.log.LogUtilities;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;
import javafx.util.StringConverter;

/**
 * CTL for ActionCommonAttributesController.fxml aka 'common attributes', part of the ActionDialog.
 * 
 */
public class ActionCommonAttributesController
{

    private static final Logger LOGGER = Logger.getLogger(ActionCommonAttributesController.class.getName());

    /**
     * Model set by the 'wire' method; used to load the available action modules.
     */
    private ActionDialogModel actionDialogModel;

    @FXML
    private GridPane gridPane;

    @FXML
    private Label idLabel;

    @FXML
    private TextField idTextField;

    @FXML
    private Label nameLabel;

    @FXML
    private TextField actionNameTextField;

    @FXML
    private Label actionTypeLabel;

    @FXML
    private ComboBox<Module> actionTypeComboBox;

    private ActionCTL actionCTL;

    /**
     * Sets the model of the action dialog.
     * 
     * @param actionDialogModel
     *            the model used to load the action modules
     */
    void wire(ActionDialogModel actionDialogModel)
    {
        this.actionDialogModel = actionDialogModel;
    }

    public void injectActionCTL(ActionCTL actionCTL)
    {
        this.actionCTL = actionCTL;

        // The action comes from the injected CTL, so that CTL must already hold its action; the
        // type list and both text fields are filled from it.
        Action action = actionCTL.getAction();

        // combobox initialization
        initActionTypeCombobox();

        // Binding of label and controls
        idLabel.setLabelFor(idTextField);
        nameLabel.setLabelFor(actionNameTextField);
        actionTypeLabel.setLabelFor(actionTypeComboBox);

        // The id is copied once as text, so edits in this field are never written back to the
        // action.
        idTextField.setText(Long.toString(action.getMappedPK().getId()));
        // Bidirectional, so typing renames the action at once and renames made elsewhere show up
        // in the field.
        actionNameTextField.textProperty().bindBidirectional(action.nameProperty());
    }

    public void registerInputs()
    {
        // Register controls with ValidationSupport
        actionCTL.registerInput(actionNameTextField, "Name is required");
        actionCTL.registerInput(actionTypeComboBox, false);
    }

    /**
     * 
     * @return the action type combo box
     */
    public ComboBox<Module> getActionTypeComboBox()
    {
        return actionTypeComboBox;
    }

    /**
     * Initialization of the action type combo box.
     */
    private void initActionTypeCombobox()
    {
        // Modules are loaded only while the combo box is empty, so a repeated call keeps the
        // existing list. After a failed load the list stays empty, and the next call tries again.
        if (actionTypeComboBox.getItems().isEmpty())
        {
            List<Module> actionModules;

            try
            {
                // Any failure in loading or sorting is handled by the catch below.
                actionModules = actionDialogModel.getActionModules(actionCTL.getAction().getDbConnection());

                // Sorts in place by the Module natural order, so the returned list must be
                // modifiable.
                Collections.sort(actionModules);
            }
            catch (Exception e)
            {
                // Falls back to an empty list, so the combo box still gets its items, cell factory
                // and converter, and the dialog stays usable.
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load action types", e);

                actionModules = Collections.emptyList();
            }

            ObservableList<Module> modules = FXCollections.observableArrayList(actionModules);

            actionTypeComboBox.setItems(modules);

            Callback<ListView<Module>, ListCell<Module>> cellFactory = new Callback<ListView<Module>, ListCell<Module>>()
            {

                @Override
                public ListCell<Module> call(ListView<Module> param)
                {
                    // Each cell shows a Label as its graphic, because a plain text cell could not
                    // carry the description tooltip.
                    return new ListCell<Module>()
                    {
                        {
                            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        }

                        @Override
                        protected void updateItem(Module item, boolean empty)
                        {
                            super.updateItem(item, empty);
                            // A blank label is set for empty or null items, so a reused cell drops
                            // the name and tooltip of the module it showed before.
                            Label label = new Label("");
                            if (item != null && !empty)
                            {
                                label = new Label(item.getMappedPK().getModuleName());
                                label.setTooltip(new BeautyToolTip(item.getDescription()));
                            }
                            setGraphic(label);
                        }
                    };
                }
            };

            actionTypeComboBox.setCellFactory(cellFactory);

            // The converter supplies the text the combo box shows for the chosen module.
            actionTypeComboBox.setConverter(new StringConverter<Module>()
            {

                @Override
                public String toString(Module object)
                {
                    try
                    {
                        // Any exception while reading the name, such as a null module or key, is
                        // logged with an error dialog and yields null.
                        return object.getMappedPK().getModuleName();
                    }
                    catch (Exception e)
                    {
                        LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Error while loading value of 'Module'.", e);
                        return null;
                    }
                }

                @Override
                public Module fromString(String string)
                {
                    // Always null, so typed text can never be turned back into a module.
                    return null;
                }
            });
        }
    }

    /**
     * Gets the currently selected module.
     * 
     * @return the currently selected module.
     */
    public Module getSelectedModule()
    {
        ComboBox<Module> actionTypeComboBox = getActionTypeComboBox();

        // After cleanUp the field is null, so this returns null instead of throwing.
        if (actionTypeComboBox != null)
            return actionTypeComboBox.getSelectionModel().getSelectedItem();
        else
            return null;
    }

    /**
     * 
     * @return the grid pane
     */
    public GridPane getGridPane()
    {
        return gridPane;
    }

    /**
     * For garbage collection purposes.
     */
    public void cleanUp()
    {
        this.idLabel = null;
        this.idTextField = null;
        this.nameLabel = null;
        // The controls are released after their bindings and handlers are dropped, so the action
        // and the loaded modules are no longer held through them.
        this.actionNameTextField.textProperty().unbind();
        this.actionNameTextField = null;
        this.actionTypeLabel = null;
        this.actionTypeComboBox.valueProperty().unbind();
        this.actionTypeComboBox.setConverter(null);
        this.actionTypeComboBox.setOnAction(null);
        this.actionTypeComboBox.getItems().clear();
        this.actionTypeComboBox.setCellFactory(null);
        this.actionTypeComboBox = null;
        this.gridPane = null;
    }
}
