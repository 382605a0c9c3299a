/*
 * Wraps a schema name in an observable property so an edited copy can be compared live against an
 * original through dirtyProperty. toString returns the name, so controls that render items as text
 * show it.
 */
package de.galvevel.workbench.gui.editor.tabs.connections.connections.schemas;

import de.galvevel.workbench.gui.editor.tabs.connections.Revertible;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ConnectionSchema implements Revertible {

    private final StringProperty nameProperty;

    public ConnectionSchema() {
        nameProperty = new SimpleStringProperty();
    }

    public String getName() {
        return nameProperty.getValue();
    }

    public void setName(String name) {
        nameProperty.set(name);
    }


    @Override
    public BooleanBinding dirtyProperty(Revertible originalValue) {
        if (originalValue instanceof ConnectionSchema original) {
           return nameProperty.isNotEqualTo(original.nameProperty);
        }
        // Any argument that is not a ConnectionSchema yields a binding that is constantly false,
        // so it never reports dirty.
        return Bindings.createBooleanBinding(() -> false);
    }

    @Override
    public String toString() {
        return nameProperty.get();
    }
}
