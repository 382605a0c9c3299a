/*
 * Controller for the table that lists the results of a sheet validation. The FXML loader injects
 * the table and its six columns. setTableContent then binds a list of SheetValidationError rows to
 * them and draws the error-class column as an icon. prepareValidating reuses setTableContent to
 * show an empty table with a "Validating..." placeholder while a validation runs. Both methods
 * touch the injected fields, so they work only after the view has been loaded.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.validationdialog;

import de.galvevel.datasqill.entity.sheetvalidate.SheetValidationError;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;

import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes every Spring lookup return a fresh controller, so each loaded view gets
 * its own injected table and columns.
 */
@Component
@Scope("prototype")
public class ValidationCTL {

    /**
     * The LOGGER.
     */
    private static final Logger LOGGER = Logger.getLogger(ValidationCTL.class.getName());

    /**
     * The FXML loader fills this field from the element whose fx:id matches the field name; it
     * stays null until the view is loaded.
     */
    @FXML
    private TableView<SheetValidationError> resultTable;

    @FXML
    private TableColumn<SheetValidationError, String> errorClass;

    @FXML
    private TableColumn<SheetValidationError, Integer> actionId;

    @FXML
    private TableColumn<SheetValidationError, String> actionName;

    @FXML
    private TableColumn<SheetValidationError, Integer> errorCode;

    @FXML
    private TableColumn<SheetValidationError, String> errorType;

    @FXML
    private TableColumn<SheetValidationError, String> errorMessage;

    /**
     * Default Constructor.
     */
    public ValidationCTL() {
        LOGGER.config("Constructor called");
    }

    /**
     * The given list is set as the table's items, so later changes to that list appear in the
     * table. The placeholder label shows only while the list is empty. The column factories are
     * recreated on every call.
     */
    public void setTableContent(ObservableList<SheetValidationError> sheetValidationErrors) {
        resultTable.setItems(sheetValidationErrors);
        resultTable.setPlaceholder(new Label("No validation errors."));

        // PropertyValueFactory finds a property or getter by name, so "errorMsg" reads
        // getErrorMsg(). A name that matches no accessor leaves the cell empty. The actionId
        // column reads "sqtsActionId".
        errorClass.setCellValueFactory(new PropertyValueFactory<>("errorClass"));
        actionId.setCellValueFactory(new PropertyValueFactory<>("sqtsActionId"));
        actionName.setCellValueFactory(new PropertyValueFactory<>("actionName"));
        errorCode.setCellValueFactory(new PropertyValueFactory<>("errorCode"));
        errorType.setCellValueFactory(new PropertyValueFactory<>("errorType"));
        errorMessage.setCellValueFactory(new PropertyValueFactory<>("errorMsg"));

        // This cell never sets text for a filled cell, so the class column shows only an icon and
        // not the letter.
        errorClass.setCellFactory(new Callback<>() {
            @Override
            public TableCell<SheetValidationError, String> call(TableColumn<SheetValidationError, String> param) {
                return new TableCell<SheetValidationError, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Table cells are reused while scrolling, so an empty or null cell clears
                        // both graphic and text to drop the previous row's icon.
                        if (item != null && !empty) {
                            ImageView cellValue;
                            // "W" gets the warning icon, and "E" or any other value gets the error
                            // icon; "Severe" rows from SheetValidationModel therefore show the
                            // error icon.
                            if (item.equals("W")) {
                                cellValue = IconService.getIconAsImageView(IconSize.PIX16, Icon.WARNING);
                            } else if (item.equals("E")) {
                                cellValue = IconService.getIconAsImageView(IconSize.PIX16, Icon.ERROR);
                            } else {
                                cellValue = IconService.getIconAsImageView(IconSize.PIX16, Icon.ERROR);
                            }
                            setGraphic(cellValue);
                        } else {
                            setGraphic(null);
                            setText(null);
                        }
                    }
                };
            }
        });
    }

    /**
     * The "Validating..." placeholder must be set after setTableContent, because that call
     * installs the "No validation errors." label.
     */
    public void prepareValidating() {
        setTableContent(FXCollections.observableArrayList());
        resultTable.setPlaceholder(new Label("Validating..."));
    }
}
