/*
 * Lets a value report whether it differs from a given original.
 */
package de.galvevel.workbench.gui.editor.tabs.connections;

import javafx.beans.binding.BooleanBinding;

public interface Revertible {

  BooleanBinding dirtyProperty(Revertible originalValue);
}
