package de.galvevel.workbench.gui.editor.tabs.project.tree;

import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.project.ProjectElementTableItem;

/**
 * A tree item for the project elements tree. Wraps an element entity and,
 * for selectable elements, a checkbox to select the element for the project.
 */
public interface ProjectTreeItem {

    TreeElementEntity getEntity();

    ElementItemCheckBox getCheckBox();

    ProjectElementTableItem createProjectElement();

    boolean matchesElement(ProjectElementTableItem element);

    Long getIconId();

    /**
     * Called from implementing constructors, so matchesElement may read only fields that are
     * assigned before the call.
     */
    default ElementItemCheckBox createCheckBox(ProjectElementsTreeHolder treeHolder) {
        ElementItemCheckBox checkBox = new ElementItemCheckBox(treeHolder.getSelectedElements());
        // The first matching selected element binds the box, which makes it ticked and disabled.
        for (ProjectElementTableItem element : treeHolder.getSelectedElements()) {
            if (this.matchesElement(element)) {
                checkBox.setSelected(element);
                break;
            }
        }
        // if not selected it must be an active checkbox, so register for change events
        if (!checkBox.isSelected()) {
            // Only free boxes are registered as controller input.
            treeHolder.getProjectContentCTL().registerInput(checkBox, false);
        }
        return checkBox;
    }
}
