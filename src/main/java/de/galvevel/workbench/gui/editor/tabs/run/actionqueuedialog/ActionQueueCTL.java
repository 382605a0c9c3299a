/*
 * Fills the action queue dialog for one run action: a key-value grid of the action's properties,
 * one footer button per context action loaded from the model, and an OK button that only hides the
 * window. setActionQueue does all the building and uses the injected grid, footer and ok fields,
 * so it must run after the FXML is loaded. A context action button asks for confirmation, runs the
 * action through the run service, refreshes the run content controller and then closes the dialog.
 * Afterwards the run action's connection is traced to its tree item and domain, whose SQL
 * formatter config goes to the grid.
 */
package de.galvevel.workbench.gui.editor.tabs.run.actionqueuedialog;

import de.datasqill.errorhandling.DatasqillError;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.domain.DomainInstance;
import de.galvevel.workbench.gui.controls.BeautyToolTip;
import de.galvevel.workbench.gui.controls.KeyValueTableView;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunAction;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunActionCtxAct;
import de.galvevel.workbench.gui.editor.tabs.run.RunContentCTL;
import de.galvevel.workbench.gui.editor.tabs.run.RunService;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity.Right;
import de.galvevel.workbench.gui.editor.tree.TreeDialogs;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.gui.img.ConfIcon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.gui.img.IconSize;
import de.galvevel.workbench.log.LogUtilities;

import java.util.ArrayList;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.layout.HBox;
import javafx.util.Pair;

/**
 * Action queue display controller.
 *
 */
public class ActionQueueCTL  {

    // ///////////////////////////////////////////////////////////////////////
    // Attributes.
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(ActionQueueCTL.class.getName());

    /**
     * The item to be visualized in the grid
     */
    private RunAction runAction;

    /**
     * The dialog to be closed
     */
    private Dialog<Void> dialog;

    /**
     * OK button.
     */
    @FXML
    Button ok;

    /**
     * Table view.
     */
    @FXML
    KeyValueTableView<String, String> grid;

    /**
     * Footer holding the action buttons.
     */
    @FXML
    HBox footer;

    /**
     * Model to access the backend database
     */
    private final TransDbModel transDbModel;

    /**
     * Checked against Right.EDITOR_RUNS_RUN_EXECUTE on the run's connection to enable or disable
     * each context action button.
     */
    private final Authorization auth;

    /**
     * Executes the chosen context action against the run action's connection.
     */
    private final RunService rs;

    /**
     * Set by setActionQueue, not the constructor; refreshed after a context action has run so the
     * run view shows its effect.
     */
    private RunContentCTL runContentCTL;
    // ///////////////////////////////////////////////////////////////////////
    // Constructors.
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     *
     * @param runService service to start run procedures
     */
    public ActionQueueCTL(TransDbModel model, Authorization authorization, RunService runService) {
        // Only stores collaborators; the @FXML fields are used from setActionQueue onward.
        transDbModel = model;
        auth = authorization;
        rs = runService;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Setter and getter.
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Setter.
     * @param run to display
     * @param dialog2 to close
     * @throws DatasqillException propagated to caller
     */
    public void setActionQueue(RunAction run, Dialog<Void> dialog2, RunContentCTL runContentCTL) throws DatasqillException {
        runAction = run;
        dialog = dialog2;
        this.runContentCTL = runContentCTL;
        // Grid, context buttons and OK button are built before the connection checks below, so
        // when a check throws, the dialog content built so far stays in place.
        initGrid();
        initActions();
        initButton();
        if (runAction == null || runAction.getDbConnection() == null) {
            throw new DatasqillException(DatasqillErrorID.ERR_SQL_FORMATTER_NO_TRANSDB, "gui", "Action queue dialog", "ActionQueueCTL.setActionQueue");
        }
        // Each missing link in the chain connection, tree item, domain throws a
        // DatasqillException; the last two carry the connection id for diagnosis.
        ConnectionItem connectionItem = TreeNavigation.findConnectionItem(runAction.getDbConnection());
        if (connectionItem == null) {
            throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_SQL_FORMATTER_NO_CONNECTION_ITEM, "gui", "Action queue dialog", "ActionQueueCTL.setActionQueue", "TransDbConnection id=" + runAction.getDbConnection().getId()));
        }
        DomainInstance domain = connectionItem.getDomainInstance();
        if (domain == null) {
            throw new DatasqillException(new DatasqillError(DatasqillErrorID.ERR_SQL_FORMATTER_NO_DOMAIN, "gui", "Action queue dialog", "ActionQueueCTL.setActionQueue", "TransDbConnection id=" + runAction.getDbConnection().getId()));
        }
        grid.setSqlFormatterConfig(domain.sqlFormatterConfig());
    }


    /**
     * Any exception while loading or building the buttons is logged and shown in a dialog, so the
     * dialog still opens, keeping only the buttons added before the failure.
     */
    private void initActions() {
        if (runAction != null) {
            try {
                int pos = 0;
                for (RunActionCtxAct action : transDbModel.loadRunActionContextActionByRun(runAction)) {
                    Button button = new Button(null, IconService.getIconAsImageView(IconSize.PIX22, ConfIcon.getConfIcon(action.getConfigIcon())));
                    button.setTooltip(new BeautyToolTip(action.getGuiAction()));
                    button.setOnAction(event -> {
                        try {
                            // While the transaction DB is in edit mode, only the unsaved-changes
                            // dialog appears and nothing is executed.
                            if (((TransDbConnection) runAction.getDbConnection()).isTransDBInEditMode()) {
                                TreeDialogs.openUnsavedChangesDialog("Run procedure \"" + action.getGuiAction() +"\"");
                            } else if (TreeDialogs.openYesNoDialog(action.getGuiAction(), runAction.getActionName(), action.getDbConnection().getName())) {
                                // If controlRun or the refresh throws, the catch below logs it and
                                // the steps that close the dialog are skipped, so it stays open.
                                rs.controlRun(runAction.getDbConnection(), action);
                                runContentCTL.refresh();
                                dialog.getDialogPane().getScene().getWindow().hide();
                                dialog.setResult(null);
                                dialog.close();
                            }
                        } catch (Exception e) {
                            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Run procedure", e);
                        }
                    });
                    // The button is still added when disabled: either the configuration disables
                    // the action or the user lacks the execute right.
                    button.setDisable(!action.isConfigIsEnabled() || !auth.isAuthorized((TransDbConnection) runAction.getDbConnection(), Right.EDITOR_RUNS_RUN_EXECUTE));
                    // Inserting at positions 0, 1, 2… keeps the load order and places these
                    // buttons ahead of whatever the footer already holds.
                    footer.getChildren().add(pos, button);
                    pos++;
                }
            } catch (Exception e) {
                LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Build action queue buttons", e);
            }
        }
    }

    private void initButton() {
        // OK hides the window without setting a result or calling close, unlike the context action
        // path.
        ok.setOnAction(event -> dialog.getDialogPane().getScene().getWindow().hide());
    }

    /**
     * Initializes the grid
     */
    private void initGrid() {
        // One row per mapped property in stream order, skipping columns whose name starts with
        // CONF_ in any letter case, e.g. conf_icon; values come as formatted strings.
        ArrayList<Pair<String, String>> list = new ArrayList<>();
        runAction.getMappedPropertiesStream().forEach(mappedProperty -> {
            String attribute = mappedProperty.getColumnName();
            if (!attribute.toUpperCase().startsWith("CONF_")) {
                String value = mappedProperty.getValueAsFormattedString();
                Pair<String, String> row = new Pair<>(attribute, value);
                list.add(row);
            }
        });
        // The key column is kept between 200 and 300 pixels wide.
        grid.setKeyMaxWidth(300);
        grid.setKeyMinWidth(200);
        grid.setAllItems(FXCollections.observableArrayList(list));
    }
}
