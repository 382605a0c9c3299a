package de.galvevel.workbench.gui.editor.tabs.run;

import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.gui.editor.model.TransDbModel;
import de.galvevel.workbench.gui.editor.model.entity.transdb.run.tree.Run;
import de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.Authorization;
import de.galvevel.workbench.gui.frame.FXMLView;

/**
 * FXML view wrapping {@link RunContentCTL}.
 */
public class RunContentView extends FXMLView<RunContentCTL> {

    /**
     * Builds the view with services obtained from the {@link BeanProvider}.
     *
     * @param run run (model data)
     * @param runTab parent run tab
     * @throws DatasqillException if initial load fails
     */
    public RunContentView(final Run run, final RunTab runTab) throws DatasqillException {
        // The controller is built from container beans before the FXML view is created. init comes
        // after super because it fills runParent, the @FXML field.
        super("runcontent.fxml",
                new RunContentCTL(runTab,
                        BeanProvider.getBean(TransDbModel.class),
                        BeanProvider.getBean(Authorization.class),
                        BeanProvider.getBean(RunService.class)));
        getPresenter().init(run, runTab);
    }
}
