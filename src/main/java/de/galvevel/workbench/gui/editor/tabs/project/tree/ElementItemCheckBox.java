/*
 * Check box for one tree element that remembers which project row it stands for. While that row is
 * in the list given at construction, it refuses to be unchecked. Rows that are already saved to
 * the project are shown checked and disabled through setSelected(element).
 */
package de.galvevel.workbench.gui.editor.tabs.project.tree;

import de.galvevel.workbench.gui.editor.model.DirtyListener;
import de.galvevel.workbench.gui.editor.tabs.project.ProjectElementTableItem;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBox;

public class ElementItemCheckBox extends CheckBox {

    private DirtyListener dirtyListener;
    ProjectElementTableItem selectedItem = null;

    public ElementItemCheckBox(List<ProjectElementTableItem> selectedElements) {
        selectedProperty().addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> {
            // Reverting inside the listener fires it again with true, which does nothing, so the
            // box stays checked for rows in the list.
            if (!newValue && selectedElements.contains(selectedItem)) {
                setSelected(true);
            }
        });
    }

    public void addDirtyListener(DirtyListener dirtyListener) {
        selectedProperty().addListener(dirtyListener);
        // Called once with the current state, so the listener starts from the box's value before
        // any user change.
        dirtyListener.changed(null, false, selectedProperty().get());
        this.dirtyListener = dirtyListener;
    }

    public void removeDirtyListener() {
        if (dirtyListener != null) {
            selectedProperty().removeListener(dirtyListener);
        }
    }

    public boolean isDirty() {
        return this.dirtyListener.isDirty();
    }

    public void setSelected(ProjectElementTableItem element) {
        this.selectedItem = element;
        setSelected(true);
        setDisable(true);
    }
}
