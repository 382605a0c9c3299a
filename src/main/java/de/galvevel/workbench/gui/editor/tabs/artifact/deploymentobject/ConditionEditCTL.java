/*
 * Controller for a dialog that edits one deployment condition. init copies the condition's object
 * spec into the fields and binds editability to the artifact content controller. It then wires
 * listeners so the column field shows only for the "column" type, with the exists row moving up or
 * down to match, and registers the inputs. onSave writes the fields back into the same condition
 * object. Both save and cancel or close unregister the inputs. init must run before onSave, which
 * uses the stored condition.
 */
package de.galvevel.workbench.gui.editor.tabs.artifact.deploymentobject;

import de.datasqill.entity.deployment.DeploymentCondition;
import de.datasqill.entity.deployment.DeploymentObjectSpec;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.editor.tabs.artifact.ArtifactContentCTL;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller for dialog which allows editing deployment conditions.
 */
@Component
@Scope("prototype")
public class ConditionEditCTL extends BaseCTL {
    /** grid pane */
    @FXML
    GridPane gridPane;
    /** Type */
    @FXML
    ComboBox<String> typeField;

    /** Schema */
    @FXML
    TextField schemaField;

    /** Name */
    @FXML
    TextField nameField;

    /** Column name field */
    @FXML
    TextField columnField;

    /** Column label */
    @FXML
    Label columnLable;

    /** Exists flag */
    @FXML
    CheckBox existsField;

    /** Exists label */
    @FXML
    private Label existsLabel;

    /** Deployment condition to edit. */
    private DeploymentCondition deploymentCondition;

    /**
     * Initialize the dialog controller.
     *
     * @param deploymentCondition Deployment condition to edit
     * @param artifactContentCTL  Artifact content controller
     */
    public void init(DeploymentCondition deploymentCondition, ArtifactContentCTL artifactContentCTL) {
        // The dialog is editable exactly when the artifact content area is, and follows later
        // changes to it.
        this.editableProperty().bind(artifactContentCTL.editableProperty());

        // SET
        this.deploymentCondition = deploymentCondition;

        // Prepare dialog
        DeploymentObjectSpec deploymentObjectSpec = deploymentCondition.getObject();

        typeField.setItems(
                FXCollections.observableArrayList(DeploymentObjectArea.OBJECT_LIST)
        );
        // The initial type is selected before the type listener is attached, so that listener does
        // not fire here; the column visibility for the initial type is set explicitly further
        // down.
        typeField.getSelectionModel().select(deploymentObjectSpec.getType());
        schemaField.setText(deploymentObjectSpec.getSchema());
        nameField.setText(deploymentObjectSpec.getName());
        columnField.setText(deploymentObjectSpec.getColumn());
        // With the column row shown, the exists row sits at grid row 4, otherwise at row 3, so no
        // empty row is left between them.
        columnField.visibleProperty().addListener((obs, old, newValue) -> {
            if (newValue) {
                GridPane.setRowIndex(existsField, 4);
                GridPane.setRowIndex(existsLabel, 4);
            } else {
                GridPane.setRowIndex(existsField, 3);
                GridPane.setRowIndex(existsLabel, 3);
            }
            // The window resize is deferred so the row change is laid out first; the scene check
            // skips resizing while the dialog has no scene yet.
            Platform.runLater(() -> {
                if( gridPane.getScene() != null ) {
                    Window window = gridPane.getScene().getWindow();
                    if (window instanceof Stage) {
                        ((Stage) window).sizeToScene();
                    }
                }
            });

        });

        // Changing the type toggles the column field, which in turn fires the row listener above.
        typeField.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            if ("column".equals(newValue)) {
                columnField.setVisible(true);
                columnLable.setVisible(true);
            } else {
                columnField.setVisible(false);
                columnLable.setVisible(false);
            }
        });

        // The Boolean exists flag may be null, and then the checkbox keeps its current state.
        if (deploymentCondition.isExists() != null) {
            existsField.setSelected(deploymentCondition.isExists());
        }

        // Falls back to the empty entry when the spec had no type, so the combo box always has a
        // selection.
        String selectedItem = typeField.getSelectionModel().getSelectedItem();
        if (selectedItem == null) {
            typeField.getSelectionModel().select("");
        }
        registerInput(typeField, false);
        registerInput(schemaField, false);
        registerInput(nameField, false);
        registerInput(existsField, false);

        // The column field is registered only for the "column" type; for other types its text is
        // cleared, so onSave stores a null column.
        if ("column".equals(deploymentObjectSpec.getType())) {
            registerInput(columnField, false);
            columnLable.setVisible(true);
            columnField.setVisible(true);
        } else {
            columnLable.setVisible(false);
            columnField.setVisible(false);
            columnField.setText(null);
        }
        setOnSaveOrOK(this::onSave);
        setOnCancelOrClose(this::onCancelOrClose);
    }

    /**
     * Save input to deployment object.
     */
    public void onSave() {
        // A blank type, such as the empty fallback entry, is stored as null rather than as an
        // empty string.
        String selectedItem = typeField.getSelectionModel().getSelectedItem();
        if( selectedItem != null && selectedItem.isBlank() ) {
            selectedItem = null;
        }
        deploymentCondition.getObject().setType(selectedItem);

        // A blank schema becomes null, while name and column are stored exactly as typed.
        String schemaText = schemaField.getText();
        deploymentCondition.getObject().setSchema((schemaText == null || schemaText.isBlank()) ? null : schemaText);

        deploymentCondition.getObject().setName(nameField.getText());
        deploymentCondition.getObject().setColumn(columnField.getText());
        deploymentCondition.setExists(existsField.isSelected());
        // Inputs are unregistered only after all values have been copied into the condition.
        unregisterInputs();
    }

    private void onCancelOrClose() {
        unregisterInputs();
    }

    /**
     * The column field is unregistered in every case, even though init registers it only for the
     * "column" type.
     */
    private void unregisterInputs() {
        unRegisterInput(typeField);
        unRegisterInput(schemaField);
        unRegisterInput(nameField);
        unRegisterInput(existsField);
        unRegisterInput(columnField);
    }
}
