package de.galvevel.workbench.gui.editor.tabs.artifact;

import de.datasqill.entity.tree.artifact.SimpleArtifactContent;
import de.galvevel.datasqill.entity.usage.SearchQuery;
import de.galvevel.workbench.gui.controls.dialog.editor.CodeEditor;

import java.io.IOException;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Holds the code editor for the artifact viewer and provides the input for
 */
public class CodeEditorArea extends ArtifactContentArea {

    /**
     * Logger
     */
    private static final Logger LOGGER = Logger.getLogger(CodeEditorArea.class.getName());

    /**
     * CTL of the artifact tab
     */
    final ArtifactContentCTL artifactContentCTL;

    /**
     * The text editor
     */
    CodeEditor codeEditor;

    /**
     * Creates a new code editor and fills it with the given content if existing
     *
     * @param content            the text shown in this editor
     * @param artifactContentCTL CTL of the artifact
     * @param language           the language set on the code editor
     */
    public CodeEditorArea(final String content, final ArtifactContentCTL artifactContentCTL, final String language) {
        // The editor is created later on the FX thread, so codeEditor is null until that runnable
        // has run.
        this.artifactContentCTL = artifactContentCTL;
        setSpacing(10);

        // Build the editor later on the FX application thread
        Platform.runLater(() -> {
            codeEditor = new CodeEditor();
            codeEditor.setCurrentLanguage(language);

            // Bind readonly if artifactContentCtl is not editable
            codeEditor.editableProperty().bind(artifactContentCTL.editableProperty());
            VBox.setVgrow(codeEditor, Priority.ALWAYS);
            // Only the editor is added as a child, after it is configured.
            getChildren().addAll(codeEditor);

            // Load the content after the editor has been attached
            if (content != null) {
                codeEditor.setText(content);
                // Input is registered here only when content was given, which is why
                // registerFields does nothing.
                artifactContentCTL.registerInput(codeEditor, false);
            }

            // The listener is attached after the initial setText, so loading the content does not
            // push it back to the controller; every later edit sends a new content object.
            codeEditor.textProperty().addListener((observable, oldValue, newValue) -> {
                final String newContent = (String) newValue;
                if (newContent != null) {
                    // Pass every change of the text to the controller
                    final SimpleArtifactContent newSimpleArtifactContent = new SimpleArtifactContent();
                    newSimpleArtifactContent.setArtifactContent(newContent);
                    artifactContentCTL.setArtifactContent(newSimpleArtifactContent);
                }
            });
        });
    }

    @Override
    protected void onSave() throws IOException {
        // codeEditor is still null if the deferred creation has not run yet.
        if (codeEditor != null && codeEditor.getText() != null) {
            LOGGER.info("Saving artifact content...");
            final SimpleArtifactContent newSimpleArtifactContent = new SimpleArtifactContent();
            newSimpleArtifactContent.setArtifactContent(codeEditor.getText());
            artifactContentCTL.setArtifactContent(newSimpleArtifactContent);
        }
    }

    @Override
    public void registerFields() {
        // registering input takes place outside this method
    }

    @Override
    public void unregisterFields() {
        artifactContentCTL.unRegisterInput(codeEditor);
    }

    @Override
    public void highlightSearchText(final SearchQuery searchQuery) {
        // Skipped when the editor has not been built yet.
        if (codeEditor != null) {
            codeEditor.highlightSearchText(searchQuery);
        }
    }
}
