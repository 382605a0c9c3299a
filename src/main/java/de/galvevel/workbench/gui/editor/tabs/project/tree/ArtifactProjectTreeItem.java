/*
 * Wraps an artifact entity as a selectable leaf of the project elements tree. Its check box is
 * created once, when the item is built, from the holder's current selection. createProjectElement
 * turns the artifact into a new project table row, and matchesElement later compares a row's type
 * and id against this artifact.
 */
package de.galvevel.workbench.gui.editor.tabs.project.tree;

import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.project.ProjectElementTableItem;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.ArtifactEntity;

/**
 * Tree item for an Artifact in the project tree.
 */
public class ArtifactProjectTreeItem implements ProjectTreeItem {

    private final ArtifactEntity artifactEntity;
    private final ElementItemCheckBox checkBox;

    public ArtifactProjectTreeItem(ArtifactEntity artifactEntity, ProjectElementsTreeHolder treeHolder) {
        this.artifactEntity = artifactEntity;
        // The entity must be assigned before this call, because the default createCheckBox calls
        // matchesElement, which reads artifactEntity.getId().
        this.checkBox = createCheckBox(treeHolder);
    }

    @Override
    public TreeElementEntity getEntity() {
        return artifactEntity;
    }

    @Override
    public ElementItemCheckBox getCheckBox() {
        return checkBox;
    }

    @Override
    public ProjectElementTableItem createProjectElement() {
        // Returns a fresh row on each call; the previous element id is not set here, so the holder
        // can check it for 0 and chain the row when it joins the selection.
        ProjectElementTableItem element = new ProjectElementTableItem();
        element.setElementId(artifactEntity.getId());
        element.setElementType(artifactEntity.getElementType());
        element.setElementName(artifactEntity.getName());
        element.setElementDescription(artifactEntity.getArtifactDesc());
        element.setIcon(artifactEntity.getIcon());
        element.setEnabled(true);
        element.setDeleted(artifactEntity.isDeleted());
        return element;
    }

    @Override
    public boolean matchesElement(ProjectElementTableItem element) {
        // Requires type code "R" and the same id; a null element gives false instead of an
        // exception.
        return element != null
                && "R".equals(element.getElementType())
                && artifactEntity.getId().equals(element.getElementId());
    }

    @Override
    public Long getIconId() {
        return artifactEntity.getIconId();
    }

    @Override
    public String toString() {
        return artifactEntity.getName();
    }
}
