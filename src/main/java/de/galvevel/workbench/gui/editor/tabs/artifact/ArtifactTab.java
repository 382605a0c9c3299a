package de.galvevel.workbench.gui.editor.tabs.artifact;

import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.tabs.EditorTab;
import de.galvevel.workbench.gui.editor.tabs.sheet.docdialog.DocDialog;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;
import de.galvevel.workbench.gui.img.Icon;
import de.galvevel.workbench.gui.img.IconService;
import de.galvevel.workbench.log.LogUtilities;

import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Tab-Implementation of an Artifact
 */
public class ArtifactTab extends EditorTab<ArtifactEntity> {

    /**
     * Logger
     */
    private static final Logger LOGGER = Logger.getLogger(ArtifactTab.class.getName());

    /**
     * The search query to open the artifact document with
     */
    private SearchQuery searchQuery;

    /**
     * the controller for the artifact content
     */
    private ArtifactContentCTL artifactContentCTL;

    /**
     * Creates a new ArtifactTab with given searchQuery
     *
     * @param artifactEntity the artifact this tab should provide the content for
     * @param searchQuery    the search query to open
     * @see EditorTab
     */
    public ArtifactTab(final ArtifactEntity artifactEntity, final SearchQuery searchQuery) {
        // The artifact's connection must be a TransDbConnection, or this cast throws.
        super(artifactEntity,
                IconService.getIconAsImageView(Icon.ARTIFACT_ID,
                        artifactEntity.getDbConnection(),
                        16),
                ((TransDbConnection) artifactEntity.getDbConnection()).editArtifactProperty(artifactEntity.getId()),
                artifactEntity.getDbConnection().colorProperty(),
                artifactEntity.getDbConnection().nameProperty());
        this.searchQuery = searchQuery;
    }

    @Override
    protected void onClosed() {
        super.onClosed();
        // The controller exists only after a successful load, so a tab closed before loading has
        // nothing to clean up.
        if (artifactContentCTL != null) {
            artifactContentCTL.cleanUp();
        }
    }

    @Override
    public DocDialog getDocDialog() {
        return artifactContentCTL;
    }

    @Override
    protected void setTitleBinding() {
        // The title follows the artifact name and gains a leading "*" while dirty, for example
        // "Orders" becomes "*Orders".
        final ArtifactEntity artifact = getModelData();

        // Bind the title label according to the name of the artifact
        final StringProperty title = artifact.nameProperty();

        // Bind new title with a * before, if dirty indicator has been set
        textProperty().bind(Bindings.when(isDirty.not())
                .then(title)
                .otherwise(new SimpleStringProperty("*").concat(title)));
    }

    @Override
    protected void setClosableBinding() {
        // The tab can be closed only when it is not being edited and owns no open dialog.
        closableProperty().bind(editableBinding.not().and(hasOwnedDialogProperty().not()));
    }

    @Override
    public void load() {
        try {
            // The view is rebuilt only when there is no controller yet or it holds no unsaved
            // changes; otherwise only the documentation is refreshed, so edits survive a reload.
            if (artifactContentCTL == null || !artifactContentCTL.isDirty().get()) {
                final ArtifactEntity artifactEntity = getModelData();
                if (artifactEntity != null) {
                    // The entity takes the tab's connection before the view is built from it.
                    artifactEntity.setDbConnection(getTransDbOfTab());
                    final ArtifactContentView artifactContentView = new ArtifactContentView(artifactEntity, searchQuery);
                    setTitleBinding();
                    // Linking the new controller rebinds the tab's dirty flag to it, replacing the
                    // binding to any earlier controller.
                    setArtifactContentCTL(artifactContentView.getPresenter());
                    setContent(artifactContentView.getView());
                    VBox.setVgrow(getContent(), Priority.ALWAYS);

                }

                // Reload documentation but passing the required information first
                artifactContentCTL.initDocumentationAtCorner();
            } else {
                artifactContentCTL.initDocumentationAtCorner();
            }
        } catch (final Exception e) {
            LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load artifact tab", e);
        }
    }

    /**
     * Sets the controller of the tab and binds the dirty flag of the tab to it
     *
     * @param artifactContentCTL controller for the content of an artifact
     */
    private void setArtifactContentCTL(final ArtifactContentCTL artifactContentCTL) {
        this.artifactContentCTL = artifactContentCTL;
        if (this.artifactContentCTL != null) {
            this.artifactContentCTL.setOwnerTab(this);
            isDirty.bind(this.artifactContentCTL.isDirty());
        }
    }


    // --------------===< Target specific content >===--------------

    /**
     * Applies a search query to this tab
     *
     * @param searchQuery the query to open this tab with
     */
    public void applySearchQuery(final SearchQuery searchQuery) {
        // Kept so a later load opens the rebuilt view with this query; an existing controller
        // receives it at once.
        this.searchQuery = searchQuery;

        if (artifactContentCTL != null) {
            artifactContentCTL.applySearchQuery(searchQuery);
        }
    }

    @Override
    public TransDbConnection getTransDbOfTab() {
        return getTransDbOfTabViaModelData();
    }
}
