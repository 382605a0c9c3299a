/*
 * Builds the action queue dialog content from actionqueue.fxml with a new ActionQueueCTL, wired to
 * the model, authorization and run service taken from the run content controller, then hands the
 * run action and dialog to that presenter.
 */
package de.galvevel.workbench.gui.editor.tabs.run.actionqueuedialog;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.RunAction;
import de.galvevel.workbench.gui.editor.tabs.run.RunContentCTL;
import de.galvevel.workbench.gui.frame.FXMLView;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.scene.control.Dialog;

/**
 * Action queue view.
 *
 */
public class ActionQueueView extends FXMLView<ActionQueueCTL> {

    // ///////////////////////////////////////////////////////////////////////
    // Attributes.
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(ActionQueueView.class.getName());

    // ///////////////////////////////////////////////////////////////////////
    // Constructors.
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     * @param run to display
     * @param dialog to close / cancel
     * @param runContentCTL to obtain action queue
     */
    public ActionQueueView(RunAction run, Dialog<Void> dialog, RunContentCTL runContentCTL) {
        super("actionqueue.fxml", new ActionQueueCTL(runContentCTL.getTransDbModel(), runContentCTL.getAuth(), runContentCTL.getRunService()));
        try {
            // A DatasqillException from setActionQueue is logged and shown but not rethrown, so
            // the view is still constructed with whatever content was built before the failure.
            getPresenter().setActionQueue(run, dialog, runContentCTL);
        } catch (DatasqillException e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Open action queue dialog", e);
        }
    }
}
