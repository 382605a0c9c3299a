package de.galvevel.workbench.gui.editor.tabs.batch.tree.item;

import de.galvevel.workbench.gui.editor.model.DirtyListener;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;

/**
 * Check box shown in the items of the batch trees.
 */
public class BatchItemCheckBox extends CheckBox {

  private DirtyListener dirtyListener;

  /*
   * Set while the selection is changed programmatically, so that action
   * handlers can ignore these changes.
   */
  private boolean suppressAction;

  /**
   * Hang a listener on the checkbox to determine if this checkbox is dirty.
   *
   * @param dirtyListener
   */
  public void addDirtyListener(DirtyListener dirtyListener) {
    // The listener is called once with the current state, an old value of false and a null
    // observable, so the dirty flag starts from the initial selection.
    selectedProperty().addListener(dirtyListener);
    // Call once to load flag on initialisation.
    dirtyListener.changed(null, false, selectedProperty().get());
    this.dirtyListener = dirtyListener;
  }

  /**
   * Must be called to free up under the hood connections between elements.
   */
  public void removeDirtyListener() {
    // Only the listener from the latest addDirtyListener call is kept, so only that one is
    // detached here.
    if (dirtyListener != null) {
      selectedProperty().removeListener(dirtyListener);
    }
  }

  /**
   * @return true if changes occurred before any save was enacted.
   */
  public boolean isDirty() {
    // Without a listener the box is never dirty, and a null dirty value also counts as not dirty.
    return dirtyListener != null && Boolean.TRUE.equals(dirtyListener.isDirty());
  }

  /**
   * Use this to set the checkbox silently without executing actions.
   */
  public void setSelectedSilently(boolean selected) {
    EventHandler<ActionEvent> action = getOnAction();
    suppressAction = true;
    // The finally block restores the handler and clears the flag even if setSelected throws.
    try {
      setOnAction(null);
      setSelected(selected);
    } finally {
      setOnAction(action);
      suppressAction = false;
    }
  }

  /**
   * Whether actions of this check box are currently suppressed.
   */
  public boolean isSuppressAction() {
    return suppressAction;
  }
}
