/*
 * Wraps a sheet entity as a selectable leaf of the project elements tree, built like the artifact
 * item. Its check box is created from the holder's selection when the item is built, and its rows
 * carry the sheet's id and type for later matching.
 */
package de.galvevel.workbench.gui.editor.tabs.project.tree;

import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.project.ProjectElementTableItem;

public class SheetProjectTreeItem implements ProjectTreeItem {

    private final Sheet sheet;
    private final ElementItemCheckBox checkBox;

    public SheetProjectTreeItem(Sheet sheet, ProjectElementsTreeHolder treeHolder) {
        this.sheet = sheet;
        // sheet is assigned first, because createCheckBox calls matchesElement, which reads the
        // sheet's id.
        this.checkBox = createCheckBox(treeHolder);
    }

    @Override
    public TreeElementEntity getEntity() {
        return sheet;
    }

    @Override
    public ElementItemCheckBox getCheckBox() {
        return checkBox;
    }

    @Override
    public ProjectElementTableItem createProjectElement() {
        // Unlike the artifact row, no description is set.
        ProjectElementTableItem element = new ProjectElementTableItem();
        element.setElementId(sheet.getId());
        element.setElementType(sheet.getElementType());
        element.setElementName(sheet.getName());
        element.setIcon(sheet.getIcon());
        element.setEnabled(true);
        element.setDeleted(sheet.isDeleted());
        return element;
    }

    @Override
    public boolean matchesElement(ProjectElementTableItem element) {
        // Matches only rows of type "S" with the same id; a null element gives false.
        return element != null 
                && "S".equals(element.getElementType()) 
                && sheet.getId().equals(element.getElementId());
    }

    @Override
    public Long getIconId() {
        return sheet.getIconId();
    }

    @Override
    public String toString() {
        return sheet.getName();
    }
}
