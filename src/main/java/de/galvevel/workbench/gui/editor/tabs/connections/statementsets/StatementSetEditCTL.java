/*
 * Backs the statement set edit dialog. init first resolves the connection through the navigation
 * tree to a domain and its SQL formatter configuration, and throws DatasqillException if any step
 * yields null. It then fills the fields from the StatementSet, binds editability to
 * ConnectionsCTL, registers the inputs and installs onSave as the save/OK action. onSave writes
 * the field values back into that same StatementSet object and calls StatementSetCTL.save, which
 * pushes the table's list to ConnectionsCTL.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.statementsets;

import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.controls.NumberTextField;
import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.dialog.editor.CodeEditor;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.trigger.StatementSetDAO;
import de.galvevel.workbench.gui.editor.tabs.connections.connections.ConnectionsCTL;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.util.Formatter;
import de.galvevel.workbench.gui.util.SqlFormatterConfig;
import de.galvevel.workbench.log.LogUtilities;

import jakarta.inject.Inject;

import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller for the statement set editor dialog.
 */
@Component
@Scope("prototype")
public class StatementSetEditCTL extends BaseCTL {

    private static final Logger LOGGER = Logger.getLogger(StatementSetEditCTL.class.getName());

    @FXML
    private TextField nameField;

    @FXML
    private NumberTextField sortingField;

    @FXML
    private ComboBox<String> methodField;

    @FXML
    private CheckBox ignoreErrorsBox;

    @FXML
    private TextArea descriptionField;

    @FXML
    private CodeEditor statementSetField;

    /**
     * The object being edited. onSave changes it in place instead of creating a copy.
     */
    private StatementSet statementSet;

    private StatementSetCTL statementSetCTL;

    private ConnectionsCTL connectionsCTL;

    @Inject
    private StatementSetDAO statementSetDAO;

    private SqlFormatterConfig sqlFormatterConfig;

    /**
     * Initialize the controller for the given statement set.
     *
     * @param statementSet the statement set to edit
     * @param statementSetCTL the parent statement sets controller
     * @param connectionsCTL the parent connections controller
     * @throws DatasqillException if initialization fails
     */
    public void init(StatementSet statementSet, StatementSetCTL statementSetCTL, ConnectionsCTL connectionsCTL)
            throws DatasqillException {
        this.statementSet = statementSet;
        this.statementSetCTL = statementSetCTL;
        this.connectionsCTL = connectionsCTL;

        // Each of the three lookups below throws on null with its own error ID. A failure stops
        // init before any field is filled.
        TransDbConnection transDb = connectionsCTL.getTransDbConnection();
        if (transDb == null) {
            throw new DatasqillException(DatasqillErrorID.ERR_SQL_FORMATTER_NO_TRANSDB,
                    "gui", "Statement set editor", "StatementSetEditCTL.resolveSqlFormatterConfig");
        }
        ConnectionItem connectionItem = TreeNavigation.findConnectionItem(transDb);
        if (connectionItem == null) {
            throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_SQL_FORMATTER_NO_CONNECTION_ITEM,
                    "gui", "Statement set editor", "StatementSetEditCTL.resolveSqlFormatterConfig",
                    "TransDbConnection id=" + transDb.getId()));
        }
        DomainInstance domain = connectionItem.getDomainInstance();
        if (domain == null) {
            throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_SQL_FORMATTER_NO_DOMAIN,
                    "gui", "Statement set editor", "StatementSetEditCTL.resolveSqlFormatterConfig",
                    "TransDbConnection id=" + transDb.getId()));
        }
        // This must be assigned before setFields, which reads the formatter from it.
        this.sqlFormatterConfig = domain.sqlFormatterConfig();
        setFields(statementSet);
        this.editableProperty().bind(connectionsCTL.editableProperty());
        this.registerInput(nameField);
        this.registerInput(sortingField);
        this.registerInput(methodField);
        this.registerInput(ignoreErrorsBox, false);
        this.registerInput(descriptionField, false);
        this.registerInput(statementSetField, false);
        // onSave runs when the dialog is saved or confirmed with OK.
        this.setOnSaveOrOK(this::onSave);
    }

    /**
     * Load values from the provided statement set into the UI fields.
     *
     * @param statementSet the statement set
     */
    private void setFields(StatementSet statementSet) {
        nameField.setText(statementSet.getName());
        // getSorting never returns null, so a new set shows "0".
        sortingField.setText(String.valueOf(statementSet.getSorting()));
        try {
            // If loading the methods fails, the error is logged and shown but the remaining fields
            // are still filled. The combo box then stays empty and no method is selected.
            methodField.setItems(FXCollections.observableArrayList(statementSetDAO.loadMethods(connectionsCTL.getTransDbConnection())));
            methodField.getSelectionModel().select(statementSet.getMethod());
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load statement set methods", e);
        }
        // getIgnoreErrors never returns null, so a new set starts unchecked.
        ignoreErrorsBox.setSelected(statementSet.getIgnoreErrors());
        descriptionField.setText(statementSet.getDescription());
        statementSetField.setText(statementSet.getStatement());
        // Sets SQL highlighting and adds a format action that uses the domain's formatter.
        statementSetField.setCurrentLanguage("sql");
        Formatter formatter = sqlFormatterConfig.getFormatter();
        statementSetField.addSqlFormatterAction(formatter);
    }

    /**
     * Save changes back into the statement set model and notify the parent controller.
     */
    private void onSave() {
        statementSet.setName(nameField.getText());
        statementSet.setStatement(statementSetField.getText());
        // This is null when no method is selected.
        statementSet.setMethod(methodField.getSelectionModel().getSelectedItem());
        statementSet.setIgnoreErrors(ignoreErrorsBox.isSelected());
        statementSet.setDescription(descriptionField.getText());
        // Long.valueOf throws NumberFormatException for empty or non-numeric text. The five fields
        // above have already been written by then, and the parent save does not run.
        statementSet.setSorting(Long.valueOf(sortingField.getText()));
        statementSetCTL.save();
    }

    public StatementSet getStatementSet() {
        return statementSet;
    }

    /**
     * Forwards to the parent connections controller.
     */
    public void onEdit() {
        connectionsCTL.onEdit();
    }


}
