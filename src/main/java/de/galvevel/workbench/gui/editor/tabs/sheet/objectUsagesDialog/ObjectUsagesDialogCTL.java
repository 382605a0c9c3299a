package de.galvevel.workbench.gui.editor.tabs.sheet.objectUsagesDialog;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.tabs.EditorTabs;
import de.galvevel.workbench.gui.util.TableUtil;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.util.Callback;

import org.springframework.stereotype.Component;

/**
 * Controller to the object usages dialog.
 */
@Component
public class ObjectUsagesDialogCTL {

    // STATIC DATA

    /**
     * The logger used for log output within this class
     */
    private final static Logger LOGGER
            = Logger.getLogger(ObjectUsagesDialogCTL.class.getName());

    /**
     * The maximum size of the table. The size is reduced only if there are less items to show.
     */
    public static final int MAX_TABLE_HEIGHT = 400;


    // INSTANCE DATA

    @FXML
    private TableView<ObjectUsage> usagesTable;

    @FXML
    private TableColumn<ObjectUsage, String> actionNameColumn;

    @FXML
    private TableColumn<ObjectUsage, String> sheetNameColumn;

    @FXML
    private TableColumn<ObjectUsage, String> usedAsColumn;

    @FXML
    private Button gotoButton;

    @FXML
    private Button closeButton;

    /**
     * <p>The Model of this applications.</p>
     * <p>Std.: {@code null}</p>
     */
    @Inject
    private TransDbModel transDbModel;

    /**
     * <p>Utility to command the editor tabs.</p>
     * <p>Std.: {@code null}</p>
     */
    @Inject
    private EditorTabs editorTabs;

    /**
     * The callback to call when the dialog is closed.
     */
    private Callback<Void, Void> closeCallback;

    /**
     * The database connection this dialog is working for.
     */
    private DbConnection dbConnection;

    /**
     * Initializes the controller for the given objects.
     *
     * @param dsObject      The object to retrieve all usages for.
     * @param closeCallback The callback to call when the dialog is closed.
     */
    public void init(final DsObject dsObject, final Callback<Void, Void> closeCallback) {
        // Both are stored before loading, because the error path and navigation rely on them.
        this.closeCallback = closeCallback;
        this.dbConnection = dsObject.getDbConnection();
        // Any failure while loading or setting up is logged, shown, and ends with the dialog being
        // closed.
        try {
            // Load the data
            List<ObjectUsage> usagesList = transDbModel.findObjectUsage(dsObject);
            // Init cells
            actionNameColumn.setCellValueFactory(new PropertyValueFactory<>("actionName"));
            // These names, like actionName, must match ObjectUsage getters or property methods. A
            // mismatch leaves the column blank.
            sheetNameColumn.setCellValueFactory(new PropertyValueFactory<>("sheetName"));
            usedAsColumn.setCellValueFactory(new PropertyValueFactory<>("usedAs"));
            // Set the table items
            usagesTable.setItems(FXCollections.observableArrayList(usagesList));
            // Properly set the table size
            TableUtil.adjustWidth(usagesTable, Double.MAX_VALUE);
            // Height is capped at MAX_TABLE_HEIGHT, which is 400, while width is not limited.
            TableUtil.adjustHeight(usagesTable, MAX_TABLE_HEIGHT);
            // Enter navigates to the selected action, and Escape closes the dialog.
            usagesTable.setOnKeyPressed(keyEvent -> {
                if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                    onNavigateToAction();
                }
                if (keyEvent.getCode().equals(KeyCode.ESCAPE)) {
                    closeCallback.call(null);
                }
            });
            // Double click navigates only on rows holding data. Empty filler rows are ignored and
            // the event is left unconsumed.
            usagesTable.setRowFactory(tableView -> {
                TableRow<ObjectUsage> row = new TableRow<>();
                // Set a handler for double click on row
                row.setOnMouseClicked(event -> {
                    if (UserInputUtil.isPrimaryDoubleClick(event)) {
                        if (!row.isEmpty()) {
                            onNavigateToAction();
                            event.consume();
                        }
                    }
                });
                return row;
            });
            // Setting the close button action
            closeButton.setOnAction(event -> {
                closeCallback.call(null);
            });
            // Setting the goto button action
            gotoButton.setOnAction(event -> onNavigateToAction());
            // Binding "goto" button disable state
            gotoButton.disableProperty().unbind();
            // Unbinds any earlier binding so that a repeated init leaves exactly one. The button
            // is disabled while nothing is selected.
            gotoButton.disableProperty().bind(Bindings.isEmpty(usagesTable.getSelectionModel().getSelectedItems()));
            // Post-init
            Platform.runLater(() -> {
                usagesTable.requestFocus();
                // Selecting the first row lets Enter work at once. With no usages nothing is
                // selected and goto stays disabled.
                usagesTable.getSelectionModel().selectFirst();
            });
        } catch (Exception ex) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load object usages", ex);
            // Closes the dialog when loading failed, so no half-initialized table stays open.
            closeCallback.call(null);
        }
    }

    /**
     * Performs the navigation to the currently selected action.
     */
    private void onNavigateToAction() {
        ObjectUsage selectedItem = usagesTable.getSelectionModel().getSelectedItem();
        // Null when nothing is selected, for example on an empty table, and then navigation does
        // nothing.
        if (selectedItem == null) {
            return;
        }
        try {
            // A failed navigation is only logged and shown, and the dialog stays open.
            editorTabs.selectAction(dbConnection, selectedItem.getActionId());
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Navigate to action", e);
        }
    }

}
