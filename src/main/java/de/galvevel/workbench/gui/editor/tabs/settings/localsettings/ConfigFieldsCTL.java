/*
 * Binds the local settings form to the ConfigModel singleton: initialize fills the controls from
 * the model, registers validators whose outcome depends on the auth-server checkbox, builds the
 * logging-properties table, and only then wires change listeners and records a baseline. Dirty
 * state comes from comparing a canonical JSON snapshot of the current form against that baseline,
 * so editing a value and then reverting it clears the flag again. saveToPrefs writes the controls
 * back into the model, reinitializes logging, persists and takes a new baseline. The logProperties
 * list is shared by the main table, the dirty snapshot and the property editor dialog, which
 * replaces its contents only on OK.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.localsettings;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.crypto.AES;
import de.galvevel.workbench.gui.controls.combobox.LogLevelComboBox;
import de.galvevel.workbench.gui.controls.dialog.basedialog.toolbardialog.ToolBarDialog;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.ConfigModel;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.Config;
import de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity.Property;
import de.galvevel.workbench.gui.img.ImageApp;
import de.galvevel.workbench.gui.img.ImageService;
import de.galvevel.workbench.gui.util.UserInputUtil;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller for the local configuration form.
 * <p>
 * Handles validation, save-to-preferences, export JSON generation and the editor for additional logging
 * properties.
 * </p>
 *
 */
@Component
@Scope("prototype")
public class ConfigFieldsCTL implements Initializable {
    private static final Logger LOGGER = Logger.getLogger(ConfigFieldsCTL.class.getName());

    @FXML
    CheckBox chkUseAuthServer;

    @FXML
    CheckBox chkUseLineStyleArrows;

    /** Maps to {@link ConfigModel#followNavigationPath()}. */
    @FXML
    CheckBox chkFollowNavigationPath;

    @FXML
    TextField txtAuthUrl;

    @FXML
    TextField txtDBUser;

    @FXML
    PasswordField txtDBPassword;

    @FXML
    TextField txtDBUrl;

    @FXML
    TextField txtLogPath;

    @FXML
    TableView<Property> tableLogProperties;

    @FXML
    LogLevelComboBox cboLogLevel;

    @FXML
    VBox rootElement;

    @FXML
    TitledPane paneMode;

    @FXML
    TitledPane paneAppearance;

    @FXML
    TitledPane paneAuth;

    @FXML
    TitledPane paneDB;

    @FXML
    TitledPane paneLog;

    /**
     * Handed to the model's JSON export in generateLocalSettingsExport; nothing else here uses it.
     */
    @Inject
    AES aes;

    private ValidationSupport validationSupport;
    /**
     * Backing list of the main properties table, created from the config in loadFieldsFromModel
     * and created again in initPropertiesTable; the second instance is the one the table and the
     * dirty listener see. Stays null when the model has no config.
     */
    private ObservableList<Property> logProperties;

    /**
     * True while the form differs from the last captured baseline; callers only get the read-only
     * view from documentDirtyProperty.
     */
    private final BooleanProperty documentDirty = new SimpleBooleanProperty(false);
    /**
     * Canonical JSON of the form at load or at the last save; it stays null until initialize ends,
     * so listener events fired during setup are ignored.
     */
    private String documentBaseline;
    /** While true, programmatic field updates are not recorded as user edits. */
    private boolean suppressDirtyTracking;

    /**
     * When set, the properties dialog becomes modeless, is parented to the tab's window and is
     * registered with the tab.
     */
    private EditorTab<?> ownerTab;

    public void setOwnerTab(EditorTab<?> ownerTab) {
        this.ownerTab = ownerTab;
    }

    public ConfigFieldsCTL() {
        LOGGER.config("Constructor called");
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Sizes the form to a third of the primary screen's usable height; for example, a visual
        // height of 1040 gives a preferred height of about 346.7.
        Rectangle2D dim = Screen.getPrimary().getVisualBounds();
        rootElement.setPrefHeight(dim.getHeight() / 3.0);

        // The checkbox listener is added before the model values are loaded, so loading the auth
        // flag already reaches it. The dirty listeners come after all loading so the initial fills
        // are not counted, and the baseline is taken last from the filled form.
        initUseAuthServerCheckBox();
        loadFieldsFromModel();
        initValidation();
        initPropertiesTable();
        updateModeDependentPanes();
        wireDocumentDirtyTracking();
        captureDocumentBaseline();
    }

    private void initUseAuthServerCheckBox() {
        // A mode switch swaps the visible pane and re-runs the connection validators, whose result
        // depends on the mode and not only on the text, then recomputes the dirty flag. During
        // initialize both of the latter calls return early because validation and baseline don't
        // exist yet.
        chkUseAuthServer.selectedProperty().addListener((observable, oldValue, newValue) -> {
            updateModeDependentPanes();
            forceRevalidateConnectionFields();
            refreshDocumentDirty();
        });
    }

    /**
     * A checkbox the FXML does not supply counts as unselected.
     */
    private boolean isAuthModeSelected() {
        return chkUseAuthServer != null && chkUseAuthServer.isSelected();
    }

    private boolean isUseLineStyleArrowsSelected() {
        return chkUseLineStyleArrows != null && chkUseLineStyleArrows.isSelected();
    }

    private boolean isFollowNavigationPathSelected() {
        return chkFollowNavigationPath != null && chkFollowNavigationPath.isSelected();
    }

    /**
     * Auth mode shows only the auth pane, otherwise only the DB pane; setManaged(false) also
     * removes the hidden pane from layout so it leaves no gap.
     */
    private void updateModeDependentPanes() {
        final boolean auth = isAuthModeSelected();
        if (paneAuth != null) {
            paneAuth.setVisible(auth);
            paneAuth.setManaged(auth);
        }
        if (paneDB != null) {
            paneDB.setVisible(!auth);
            paneDB.setManaged(!auth);
        }
    }

    /**
     * Bumps the connection fields so that their validation is re-run and matches the active
     * {@code useAuthServer} mode.
     */
    private void forceRevalidateConnectionFields() {
        if (validationSupport == null) {
            return;
        }
        // The temporary text changes below would otherwise fire the dirty listeners on a
        // half-changed form; finally restores tracking even if a setText throws.
        suppressDirtyTracking = true;
        try {
            bumpText(txtDBUrl);
            bumpText(txtDBUser);
            bumpText(txtDBPassword);
            bumpText(txtAuthUrl);
        } finally {
            suppressDirtyTracking = false;
        }
        validationSupport.redecorate();
    }

    /**
     * Setting a different text and then the original fires two change events, which makes
     * ValidationSupport re-evaluate the field while its final value stays the same. A null text is
     * first set to an empty string, so setting it back to null is still a change.
     */
    private static void bumpText(TextField field) {
        if (field == null) {
            return;
        }
        String value = field.getText();
        field.setText(value == null ? "" : value + " ");
        field.setText(value);
    }

    /**
     * Each listener recomputes the whole snapshot instead of tracking single edits; the optional
     * checkboxes and the list are guarded because they may be absent.
     */
    private void wireDocumentDirtyTracking() {
        txtAuthUrl.textProperty().addListener((observable, oldValue, newValue) -> refreshDocumentDirty());
        txtDBUrl.textProperty().addListener((observable, oldValue, newValue) -> refreshDocumentDirty());
        txtDBUser.textProperty().addListener((observable, oldValue, newValue) -> refreshDocumentDirty());
        txtDBPassword.textProperty().addListener((observable, oldValue, newValue) -> refreshDocumentDirty());
        txtLogPath.textProperty().addListener((observable, oldValue, newValue) -> refreshDocumentDirty());
        cboLogLevel.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> refreshDocumentDirty());
        if (chkUseLineStyleArrows != null) {
            chkUseLineStyleArrows.selectedProperty().addListener((observable, oldValue, newValue) -> refreshDocumentDirty());
        }
        if (chkFollowNavigationPath != null) {
            chkFollowNavigationPath.selectedProperty().addListener((observable, oldValue, newValue) -> refreshDocumentDirty());
        }
        if (logProperties != null) {
            logProperties.addListener((ListChangeListener<Property>) c -> refreshDocumentDirty());
        }
    }

    /**
     * Runs at the end of initialize and after each save; the flag is reset directly because the
     * form equals the new baseline at that moment.
     */
    private void captureDocumentBaseline() {
        documentBaseline = snapshotCanonicalFromForm();
        documentDirty.set(false);
    }

    /**
     * The suppression check keeps programmatic updates (loading, bumping) from marking the
     * document dirty; the null-baseline check covers events fired before initialize ends.
     */
    private void refreshDocumentDirty() {
        if (suppressDirtyTracking) {
            return;
        }
        if (documentBaseline == null) {
            return;
        }
        documentDirty.set(!documentBaseline.equals(snapshotCanonicalFromForm()));
    }

    /**
     * Passes every form value to the model's canonical JSON builder, with the properties copied
     * into a fresh list (empty if logProperties is null) and a missing log level passed as null.
     */
    private String snapshotCanonicalFromForm() {
        String logLevel = null;
        if (cboLogLevel.getSelectionModel().getSelectedItem() != null) {
            logLevel = cboLogLevel.getSelectionModel().getSelectedItem().getModelProperty();
        }
        try {
            return ConfigModel
                    .getInstance()
                    .toCanonicalSettingsJson(isAuthModeSelected(), txtAuthUrl.getText(), txtDBUrl.getText(), txtDBUser.getText(), txtDBPassword.getText(),
                            txtLogPath.getText(),
                            logLevel, logProperties == null ? new ArrayList<>() : new ArrayList<>(logProperties), isUseLineStyleArrowsSelected(),
                            isFollowNavigationPathSelected());
        } catch (DatasqillException e) {
            // A failed snapshot becomes an empty string; if the baseline also failed, both compare
            // equal and the form reads as clean.
            LOGGER.log(Level.WARNING, "Failed to build settings snapshot for dirty check", e);
            return "";
        }
    }

    /**
     * Starts in the user's home directory with no owner window; cancelling returns null and leaves
     * the path unchanged. Setting the text fires the dirty listener.
     */
    public void selectLogPath(Event event) {
        DirectoryChooser logPathChoose = new DirectoryChooser();
        logPathChoose.setTitle("Choose Logfolder");
        logPathChoose.setInitialDirectory(new File(System.getProperty("user.home")));
        File logPath = logPathChoose.showDialog(null);
        if (logPath != null) {
            txtLogPath.setText(logPath.toPath().toString());
        }
        event.consume();
    }

    /**
     * The dialog edits a copy of logProperties, so Cancel discards every change; the main list is
     * only replaced when the dialog closes with OK.
     */
    public void editProperties(Event event) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Additional Logging Properties");
        dialog.setHeaderText("Edit additional logging properties");
        ObservableList<Property> properties = FXCollections.observableArrayList(logProperties);

        // The dialog pane already sits in the dialog's scene, so the window icon can be set before
        // the dialog is shown.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(ImageService.getImageAsFxImage(ImageApp.DATASQILL_LOGO_256));

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        BorderPane content = new BorderPane();

        TableView<Property> tableView = new TableView<>();
        tableView.setPlaceholder(new Label());

        TableColumn<Property, String> keyColumn = new TableColumn<>("Key");
        keyColumn.setCellValueFactory(new PropertyValueFactory<>("key"));
        tableView.getColumns().add(keyColumn);

        TableColumn<Property, String> valueColumn = new TableColumn<>("Value");
        valueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
        tableView.getColumns().add(valueColumn);

        tableView.setEditable(false);
        tableView.setItems(properties);
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        content.setCenter(tableView);
        BorderPane.setMargin(tableView, new Insets(10d));

        Button remove = new Button("Remove");
        content.setRight(remove);
        // Remove stays disabled while no row is selected (selected index -1).
        remove.disableProperty().bind(tableView.getSelectionModel().selectedIndexProperty().isEqualTo(-1));
        BorderPane.setMargin(remove, new Insets(10d));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField key = new TextField();
        key.setPromptText("Property Key");
        grid.add(key, 0, 0);
        GridPane.setMargin(key, new Insets(10d));
        TextField value = new TextField();
        value.setPromptText("Property Value");
        grid.add(value, 1, 0);
        GridPane.setMargin(value, new Insets(10d));
        Button addButton = new Button("Add");
        grid.add(addButton, 2, 0);
        GridPane.setMargin(addButton, new Insets(10d));
        content.setBottom(grid);

        remove.setOnAction(e -> {
            Property item = tableView.getSelectionModel().getSelectedItem();
            if (item != null) {
                // put the selected item in the textfields to allow editing the property before
                // change
                key.setText(item.getKey());
                value.setText(item.getValue());
                // Only the dialog's copy loses the entry; the main list is untouched until OK.
                properties.remove(item);
                tableView.getSelectionModel().clearSelection();
            }
        });

        // Add appends without looking for an existing key, so the same key can appear more than
        // once; the inputs are cleared for the next entry.
        addButton.setOnAction(e -> {
            Property property = new Property(key.getText(), value.getText());
            properties.add(property);
            key.setText("");
            value.setText("");
        });

        dialog.getDialogPane().setContent(content);

        // Add is enabled only when both key and value are non-empty; text made only of spaces
        // still counts as non-empty.
        addButton.disableProperty().bind(key.textProperty().isEmpty().or(value.textProperty().isEmpty()));

        // Without an owner tab the dialog keeps its default modality and owner.
        if (ownerTab != null) {
            dialog.initModality(Modality.NONE);
            dialog.initOwner(ToolBarDialog.ownerWindowForTab(ownerTab));
            ownerTab.trackDialog(dialog);
        }

        // show() returns at once, so the result is read when the window closes; any result other
        // than OK leaves logProperties unchanged.
        dialog.setOnHidden(e -> {
            if (dialog.getResult() != null && dialog.getResult().equals(ButtonType.OK)) {
                // Replacing the contents in place keeps the main table bound to the same list;
                // clear and addAll each fire the list listener before the explicit refresh.
                logProperties.clear();
                logProperties.addAll(properties);
                refreshDocumentDirty();
            }
        });

        dialog.show();

        event.consume();
    }

    /**
     * Copies every control into the model, reinitializes logging after the logging values are set,
     * persists, applies the auth settings as system properties and re-baselines so the form reads
     * as clean. Needs a selected log level, since getModelProperty is called on the selection
     * without a null check.
     */
    public void saveToPrefs() {
        ConfigModel configModel = ConfigModel.getInstance();
        Config config = configModel.getConfig();
        config.setLoggingPath(txtLogPath.getText());
        config.setLogLevel(cboLogLevel.getSelectionModel().getSelectedItem().getModelProperty());
        config.setLogProperties(logProperties);
        config.setPwd(txtDBPassword.getText());
        config.setUsr(txtDBUser.getText());
        config.setUrl(txtDBUrl.getText());
        configModel.setUseAuthServer(isAuthModeSelected());
        configModel.setAuth(txtAuthUrl.getText());
        configModel.applyUseLineStyleArrows(isUseLineStyleArrowsSelected());
        configModel.applyFollowNavigationPath(isFollowNavigationPathSelected());

        LogUtilities.initLogging();

        configModel.saveSettings();
        configModel.applyAuthSystemProperties();
        captureDocumentBaseline();
    }

    /**
     * Fills the controls with dirty tracking suppressed so the fills don't count as edits. A null
     * config leaves the DB, logging and property controls as they were, while the auth flag, both
     * checkboxes and the auth URL are still read from the model.
     */
    public void loadFieldsFromModel() {
        suppressDirtyTracking = true;
        try {
            Config config = ConfigModel.getInstance().getConfig();
            if (config != null) {
                txtLogPath.setText(config.getLoggingPath());
                txtDBPassword.setText(config.getPwd());
                txtDBUser.setText(config.getUsr());
                txtDBUrl.setText(config.getUrl());
                cboLogLevel.selectLogLevel(config.getLogLevel());
                logProperties = FXCollections.observableArrayList(config.getLogProperties());
            }
            // If this changes the selection, the mode listener fires as well; the explicit pane
            // update below covers the case where the selection stays the same.
            chkUseAuthServer.setSelected(ConfigModel.getInstance().useAuthServer());
            if (chkUseLineStyleArrows != null) {
                chkUseLineStyleArrows.setSelected(ConfigModel.getInstance().useLineStyleArrows());
            }
            if (chkFollowNavigationPath != null) {
                chkFollowNavigationPath.setSelected(ConfigModel.getInstance().followNavigationPath());
            }
            String authUrl = ConfigModel.getInstance().getAuthUrl();
            // A null auth URL is shown as empty text.
            txtAuthUrl.setText(authUrl == null ? "" : authUrl);
            updateModeDependentPanes();
        } finally {
            suppressDirtyTracking = false;
        }
    }

    /**
     * Each validator is registered as required, but the connection validators decide per mode
     * themselves; log level and log path are checked in both modes.
     */
    private void initValidation() {
        validationSupport = new ValidationSupport();
        validationSupport.registerValidator(txtDBUrl, true, requiredWhenConfigDb("JDBC-URL is required"));
        validationSupport.registerValidator(txtDBUser, true, requiredWhenConfigDb("User is required"));
        validationSupport.registerValidator(txtDBPassword, true, requiredWhenConfigDb("Password is required"));
        validationSupport.registerValidator(txtAuthUrl, true, requiredWhenAuth("Auth URL is required"));
        validationSupport.registerValidator(cboLogLevel, true, Validator.createEmptyValidator("Select a Log-Level"));
        validationSupport.registerValidator(txtLogPath, true, Validator.createEmptyValidator("Directory for logging is required"));
        validationSupport.redecorate();
    }

    /**
     * Error only in DB mode when the text is null or whitespace; for example, "  " fails in DB
     * mode, while any text passes in auth mode.
     */
    private Validator<String> requiredWhenConfigDb(String message) {
        return (control, value) -> ValidationResult.fromErrorIf(control, message,
                !isAuthModeSelected() && (value == null || value.trim().isEmpty()));
    }

    /**
     * Mirror of requiredWhenConfigDb: error only in auth mode when the text is null or whitespace.
     */
    private Validator<String> requiredWhenAuth(String message) {
        return (control, value) -> ValidationResult.fromErrorIf(control, message, isAuthModeSelected() && (value == null || value.trim().isEmpty()));
    }

    /**
     * Same rules as the validators, as a plain yes/no without decorations: log path and level in
     * both modes, then the auth URL in auth mode or all three DB fields otherwise.
     */
    public boolean areRequiredFieldsEmpty() {
        if (isBlank(txtLogPath.getText()) || cboLogLevel.getSelectionModel().getSelectedItem() == null) {
            return true;
        }
        if (isAuthModeSelected()) {
            return isBlank(txtAuthUrl.getText());
        }
        return isBlank(txtDBUrl.getText()) || isBlank(txtDBUser.getText()) || isBlank(txtDBPassword.getText());
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Columns read the key and value properties of Property by name. Without a config the table
     * gets no items and logProperties keeps whatever loadFieldsFromModel left, which is null then.
     */
    private void initPropertiesTable() {
        TableColumn<Property, String> keyColumn = new TableColumn<>("Key");
        keyColumn.setCellValueFactory(new PropertyValueFactory<>("key"));
        tableLogProperties.getColumns().add(keyColumn);
        TableColumn<Property, String> valueColumn = new TableColumn<>("Value");
        valueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
        tableLogProperties.getColumns().add(valueColumn);
        tableLogProperties.setEditable(false);
        tableLogProperties.setPlaceholder(new Label());

        // initialize the properties list from the config model
        Config config = ConfigModel.getInstance().getConfig();
        if (config != null) {
            logProperties = FXCollections.observableArrayList(config.getLogProperties());
            tableLogProperties.setItems(logProperties);
        }

        // A primary double-click anywhere on the table opens the property editor.
        tableLogProperties.setOnMouseClicked(e -> {
            if (UserInputUtil.isPrimaryDoubleClick(e)) {
                editProperties(e);
                e.consume();
            }
        });
    }

    /**
     * Exports the config held by the model, not the current form values, so unsaved edits are not
     * included.
     */
    public String generateLocalSettingsExport() throws Exception {
        return ConfigModel.getInstance().getConfig().toJsonWithEncryptedPassword(aes);
    }

    public ReadOnlyBooleanProperty documentDirtyProperty() {
        return documentDirty;
    }

    public ValidationSupport getValidationSupport() {
        return validationSupport;
    }

    public VBox getRootElement() {
        return rootElement;
    }

    public TitledPane getPaneLog() {
        return paneLog;
    }

    public TitledPane getPaneDB() {
        return paneDB;
    }

    public TitledPane getPaneAuth() {
        return paneAuth;
    }

    public TitledPane getPaneMode() {
        return paneMode;
    }

    public TitledPane getPaneAppearance() {
        return paneAppearance;
    }
}
