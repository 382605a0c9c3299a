package de.galvevel.workbench.gui.editor.tabs.artifact;

import java.io.IOException;

/**
 * Artifact content area for read only mode.
 */
public class ReadOnlyArtifactContentArea extends ArtifactContentArea {
    /**
     * Save and field registration do nothing, so edits are not written back through this area.
     */
    @Override
    protected void onSave() throws IOException {
        // no op
    }

    @Override
    public void registerFields() {
        // no op
    }

    @Override
    public void unregisterFields() {
        // no op
    }
}
