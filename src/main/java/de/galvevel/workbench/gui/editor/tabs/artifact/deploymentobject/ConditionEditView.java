package de.galvevel.workbench.gui.editor.tabs.artifact.deploymentobject;

import de.datasqill.entity.deployment.DeploymentCondition;
import de.galvevel.workbench.gui.editor.tabs.artifact.ArtifactContentCTL;
import de.galvevel.workbench.gui.frame.FXMLView;

/**
 * View providing the dialog.
 */
public class ConditionEditView extends FXMLView<ConditionEditCTL> {
    /**
     * Constructor.
     *
     * @param deploymentCondition Deployment condition to edit.
     * @param artifactContentCTL  Artifact content controller.
     */
    public ConditionEditView(DeploymentCondition deploymentCondition, ArtifactContentCTL artifactContentCTL) {
        // The presenter exists only after the super constructor has loaded conditionedit.fxml, so
        // init has to follow it.
        super("conditionedit.fxml");
        ConditionEditCTL conditionEditCTL = this.getPresenter();
        conditionEditCTL.init(deploymentCondition, artifactContentCTL);
    }
}
