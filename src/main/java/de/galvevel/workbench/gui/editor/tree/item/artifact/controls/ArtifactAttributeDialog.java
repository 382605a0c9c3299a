/*
 * Shows a modal dialog for editing an artifact's name, sort key and type, and writes the confirmed
 * values back into an ArtifactEntity. openEditArtifactDialog loads the selectable types from the
 * metadata service and hands them to the static addEditDialog. addEditDialog builds the form and
 * blocks until the user closes it. Its result comes back as an ArtifactAttributes record. If no
 * type was chosen, the caller shows a message and opens the dialog again. Otherwise it stores the
 * type and gives the entity fresh content matching that type.
 */
package de.galvevel.workbench.gui.editor.tree.item.artifact.controls;

import de.datasqill.entity.tree.artifact.ArtifactType;
import de.datasqill.entity.tree.artifact.BinaryArtifactContent;
import de.datasqill.entity.tree.artifact.DsdbArtifactContent;
import de.datasqill.entity.tree.artifact.SimpleArtifactContent;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.rest.TreeMetadataServiceClient;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.springframework.stereotype.Component;

@Component
public class ArtifactAttributeDialog {

    @Inject
    private TreeMetadataServiceClient treeMetadataServiceClient;

    /**
     * Returns the Optional from the dialog unchanged, so an empty result means the user cancelled
     * and the entity was left untouched.
     */
    public Optional<ArtifactAttributes> openEditArtifactDialog(ArtifactEntity artifactEntity,
                                                               ImageView iconAsImageView, String headMessage) {
        Optional<ArtifactAttributes> folderTreeElementOptional;
        // The type list is fetched again on every call, including each reopen after a missing
        // type, and always for the entity's own database connection.
        folderTreeElementOptional = addEditDialog(headMessage, artifactEntity.getName(), artifactEntity.getSorting(), iconAsImageView,
                treeMetadataServiceClient.loadArtifactTypeList(artifactEntity.getDbConnection()), artifactEntity.getArtifactType());
        if (folderTreeElementOptional.isPresent()) {
            // Name and sorting are written before the type is checked, so a reopened dialog is
            // prefilled with what the user just typed rather than the old values.
            artifactEntity.setName(folderTreeElementOptional.get().name());
            artifactEntity.setSorting(folderTreeElementOptional.get().order());
            ArtifactType artifactType = folderTreeElementOptional.get().artifactType();
            if (artifactType == null) {
                DialogDefault.infoDialog("Error", "Please select an artifact type.");
                // Recurses until the user picks a type or cancels, and returns the Optional of the
                // last dialog shown.
                return openEditArtifactDialog(artifactEntity, iconAsImageView, headMessage);
            } else {
                artifactEntity.setArtifactType(artifactType);
                // Any existing content is replaced with a new empty content object for the four
                // known type ids, even when the type did not change. For any other id the current
                // content is kept.
                if (Objects.equals(artifactType.getArtifactTypeId(), ArtifactType.TYPE_DSDB_ID)) {
                    artifactEntity.setArtifactContent(DsdbArtifactContent.create());
                } else if (Objects.equals(artifactType.getArtifactTypeId(), ArtifactType.TYPE_SH_ID)) {
                    artifactEntity.setArtifactContent(SimpleArtifactContent.create());
                } else if (Objects.equals(artifactType.getArtifactTypeId(), ArtifactType.TYPE_FTL_ID)) {
                    artifactEntity.setArtifactContent(SimpleArtifactContent.create());
                } else if (Objects.equals(artifactType.getArtifactTypeId(), ArtifactType.TYPE_XLSX_ID)) {
                    artifactEntity.setArtifactContent(BinaryArtifactContent.create());
                }
            }
        }
        return folderTreeElementOptional;
    }

    /**
     * Builds the form, shows it modally over the active window and blocks until it closes. Returns
     * empty on Cancel or when the dialog is closed, and the entered values on OK. If artifactTypes
     * is null, no type selector is shown and the given artifactType is returned as is.
     */
    public static Optional<ArtifactAttributes> addEditDialog(String headMessage, String name, String sorting,
                                                             ImageView icon, List<ArtifactType> artifactTypes,
                                                             ArtifactType artifactType) {
        // Create the custom dialog.
        Dialog<ArtifactAttributes> dialog = new Dialog<>();
        dialog.setResizable(true);
        dialog.setTitle("");
        dialog.setHeaderText(headMessage);
        dialog.initOwner(DialogDefault.getActiveWindow());

        // Set the button types.
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
        dialog.setGraphic(icon);

        // Create the name and sort labels and fields.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 10));

        TextField nameField = new TextField(name);
        TextField sortByField = new TextField(sorting);
        CheckBox sortByName = new CheckBox("Sort by name");
        // While the box is ticked, the sort field is disabled and bound to the upper-cased name.
        // For example, typing "Report" makes the sort key "REPORT". Unticking unbinds the field
        // but keeps the last bound text as an editable value.
        sortByName.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
                    sortByField.setDisable((Boolean)newValue);
                    if(((Boolean)newValue).equals(true)){
                        sortByField.textProperty().bind(Bindings.createStringBinding(() -> nameField.textProperty().getValue().toUpperCase(), nameField.textProperty()));
                    }else{
                        sortByField.textProperty().unbind();
                    }
                });

        // This runs after the listener is registered, so ticking the box here also sets up the
        // binding. The box starts ticked when the stored sort key is just the upper-cased name or
        // is empty.
        if(name.toUpperCase().equals(sorting) || sorting == null || sorting.isEmpty()){
            sortByName.setSelected(true);
        }

        Label namelabel = new Label("Name");
        GridPane.setHalignment(namelabel, HPos.RIGHT);

        Label sortByLabel = new Label("Sort by");
        GridPane.setHalignment(sortByLabel, HPos.RIGHT);

        grid.add(namelabel, 0, 0);
        grid.add(nameField, 1, 0);
        grid.add(sortByName, 2, 0);
        grid.add(sortByLabel, 0, 1);
        grid.add(sortByField, 1, 1);

        // Holds the chosen type separately from the combo box, so the result converter still has
        // the initial value when no combo box is created.
        ObjectProperty<ArtifactType> artifactTypeObjectProperty = new SimpleObjectProperty();
        artifactTypeObjectProperty.setValue(artifactType);

        if (artifactTypes != null) {
            ArtifactTypeComboBox artifactTypeComboBox = new ArtifactTypeComboBox();
            artifactTypeComboBox.getItems().addAll(artifactTypes);
            artifactTypeComboBox.setValue(artifactType);
            Label folderAttributeTypeLabel = new Label("Artifact Type");
            grid.add(folderAttributeTypeLabel, 0, 2);
            GridPane.setHalignment(folderAttributeTypeLabel, HPos.RIGHT);
            grid.add(artifactTypeComboBox, 1, 2);
            artifactTypeComboBox.setPrefWidth(200);
            GridPane.setHgrow(artifactTypeComboBox, Priority.ALWAYS);
            // Keeps artifactTypeObjectProperty in step with the user's choice. Clearing the
            // selection sets it to null, which the caller then rejects.
            artifactTypeComboBox.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> artifactTypeObjectProperty.set((ArtifactType) newValue));
        }

            // Disable the OK button while the name or the sort field is empty.
            Node okButton = dialog.getDialogPane().lookupButton(okButtonType);
            // With "Sort by name" ticked, an empty name also empties the bound sort field, so the
            // name alone decides whether OK is enabled.
            okButton.disableProperty()
                    .bind(Bindings.when(nameField.textProperty().isEmpty()
                            .or(sortByField.textProperty().isEmpty())
                    ).then(true).otherwise(false));

            dialog.getDialogPane().setContent(grid);

            // Request focus on the name field by default.
            Platform.runLater(nameField::requestFocus);

            // Convert the result to the artifact attributes when the OK button is clicked.

            dialog.setResultConverter(dialogButton -> {
                // Any other button gives null, which showAndWait turns into an empty Optional.
                if (dialogButton == okButtonType) {
                    String text = sortByField.getText();
                    return new ArtifactAttributes(nameField.getText(), text, artifactTypeObjectProperty.get());
                }
                return null;
            });
        return dialog.showAndWait();
    }

    /**
     * order carries the sort-field text, which the caller stores as the entity's sorting.
     */
    public record ArtifactAttributes(String name, String order, ArtifactType artifactType) {
    }

}
