/*
 * Base for content areas that grow vertically inside a grid pane. Subclasses supply saving and
 * paired register and unregister hooks for fields, and may override search highlighting, which
 * does nothing by default.
 */
package de.galvevel.workbench.gui.editor.tabs.artifact;

import de.galvevel.datasqill.entity.usage.SearchQuery;

import java.io.IOException;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public abstract class ArtifactContentArea extends VBox
{
    public ArtifactContentArea()
    {
        // Let this area grow vertically inside a grid pane
        GridPane.setVgrow(this, Priority.ALWAYS);
    }

    protected abstract void onSave() throws IOException;

    public abstract void registerFields();

    public abstract void unregisterFields();

    public void highlightSearchText(final SearchQuery searchQuery)
    {

    }
}
