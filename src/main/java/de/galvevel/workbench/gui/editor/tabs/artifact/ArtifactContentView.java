package de.galvevel.workbench.gui.editor.tabs.artifact;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.frame.FXMLView;

/**
 * View to instantiate the controller with the corresponding .fxml file
 */
public class ArtifactContentView extends FXMLView<ArtifactContentCTL> {

    /**
     * Instantiates the ArtifactCTL with the corresponding .fxml file
     *
     * @param artifactEntity the artifact this view should provide the input for
     * @param searchQuery    the search query to open the artifact with
     * @see de.galvevel.workbench.gui.editor.tabs.artifact.ArtifactContentCTL
     */
    public ArtifactContentView(final ArtifactEntity artifactEntity, final SearchQuery searchQuery) {
        // The superclass loads the FXML file and creates the presenter, so getPresenter below is
        // only valid after this call.
        super("artifactContent.fxml");

        final ArtifactContentCTL artifactContentCTL = getPresenter();
        // The presenter is initialised only after the FXML fields are injected.
        artifactContentCTL.init(artifactEntity, searchQuery);
    }
}
