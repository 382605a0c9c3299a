/*
 * Provides the toolbar of the batch overview tab, with a validate button and a reload button. The
 * validate button appears only when the connection reports that it supports the RUN_ELEMENTS
 * service. Validation is passed to the owning tab, which hands it to its controller. Reload can be
 * triggered by the button or by the application-wide CANCEL_RELOAD hotkey, which the constructor
 * registers. For that reason cleanUp must be called when the tab closes, and the tab does this in
 * onClosed.
 */
package de.galvevel.workbench.gui.editor.tabs.batch.toolbar;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.controls.button.ToolbarIconButton;
import de.galvevel.workbench.gui.controls.spacer.HGrowSpace;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.BatchOverview;
import de.galvevel.workbench.gui.editor.tabs.batch.overview.BatchOverviewTab;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.keyboard.HotKey;
import de.galvevel.workbench.gui.keyboard.HotKeyManager;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.scene.control.ToolBar;

/**
 * The toolbar for the batch overview tab
 */
public class BatchOverviewToolbar extends ToolBar {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(BatchOverviewToolbar.class.getName());

    private final TransDbModel transDbModel;
    private final HotKeyManager hotkeyManager;

    private BatchOverview batchOverview;
    private final BatchOverviewTab batchOverviewTab;
    private final TransDbConnection transDbConnection;

    /**
     * Constructor
     *
     * @param batchOverview The batch overview associated with the toolbar
     * @param batchViewTab the tab of the batch overview
     */
    public BatchOverviewToolbar(BatchOverview batchOverview, BatchOverviewTab batchViewTab) {
        this.batchOverview = batchOverview;
        this.batchOverviewTab = batchViewTab;
        // The connection is taken from the overview, not from the tab, and is used for both the
        // support check and reloading.
        transDbConnection = batchOverview.getDbConnection();
        transDbModel = BeanProvider.getBean(TransDbModel.class);
        // Each button's tooltip text comes from the label of the matching hotkey.
        ToolbarIconButton btnValidate = new ToolbarIconButton(event -> onValidateActiveBatches(),
                Icon.VALIDATE_SHEET, HotKey.VALIDATE_ACTIVE_BATCHES.getLabel());

        ToolbarIconButton btnRollback = new ToolbarIconButton(event -> onRollbackAction(),
                Icon.EDITORRELOAD, HotKey.CANCEL_RELOAD.getLabel());

        // The support check can throw. In that case the error is shown and the validate button is
        // left out, but the toolbar is still built.
        try {
            // check if validation of batches is supported.
            if (transDbConnection.supportsService(ServerCommand.RUN_ELEMENTS)) {
                getItems().add(btnValidate);
            }
        } catch (DatasqillException e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Batch validation support",
                    transDbConnection.getName(), e);
        }

        // The growing spacer pushes the reload button to the right edge.
        getItems().addAll(new HGrowSpace(), btnRollback);
        hotkeyManager = BeanProvider.getBean(HotKeyManager.class);
        // The hotkey is registered for the whole application, not just this tab, so it stays
        // active until cleanUp removes it.
        hotkeyManager.registerOnApp(HotKey.CANCEL_RELOAD, this::onRollbackAction);
    }

    private void onValidateActiveBatches() {
        batchOverviewTab.onValidateActiveBatches();
    }

    /**
     * Reloads the batch overview and its tab
     */
    public void onRollbackAction() {
        try {
            // If loading fails, the field keeps the previous overview, so the error message can
            // still show its id.
            this.batchOverview = transDbModel.loadBatchOverview(transDbConnection);
        } catch (Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load batch overview",
                    "#" + batchOverview.getMappedPK().getId(), e);
        }
        // Runs whether or not the reload above succeeded. The tab then loads its own copy and
        // replaces this toolbar with a new one.
        batchOverviewTab.load();
    }

    public void cleanUp() {
        // Removes the application-wide hotkey registration made in the constructor.
        hotkeyManager.unregisterOnApp(HotKey.CANCEL_RELOAD);
    }
}
