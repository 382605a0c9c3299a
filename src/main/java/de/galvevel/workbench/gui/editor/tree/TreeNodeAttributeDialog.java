/*
 * Builds and shows a blocking JavaFX dialog that edits a tree node's name and sort key, and
 * optionally a folder attribute type with a value control. Rows 0 and 1 hold the name, the "Sort
 * by name" checkbox and the sort key. When an attribute type list is given, row 2 holds the type
 * combo box and row 3 the value control. addAttributeValue and the selection listener swap that
 * value control, finding the current one through getNodeByRowColumnIndex at column 1, row 3. The
 * result is a FolderAttributes snapshot on OK and an empty Optional otherwise.
 */
package de.galvevel.workbench.gui.editor.tree;

import de.datasqill.entity.tree.FolderAttributeType;
import de.galvevel.workbench.gui.controls.combobox.FilterComboBox;
import de.galvevel.workbench.gui.controls.dialog.DialogDefault;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.ConnectionControlFactory;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.util.StringConverter;

import org.springframework.stereotype.Component;

@Component
public class TreeNodeAttributeDialog {

    /**
     * Used only to build the value control for attribute types whose data type is "CONNECTION".
     */
    @Inject
    private ConnectionControlFactory connectionControlFactory;

    /**
     * Preconditions: name and sortByProperty must be non-null because both are read directly. When
     * folderAttributeTypeList is non-null, folderAttributeValue must also be non-null because the
     * selection listener writes to it. A null list hides both attribute rows.
     */
    public Optional<FolderAttributes> addEditDialog(final String headMessage, final String nameLabelTxt, final String name, final StringProperty sortByProperty, final ImageView icon, final List<FolderAttributeType> folderAttributeTypeList, final TransDbConnection transDbConnection, final FolderAttributeType folderAttributeType, final StringProperty folderAttributeValue) {

        final Dialog<FolderAttributes> dialog = new Dialog<>();

        dialog.setResizable(true);
        dialog.setTitle("");
        dialog.setHeaderText(headMessage);
        dialog.initOwner(DialogDefault.getActiveWindow());
        // A custom OK button of type OK_DONE, compared by identity in the result converter below.
        final ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
        dialog.setGraphic(icon);

        final GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 10));

        /* Name */
        final TextField nameField = new TextField(name);

        final TextField sortByField = new TextField(sortByProperty.getValue());
        final CheckBox sortByName = new CheckBox("Sort by name");
        // While the box is checked, the sort key field is disabled and bound to the uppercased
        // name, so typing "Sales" shows "SALES". Unchecking unbinds the field but keeps its last
        // text, which the user can then edit.
        sortByName.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            sortByField.setDisable(newValue);
            if (newValue.equals(Boolean.TRUE)) {
                sortByField.textProperty().bind(Bindings.createStringBinding(() ->
                                nameField.textProperty().getValue().toUpperCase(),
                        nameField.textProperty()));
            } else {
                sortByField.textProperty().unbind();
            }
        });
        String sortBy = sortByProperty.getValue();
        // The listener is registered before this call, so preselecting here immediately installs
        // the binding. Examples: name "Sales" with sort key "SALES", null or "" starts checked,
        // while sort key "010" starts unchecked.
        if (name.toUpperCase().equals(sortBy) || sortBy == null || sortBy.isEmpty()) {
            sortByName.setSelected(true);
        }

        final Label namelabel = new Label(nameLabelTxt);
        GridPane.setHalignment(namelabel, HPos.RIGHT);

        final Label sortByLabel = new Label("Sort by");
        GridPane.setHalignment(sortByLabel, HPos.RIGHT);

        // The name row also holds the checkbox in column 2, and the sort key sits in row 1.
        grid.add(namelabel, 0, 0);
        grid.add(nameField, 1, 0);
        grid.add(sortByName, 2, 0);
        grid.add(sortByLabel, 0, 1);
        grid.add(sortByField, 1, 1);


        // Holds the attribute type reported on OK. It starts as the passed type and is cleared or
        // replaced by the branches below.
        final ObjectProperty<FolderAttributeType> newFolderAttributeType = new SimpleObjectProperty<>();
        newFolderAttributeType.setValue(folderAttributeType);

        if(folderAttributeTypeList != null) {
            final ComboBox<FolderAttributeType> folderAttributeTypeComboBox = new ComboBox<>();
            // Shows each type by name, with an empty string for null. fromString always returns
            // null.
            folderAttributeTypeComboBox.setConverter(new StringConverter<>() {
                @Override
                public String toString(FolderAttributeType folderAttributeType) {
                    if (folderAttributeType == null) {
                        return "";
                    } else {
                        return folderAttributeType.getName();
                    }

                }

                @Override
                public FolderAttributeType fromString(String s) {
                    return null;
                }
            });


            // A blank placeholder item stands for "no attribute". The listener recognises it by
            // identity rather than by name.
            final FolderAttributeType emptyOption = new FolderAttributeType();
            emptyOption.setName("");
            folderAttributeTypeComboBox.getItems().add(emptyOption);
            folderAttributeTypeComboBox.getItems().addAll(folderAttributeTypeList);
            folderAttributeTypeComboBox.setValue(folderAttributeType == null ? emptyOption : folderAttributeType);
            final Label folderAttributeTypeLabel = new Label("Folder Attribute");
            grid.add(folderAttributeTypeLabel, 0, 2);
            GridPane.setHalignment(folderAttributeTypeLabel, HPos.RIGHT);
            grid.add(folderAttributeTypeComboBox, 1, 2);
            //workaround to have divider because attribute value is always in 3rd row so new attributeType has to be
            //added to some specific row like when no attribute type combobox exists
            var divider = new ComboBox<>();
            divider.setVisible(false);
            grid.add(divider, 0, 3);
            folderAttributeTypeComboBox.setPrefWidth(200);

            GridPane.setHgrow(folderAttributeTypeComboBox, Priority.ALWAYS);

            // An existing attribute type gets its value control built immediately. Otherwise the
            // reported type is cleared.
            if (folderAttributeType != null) {
                addAttributeValue(transDbConnection, folderAttributeValue, folderAttributeType, newFolderAttributeType, grid);
            } else {
                newFolderAttributeType.set(null);
            }

            folderAttributeTypeComboBox.getSelectionModel().selectedItemProperty().addListener(
                    (ChangeListener<FolderAttributeType>) (observable, oldValue, newValue) -> {
                        // The value is reset to "" on every type change, so a value entered for
                        // one type is never carried over to another.
                        folderAttributeValue.set("");
                        // The placeholder, a null selection and a type without a data type are all
                        // treated as "no attribute", which removes the row-3 value control.
                        if (newValue == null || newValue == emptyOption || newValue.getDataType() == null) {
                            newFolderAttributeType.set(null);
                            // The arguments are column 1, row 3.
                            Node currentNode = getNodeByRowColumnIndex(1, 3, grid);
                            if (currentNode != null) {
                                grid.getChildren().remove(currentNode);
                            }
                        } else {
                            addAttributeValue(transDbConnection, folderAttributeValue, newValue, newFolderAttributeType, grid);
                        }
                    });

        }
        final Node okButton = dialog.getDialogPane().lookupButton(okButtonType);
        // OK stays disabled while the name or the sort key is empty. With "Sort by name" checked,
        // the sort key mirrors the name, so only an empty name blocks OK.
        okButton.disableProperty().bind(Bindings.when(nameField.textProperty().isEmpty().or(sortByField.textProperty().isEmpty())).then(true).otherwise(false));

        dialog.getDialogPane().setContent(grid);

        // Deferred so the focus request runs after the dialog has been laid out and shown.
        Platform.runLater(nameField::requestFocus);

        // On OK, the current field texts are captured into FolderAttributes. Any other button
        // returns null, which showAndWait turns into an empty Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                final String text = sortByField.getText();
                return new FolderAttributes(nameField.getText(), text, newFolderAttributeType.get(), folderAttributeValue);
            }
            return null;
        });

        // Blocks until the dialog closes.
        return dialog.showAndWait();
    }

    /**
     * Records attributeType as the chosen type first, then picks a control by data type: the
     * factory's connection combo box for "CONNECTION" or a TextField for "STRING". Any other data
     * type creates no control, so a value control already in row 3 stays in place.
     */
    private void addAttributeValue(TransDbConnection transDbConnection, StringProperty folderAttributeValue, FolderAttributeType attributeType, ObjectProperty<FolderAttributeType> newFolderAttributeType, GridPane grid) {
        newFolderAttributeType.set(attributeType);
        //load attribute value
        Control control = null;
        switch (attributeType.getDataType()) {
            case "CONNECTION" -> {
                control = connectionControlFactory.generateConnectionCombobox(transDbConnection, folderAttributeValue, "Empty");
            }
            case "STRING" -> {
                control = new TextField();
            }
        }
        if (control != null) {
            control.setPrefWidth(200);
            // Removes the previous value control so that column 1, row 3 holds only one node.
            Node currentNode = getNodeByRowColumnIndex(1, 3, grid);
            if (currentNode != null) {
                grid.getChildren().remove(currentNode);
            }
            grid.add(control, 1, 3);
            // The text field starts with the current value and copies every edit into the value
            // property straight away, not only on OK.
            if (control instanceof TextField textField) {
                textField.setText(folderAttributeValue.getValue());
                textField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
                    folderAttributeValue.set(newValue);
                });
            } else if (control instanceof FilterComboBox<?> comboBox) {
                comboBox.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) c -> {
                    if (c instanceof ReadOnlyObjectProperty<?> r) {
                        folderAttributeValue.setValue(r.getName());
                    }
                });
            }
        }
    }

    /**
     * Linear scan over the grid's children that returns the first node at the given column and
     * row, or null if none is found. A missing row or column index counts as 0, matching
     * GridPane's default placement.
     */
    public Node getNodeByRowColumnIndex(int column, int row, GridPane gridPane) {
        for (Node node : gridPane.getChildren()) {
            Integer rowIndex = GridPane.getRowIndex(node);
            Integer colIndex = GridPane.getColumnIndex(node);
            if ((rowIndex == null ? 0 : rowIndex) == row && (colIndex == null ? 0 : colIndex) == column) {
                return node;
            }
        }
        return null;
    }

    // DTO class for the resulting values.
    public static class FolderAttributes {

        /**
         * The name exactly as entered in the dialog.
         */
        private final String name;
        /**
         * The sort key text as entered, or the uppercased name when "Sort by name" was checked.
         */
        private final String order;

        /**
         * Null when no attribute type, or the blank placeholder, was chosen.
         */
        private final FolderAttributeType attributeType;

        private final String attributeValue;

        /**
         * Reads the attribute value once, at construction, so later changes to the property do not
         * affect this object. A null property yields "".
         */
        public FolderAttributes(final String name, final String order, FolderAttributeType attributeType, final StringProperty attributeValueProperty) {
            this.name = name;
            this.order = order;
            this.attributeType = attributeType;
            if (attributeValueProperty != null) {
                this.attributeValue = attributeValueProperty.getValue();
            } else {
                this.attributeValue = "";
            }
        }

        public String getName() {
            return name;
        }

        public String getOrder() {
            return order;
        }

        public FolderAttributeType getAttributeType() {
            return attributeType;
        }

        public String getAttributeValue() {
            return attributeValue;
        }
    }

}
